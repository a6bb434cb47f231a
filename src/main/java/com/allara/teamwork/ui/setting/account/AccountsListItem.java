package com.allara.teamwork.ui.setting.account;

import unnamed.Account;
import unnamed.Intrinsics;
import unnamed.Metadata;
import unnamed.NonNull2;

@Metadata(a = 1, b = {1, 1, 8}, c = {1, 0, 2}, d = "\0\u0012\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0004\u0018\u00002\u00020\u0001B\r\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0004R\u0011\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\b\n\0\u001a\u0004\b\u0005\u0010\u0006\u00a8\u0006\u0007", e = {"Lcom/allara/teamwork/ui/setting/account/AccountsListItem;", "Lcom/allara/teamwork/ui/setting/account/AccountsItem;", "tbAccount", "Lcom/allara/teamwork/account/TBAccount;", "(Lcom/allara/teamwork/account/TBAccount;)V", "getTbAccount", "()Lcom/allara/teamwork/account/TBAccount;", "Teamwork3.0_schoolReleaseSchool"})
public final class AccountsListItem extends AccountsItem {
    @NonNull2
    private final Account tbAccount;

    public AccountsListItem(@NonNull2 Account account) {
        super();
        Intrinsics.f(account, "tbAccount");
        this.tbAccount = account;
    }

    @NonNull2
    public final Account getTbAccount() {
        return this.tbAccount;
    }
}
