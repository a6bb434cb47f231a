package com.allara.teamwork.ui.setting.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allara.teamwork.ui.view.CircularImageView;

import java.util.ArrayList;

import unnamed.Account;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import unnamed.LetterAvatarDrawable;
import kotlin.Metadata;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import unnamed.AccountInfo;
import unnamed.UIUtils;
import com.squareup.picasso.Picasso;
import com.allara.teamwork.R;

@Metadata(
        k = 1,
        mv = {1, 1, 8},
        bv = {1, 0, 2},
        d1 = {"\0\\\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\b\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0010\u000b\n\u0002\b\u0004\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0006\n\u0002\u0010\u0002\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\b\n\u0018\u00002\b\u0012\u0004\u0012\u00020\u00020\u0001:\u0004./01B#\u0012\u0006\u0010\u0003\u001a\u00020\u0004\u0012\u0006\u0010\u0005\u001a\u00020\u0006\u0012\f\u0010\u0007\u001a\b\u0012\u0004\u0012\u00020\t0\b\u00a2\u0006\u0002\u0010\nJ\b\u0010 \u001a\u00020\fH\u0016J\u0010\u0010!\u001a\u00020\f2\u0006\u0010\"\u001a\u00020\fH\u0016J\u0018\u0010#\u001a\u00020$2\u0006\u0010%\u001a\u00020\u00022\u0006\u0010\"\u001a\u00020\fH\u0016J\u0018\u0010&\u001a\u00020\u00022\u0006\u0010'\u001a\u00020(2\u0006\u0010)\u001a\u00020\fH\u0016J\u0014\u0010*\u001a\u00020$2\f\u0010+\u001a\b\u0012\u0004\u0012\u00020\t0\bJ\u000e\u0010,\u001a\u00020$2\u0006\u0010-\u001a\u00020\u001dR\u000e\u0010\u000b\u001a\u00020\fX\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\r\u001a\u00020\fX\u0082D\u00a2\u0006\u0002\n\0R\u000e\u0010\u000e\u001a\u00020\fX\u0082D\u00a2\u0006\u0002\n\0R\u0011\u0010\u000f\u001a\u00020\u0010\u00a2\u0006\b\n\0\u001a\u0004\b\u0011\u0010\u0012R\u0011\u0010\u0003\u001a\u00020\u0004\u00a2\u0006\b\n\0\u001a\u0004\b\u0013\u0010\u0014R\u001a\u0010\u0015\u001a\u00020\u0016X\u0086\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0015\u0010\u0017\"\u0004\b\u0018\u0010\u0019R\u0014\u0010\u0007\u001a\b\u0012\u0004\u0012\u00020\t0\bX\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010\u001a\u001a\u00020\u001bX\u0082\u0004\u00a2\u0006\u0002\n\0R\u0010\u0010\u001c\u001a\u0004\u0018\u00010\u001dX\u0082\u000e\u00a2\u0006\u0002\n\0R\u0011\u0010\u0005\u001a\u00020\u0006\u00a2\u0006\b\n\0\u001a\u0004\b\u001e\u0010\u001f\u00a8\u00062"},
        d2 = {"Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter;",
                "Landroid/support/v7/widget/RecyclerView$Adapter;", "Landroid/support/v7/widget/RecyclerView$ViewHolder;",
                "context", "Landroid/content/Context;", "sessionInfo", "Lcom/allara/teamwork/base/session/SessionInfo;",
                "mData", "Ljava/util/ArrayList;", "Lcom/allara/teamwork/ui/setting/account/AccountsItem;",
                "(Landroid/content/Context;Lcom/allara/teamwork/base/session/SessionInfo;Ljava/util/ArrayList;)V",
                "ITEM_TYPE_ACCOUNT_ADD_ITEM", "", "ITEM_TYPE_ACCOUNT_HEADER_ITEM", "ITEM_TYPE_ACCOUNT_LIST_ITEM",
                "avatarPlaceholder", "Landroid/graphics/drawable/Drawable;", "getAvatarPlaceholder",
                "()Landroid/graphics/drawable/Drawable;", "getContext", "()Landroid/content/Context;", "isDisplayUsername", "",
                "()Z", "setDisplayUsername", "(Z)V", "mLayoutInflater", "Landroid/view/LayoutInflater;", "onItemEventListener",
                "Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$OnItemEventListener;",
                "getSessionInfo", "()Lcom/allara/teamwork/base/session/SessionInfo;", "getItemCount", "getItemViewType",
                "position", "onBindViewHolder", "", "holder", "onCreateViewHolder", "parent", "Landroid/view/ViewGroup;",
                "viewType", "setData", "data", "setOnItemEventListener", "listener", "AccountsAddItemViewHolder",
                "AccountsHeaderItemViewHolder", "AccountsListItemViewHolder", "OnItemEventListener",
                "Teamwork3.0_schoolReleaseSchool"}
)
public final class AccountsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int ITEM_TYPE_ACCOUNT_LIST_ITEM = 1;
    private final int ITEM_TYPE_ACCOUNT_ADD_ITEM = 2;
    private int ITEM_TYPE_ACCOUNT_HEADER_ITEM;
    private ArrayList<AccountsItem> items;
    @NotNull
    private final Context context;

    @NotNull
    public final Context getContext() {
        return this.context;
    }

    @NotNull
    private final AccountInfo sessionInfo;
    @NotNull
    public final AccountInfo getSessionInfo() {
        return this.sessionInfo;
    }

    private final LayoutInflater layoutInflater;
    private AccountsRecyclerViewAdapter.OnItemEventListener onItemEventListener;

    public final void setOnItemEventListener(@NotNull AccountsRecyclerViewAdapter.OnItemEventListener listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        this.onItemEventListener = listener;
    }

    @NotNull
    private final Drawable avatarPlaceholder;

    @NotNull
    public final Drawable getAvatarPlaceholder() {
        return this.avatarPlaceholder;
    }

    private boolean displayUsername;

    public final void setDisplayUsername(boolean displayUsername) {
        this.displayUsername = displayUsername;
    }

    public final boolean isDisplayUsername() {
        return this.displayUsername;
    }

    @Override
    @NotNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        RecyclerView.ViewHolder holder;
        if (viewType == this.ITEM_TYPE_ACCOUNT_HEADER_ITEM) {
            View view = this.layoutInflater.inflate(R.layout.ui_setting_accounts_header, parent, false);
            Intrinsics.checkExpressionValueIsNotNull(view, "view");
            holder = new AccountsRecyclerViewAdapter.AccountsHeaderItemViewHolder(view);
        } else if (viewType == this.ITEM_TYPE_ACCOUNT_LIST_ITEM) {
            View view = this.layoutInflater.inflate(R.layout.item_account, parent, false);
            Intrinsics.checkExpressionValueIsNotNull(view, "view");
            holder = new AccountsRecyclerViewAdapter.AccountsListItemViewHolder(view, this.onItemEventListener);
        } else {
            View view = this.layoutInflater.inflate(R.layout.item_account_add, parent, false);
            Intrinsics.checkExpressionValueIsNotNull(view, "view");
            holder = new AccountsRecyclerViewAdapter.AccountsAddItemViewHolder(view, this.onItemEventListener);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        AccountsItem accountsItem = this.items.get(position);
        if (accountsItem instanceof AccountsListItem) {
            AccountsRecyclerViewAdapter.AccountsListItemViewHolder listItemHolder = (AccountsRecyclerViewAdapter.AccountsListItemViewHolder)holder;
            Intrinsics.checkExpressionValueIsNotNull(accountsItem, "accountsItem");
            listItemHolder.bind(this, (AccountsListItem)accountsItem, position);
        }

    }

    @Override
    public int getItemViewType(int position) {
        AccountsItem accountsItem = this.items.get(position);
        return accountsItem instanceof com.allara.teamwork.ui.setting.account.HeaderItem ? this.ITEM_TYPE_ACCOUNT_HEADER_ITEM : (accountsItem instanceof AccountsListItem ? this.ITEM_TYPE_ACCOUNT_LIST_ITEM : this.ITEM_TYPE_ACCOUNT_ADD_ITEM);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public final void setData(@NotNull ArrayList<AccountsItem> data) {
        Intrinsics.checkParameterIsNotNull(data, "data");
        this.items = data;
    }

    public AccountsRecyclerViewAdapter(@NotNull Context context, @NotNull AccountInfo sessionInfo, @NotNull ArrayList<AccountsItem> mData) {
        super();
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(sessionInfo, "sessionInfo");
        Intrinsics.checkParameterIsNotNull(mData, "mData");


        this.context = context;
        this.sessionInfo = sessionInfo;
        this.items = mData;
        LayoutInflater inflater = LayoutInflater.from(this.context);
        Intrinsics.checkExpressionValueIsNotNull(inflater, "LayoutInflater.from(context)");
        this.layoutInflater = inflater;

        Drawable placeholder = UIUtils.getAvatarPlaceholder(this.context.getResources());
        Intrinsics.checkExpressionValueIsNotNull(placeholder, "UIUtils.getAvatarPlaceholder(context.resources)");

        this.avatarPlaceholder = placeholder;
    }

    @Metadata(
            k = 1,
            mv = {1, 1, 8},
            bv = {1, 0, 2},
            d1 = {"\0\"\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\b\n\0\n\u0002\u0010\u000e\n\0\bf\u0018\u00002\u00020\u0001J \u0010\u0002\u001a\u00020\u00032\u0006\u0010\u0004\u001a\u00020\u00052\u0006\u0010\u0006\u001a\u00020\u00072\u0006\u0010\b\u001a\u00020\tH&\u00a8\u0006\n"},
            d2 = {"Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$OnItemEventListener;", "", "onItemEvent", "", "v", "Landroid/view/View;", "position", "", "event", "", "Teamwork3.0_schoolReleaseSchool"}
    )
    public interface OnItemEventListener {
        void onItemEvent(@NotNull View v, int position, @NotNull String event);
    }

    @Metadata(
            k = 1,
            mv = {1, 1, 8},
            bv = {1, 0, 2},
            d1 = {"\0\u0012\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\u0018\u00002\u00020\u0001B\r\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0004\u00a8\u0006\u0005"},
            d2 = {"Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$AccountsHeaderItemViewHolder;", "Landroid/support/v7/widget/RecyclerView$ViewHolder;", "itemView", "Landroid/view/View;", "(Landroid/view/View;)V", "Teamwork3.0_schoolReleaseSchool"}
    )
    public static final class AccountsHeaderItemViewHolder extends RecyclerView.ViewHolder {
        public AccountsHeaderItemViewHolder(@NotNull View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
        }
    }

    @Metadata(
            k = 1,
            mv = {1, 1, 8},
            bv = {1, 0, 2},
            d1 = {"\0@\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\b\n\u0002\b\u0002\u0018\0 \u00152\u00020\u0001:\u0001\u0015B\u0017\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u0012\b\u0010\u0004\u001a\u0004\u0018\u00010\u0005\u00a2\u0006\u0002\u0010\u0006J\u001e\u0010\r\u001a\u00020\u000e2\u0006\u0010\u000f\u001a\u00020\u00102\u0006\u0010\u0011\u001a\u00020\u00122\u0006\u0010\u0013\u001a\u00020\u0014R\u000e\u0010\u0007\u001a\u00020\bX\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\t\u001a\u00020\nX\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\u000b\u001a\u00020\nX\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\u0002\u001a\u00020\u0003X\u0082\u0004\u00a2\u0006\u0002\n\0R\u0010\u0010\u0004\u001a\u0004\u0018\u00010\u0005X\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\f\u001a\u00020\nX\u0082\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006\u0016"},
            d2 = {"Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$AccountsListItemViewHolder;", "Landroid/support/v7/widget/RecyclerView$ViewHolder;", "mainItemView", "Landroid/view/View;", "onItemEventListener", "Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$OnItemEventListener;", "(Landroid/view/View;Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$OnItemEventListener;)V", "avatarView", "Lcom/allara/teamwork/ui/view/CircularImageView;", "currentView", "Landroid/widget/TextView;", "displayNameView", "usernameView", "onBindViewHolder", "", "adapter", "Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter;", "accountsListItem", "Lcom/allara/teamwork/ui/setting/account/AccountsListItem;", "position", "", "Companion", "Teamwork3.0_schoolReleaseSchool"}
    )
    public static final class AccountsListItemViewHolder extends RecyclerView.ViewHolder {
        private final CircularImageView avatarView;
        private final TextView displayNameView;
        private final TextView usernameView;
        private final TextView currentView;
        private final View mainItemView;
        private final AccountsRecyclerViewAdapter.OnItemEventListener onItemEventListener;
        @NotNull
        private static String EVENT_ON_ACCOUNT_ITEM_CLICK;
        public static final AccountsRecyclerViewAdapter.AccountsListItemViewHolder.Companion companion;

        public final void bind(@NotNull AccountsRecyclerViewAdapter adapter, @NotNull AccountsListItem accountsListItem, int position) {
            Intrinsics.checkParameterIsNotNull(adapter, "adapter");
            Intrinsics.checkParameterIsNotNull(accountsListItem, "accountsListItem");
            Context context = this.mainItemView.getContext();
            Account account = accountsListItem.getTbAccount();
            int avatarSize = context.getResources()
                    .getDimensionPixelSize(R.dimen.account_avatar_size);
            CharSequence avatarUrl = (CharSequence)account.getUser().getAvatarUrl();
            boolean noAvatar = true;
            if (avatarUrl != null && avatarUrl.length() != 0) {
                noAvatar = false;
            }

            if (noAvatar) {
                Drawable avatarPlaceholder = (Drawable)(new LetterAvatarDrawable(context, avatarSize, account.getUser().getTbId(), false, account.getUser().getDisplayName()));
                this.avatarView.setImageDrawable(avatarPlaceholder);
            } else {
                Picasso.with(adapter.getContext()).load(account.getUser().getAvatarUrl()).placeholder(adapter.getAvatarPlaceholder()).resize(avatarSize, avatarSize).centerCrop().into((ImageView) this.avatarView);
            }

            this.displayNameView.setText(account.getUser().getDisplayName());
            if (account.getUser().getTbId() == adapter.getSessionInfo().getTbId()) {
                this.displayNameView.setTextColor(ContextCompat.getColor(context, R.color.field_icon_tint));
            } else {
                this.displayNameView.setTextColor(ContextCompat.getColor(context, R.color.account_name_text));
            }

            if (adapter.isDisplayUsername()) {
                this.usernameView.setVisibility(0);
                this.usernameView.setText(account.getUser().getUsername());
            } else {
                this.usernameView.setVisibility(8);
            }

            // the first row cannot be clicked
            this.mainItemView.setEnabled(position != 0);
            this.currentView.setVisibility(8);
        }

        static {
            EVENT_ON_ACCOUNT_ITEM_CLICK = "EVENT_ON_ACCOUNT_ITEM_CLICK";
            companion = new AccountsRecyclerViewAdapter.AccountsListItemViewHolder.Companion((DefaultConstructorMarker)null);
            EVENT_ON_ACCOUNT_ITEM_CLICK = "EVENT_ON_ACCOUNT_ITEM_CLICK";
        }

        public AccountsListItemViewHolder(@NotNull View mainItemView, @Nullable AccountsRecyclerViewAdapter.OnItemEventListener onItemEventListener) {
            super(mainItemView);
            Intrinsics.checkParameterIsNotNull(mainItemView, "mainItemView");
            this.mainItemView = mainItemView;
            this.onItemEventListener = onItemEventListener;
            View foundView = this.mainItemView.findViewById(R.id.cp_avatar);
            Intrinsics.checkExpressionValueIsNotNull(foundView, "mainItemView.findViewById(R.id.avatarView)");
            this.avatarView = (CircularImageView)foundView;
            foundView = this.mainItemView.findViewById(R.id.displayNameView);
            Intrinsics.checkExpressionValueIsNotNull(foundView, "mainItemView.findViewById(R.id.displayNameView)");
            this.displayNameView = (TextView)foundView;
            foundView = this.mainItemView.findViewById(R.id.usernameView);
            Intrinsics.checkExpressionValueIsNotNull(foundView, "mainItemView.findViewById(R.id.usernameView)");
            this.usernameView = (TextView)foundView;
            foundView = this.mainItemView.findViewById(R.id.currentView);
            Intrinsics.checkExpressionValueIsNotNull(foundView, "mainItemView.findViewById(R.id.currentView)");
            this.currentView = (TextView)foundView;
            this.mainItemView.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    AccountsRecyclerViewAdapter.OnItemEventListener listener = AccountsRecyclerViewAdapter.AccountsListItemViewHolder.getOnItemEventListener(AccountsRecyclerViewAdapter.AccountsListItemViewHolder.this);
                    if (listener != null) {
                        Intrinsics.checkExpressionValueIsNotNull(v, "v");
                        listener.onItemEvent(v, AccountsRecyclerViewAdapter.AccountsListItemViewHolder.this.getAdapterPosition(), AccountsRecyclerViewAdapter.AccountsListItemViewHolder.companion.getEventOnAccountItemClick());
                    }

                }
            }));
        }

        @Nullable
        public static final AccountsRecyclerViewAdapter.OnItemEventListener getOnItemEventListener(AccountsRecyclerViewAdapter.AccountsListItemViewHolder holder) {
            return holder.onItemEventListener;
        }

        @NotNull
        public static final String getEventOnAccountItemClick() {
            return EVENT_ON_ACCOUNT_ITEM_CLICK;
        }

        @Metadata(
                k = 1,
                mv = {1, 1, 8},
                bv = {1, 0, 2},
                d1 = {"\0\u0014\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0003\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u0014\u0010\u0003\u001a\u00020\u0004X\u0086D\u00a2\u0006\b\n\0\u001a\u0004\b\u0005\u0010\u0006\u00a8\u0006\u0007"},
                d2 = {"Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$AccountsListItemViewHolder$Companion;", "", "()V", "EVENT_ON_ACCOUNT_ITEM_CLICK", "", "getEVENT_ON_ACCOUNT_ITEM_CLICK", "()Ljava/lang/String;", "Teamwork3.0_schoolReleaseSchool"}
        )
        public static final class Companion {
            @NotNull
            public final String getEventOnAccountItemClick() {
                return AccountsListItemViewHolder.EVENT_ON_ACCOUNT_ITEM_CLICK;
            }

            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    @Metadata(
            k = 1,
            mv = {1, 1, 8},
            bv = {1, 0, 2},
            d1 = {"\0\u0018\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0003\u0018\0 \u00072\u00020\u0001:\u0001\u0007B\u0017\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u0012\b\u0010\u0004\u001a\u0004\u0018\u00010\u0005\u00a2\u0006\u0002\u0010\u0006R\u000e\u0010\u0002\u001a\u00020\u0003X\u0082\u0004\u00a2\u0006\u0002\n\0R\u0010\u0010\u0004\u001a\u0004\u0018\u00010\u0005X\u0082\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006\b"},
            d2 = {"Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$AccountsAddItemViewHolder;", "Landroid/support/v7/widget/RecyclerView$ViewHolder;", "mainItemView", "Landroid/view/View;", "onItemEventListener", "Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$OnItemEventListener;", "(Landroid/view/View;Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$OnItemEventListener;)V", "Companion", "Teamwork3.0_schoolReleaseSchool"}
    )
    public static final class AccountsAddItemViewHolder extends RecyclerView.ViewHolder {
        private final View mainItemView;
        private final AccountsRecyclerViewAdapter.OnItemEventListener onItemEventListener;
        @NotNull
        private static String EVENT_ADD_BUTTON_CLICK;
        public static final AccountsRecyclerViewAdapter.AccountsAddItemViewHolder.Companion companion;

        @Nullable
        public static final AccountsRecyclerViewAdapter.OnItemEventListener getOnItemEventListener(AccountsRecyclerViewAdapter.AccountsAddItemViewHolder holder) {
            return holder.onItemEventListener;
        }

        @NotNull
        public static final String getEventAddButtonClick() {
            return EVENT_ADD_BUTTON_CLICK;
        }

        static {
            EVENT_ADD_BUTTON_CLICK = "EVENT_ADD_BUTTON_CLICK";
            companion = new AccountsRecyclerViewAdapter.AccountsAddItemViewHolder.Companion((DefaultConstructorMarker)null);
            EVENT_ADD_BUTTON_CLICK = "EVENT_ADD_BUTTON_CLICK";
        }

        public AccountsAddItemViewHolder(@NotNull View mainItemView, @Nullable AccountsRecyclerViewAdapter.OnItemEventListener onItemEventListener) {
            super(mainItemView);
            Intrinsics.checkParameterIsNotNull(mainItemView, "mainItemView");
            this.mainItemView = mainItemView;
            this.onItemEventListener = onItemEventListener;
            this.mainItemView.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    AccountsRecyclerViewAdapter.OnItemEventListener listener = AccountsRecyclerViewAdapter.AccountsAddItemViewHolder.getOnItemEventListener(AccountsRecyclerViewAdapter.AccountsAddItemViewHolder.this);
                    if (listener != null) {
                        Intrinsics.checkExpressionValueIsNotNull(v, "v");
                        listener.onItemEvent(v, AccountsRecyclerViewAdapter.AccountsAddItemViewHolder.this.getAdapterPosition(), AccountsRecyclerViewAdapter.AccountsAddItemViewHolder.companion.getEventAddButtonClick());
                    }

                }
            }));
        }

        @Metadata(
                k = 1,
                mv = {1, 1, 8},
                bv = {1, 0, 2},
                d1 = {"\0\u0014\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0003\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u0014\u0010\u0003\u001a\u00020\u0004X\u0086D\u00a2\u0006\b\n\0\u001a\u0004\b\u0005\u0010\u0006\u00a8\u0006\u0007"},
                d2 = {"Lcom/allara/teamwork/ui/setting/account/AccountsRecyclerViewAdapter$AccountsAddItemViewHolder$Companion;", "", "()V", "EVENT_ADD_BUTTON_CLICK", "", "getEVENT_ADD_BUTTON_CLICK", "()Ljava/lang/String;", "Teamwork3.0_schoolReleaseSchool"}
        )
        public static final class Companion {
            @NotNull
            public final String getEventAddButtonClick() {
                return AccountsAddItemViewHolder.EVENT_ADD_BUTTON_CLICK;
            }

            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }
}
