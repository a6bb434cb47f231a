package com.allara.teamwork.ui.setting.account;

import unnamed.Account;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Metadata;
import org.jetbrains.annotations.NotNull;

@Metadata(k = 1, mv = {1, 1, 8}, bv = {1, 0, 2}, d1 = "\0\u0012\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0004\u0018\u00002\u00020\u0001B\r\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0004R\u0011\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\b\n\0\u001a\u0004\b\u0005\u0010\u0006\u00a8\u0006\u0007", d2 = {"Lcom/allara/teamwork/ui/setting/account/AccountsListItem;", "Lcom/allara/teamwork/ui/setting/account/AccountsItem;", "tbAccount", "Lcom/allara/teamwork/account/TBAccount;", "(Lcom/allara/teamwork/account/TBAccount;)V", "getTbAccount", "()Lcom/allara/teamwork/account/TBAccount;", "Teamwork3.0_schoolReleaseSchool"})
public final class AccountsListItem extends AccountsItem {
    @NotNull
    private final Account tbAccount;

    public AccountsListItem(@NotNull Account account) {
        super();
        Intrinsics.checkParameterIsNotNull(account, "tbAccount");
        this.tbAccount = account;
    }

    @NotNull
    public final Account getTbAccount() {
        return this.tbAccount;
    }
}
