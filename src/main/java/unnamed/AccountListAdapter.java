/*
 * Feeds a RecyclerView from a list of AccountsItem entries and maps each entry's class to one of
 * four row layouts: header, account, manage button or add button. getItemViewType picks the type,
 * and onCreateViewHolder inflates the layout and holder for it. onBindViewHolder fills in data
 * only for account rows, whose holder reads the current account, the editable flag and the
 * placeholder back from this adapter. Account, manage and add rows report clicks to the
 * ActionListener with the row's adapter position and an event string that names the row kind.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.setting.account.AccountsItem;
import com.allara.teamwork.ui.setting.account.AccountsListItem;
import com.allara.teamwork.ui.setting.account.HeaderItem;
import com.allara.teamwork.ui.setting.account.ManageButtonItem;
import com.allara.teamwork.ui.view.CircularImageView;

import java.util.ArrayList;

public class AccountListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives row clicks. The event is one of the EVENT_ constants declared on AccountHolder,
     * ManageButtonHolder or AddButtonHolder, and position is the row's adapter position at the
     * moment of the click.
     */
    public interface ActionListener {
        void onAction(View view, int position, String event);
    }

    private LayoutInflater inflater;

    private Context context;
    /**
     * Account whose row name is drawn in R.color.bg_blue; AccountHolder.bind matches rows to it by
     * tbId.
     */
    private AccountInfo currentAccount;

    /**
     * Read directly on every count, type and bind call, so it is the only source of rows; it is
     * held by reference, not copied.
     */
    private ArrayList<AccountsItem> accounts;
    /**
     * Shown in the avatar view while a remote avatar image loads; it is created once from the
     * context's resources.
     */
    private Drawable placeholder;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ACCOUNT = 1;
    private static final int TYPE_MANAGE = 3;
    private static final int TYPE_ADD = 2;

    private ActionListener listener;

    /**
     * Each holder copies the listener when it is created, so a listener set later reaches only
     * rows created after this call.
     */
    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public AccountListAdapter(Context context, AccountInfo currentAccount, ArrayList<AccountsItem> accounts) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.currentAccount = currentAccount;
        this.accounts = accounts;
        this.placeholder = ViewUtils.getCheckDrawable(context.getResources());
    }

    public Context getContext() {
        return context;
    }

    public Drawable getPlaceholder() {
        return placeholder;
    }

    public AccountInfo getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Swaps the list the adapter reads. The RecyclerView sees the new contents only on its next
     * count and bind calls, which this method does not trigger.
     */
    public void setAccounts(ArrayList<AccountsItem> accounts) {
        this.accounts = accounts;
    }

    /**
     * Read in AccountHolder.bind: when true, each account row shows its connection name as a
     * subtitle; when false, the subtitle is removed from the layout.
     */
    private boolean editable;

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_HEADER) {
            View view = inflater.inflate(R.layout.item_account_header, parent, false);
            holder = new HeaderHolder(view);
        } else if (viewType == TYPE_ACCOUNT) {
            View view = inflater.inflate(R.layout.item_account, parent, false);
            holder = new AccountHolder(view, listener);
        } else if (viewType == TYPE_MANAGE) {
            View view = inflater.inflate(R.layout.item_account_manage, parent, false);
            holder = new ManageButtonHolder(view, listener);
        } else {
            View view = inflater.inflate(R.layout.item_account_add, parent, false);
            holder = new AddButtonHolder(view, listener);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header, manage and add rows carry no per-item data, so only AccountsListItem entries are
        // bound. The cast holds because getItemViewType gave such entries TYPE_ACCOUNT and
        // therefore an AccountHolder.
        AccountsItem item = accounts.get(position);
        if (item instanceof AccountsListItem) {
            ((AccountHolder) holder).bind(this, (AccountsListItem) item, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Checks the entry's class in order. An entry that is none of HeaderItem, AccountsListItem
        // or ManageButtonItem is treated as the add button.
        AccountsItem item = accounts.get(position);
        return item instanceof HeaderItem ? TYPE_HEADER :
                item instanceof AccountsListItem ? TYPE_ACCOUNT :
                        item instanceof ManageButtonItem ? TYPE_MANAGE : TYPE_ADD;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    public static class AddButtonHolder extends RecyclerView.ViewHolder {
        public static final String EVENT_ADD_BUTTON_CLICK = "EVENT_ADD_BUTTON_CLICK";

        private View itemView;
        private ImageView addIcon;

        private ActionListener listener;

        public AddButtonHolder(View itemView, ActionListener listener) {
            super(itemView);
            this.listener = listener;
            this.itemView = itemView;
            // getAdapterPosition is read at click time, so it reflects moves since binding.
            // RecyclerView returns NO_POSITION (-1) when the holder has no current position.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AddButtonHolder.this.listener != null) {
                        AddButtonHolder.this.listener.onAction(v, getAdapterPosition(), EVENT_ADD_BUTTON_CLICK);
                    }
                }
            });

            addIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
            // Tints the icon with R.color.tblack through a color filter, once per holder rather
            // than on every bind.
            addIcon.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.tblack));
        }

    }

    public static class ManageButtonHolder extends RecyclerView.ViewHolder {

        public static final String EVENT_MANAGE_BUTTON_CLICK = "EVENT_MANAGE_BUTTON_CLICK";

        private View itemView;
        private ImageView manageIcon;

        private ActionListener listener;

        public ManageButtonHolder(View itemView, ActionListener listener) {
            super(itemView);
            this.listener = listener;
            this.itemView = itemView;
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ManageButtonHolder.this.listener != null) {
                        ManageButtonHolder.this.listener.onAction(v, getAdapterPosition(), EVENT_MANAGE_BUTTON_CLICK);
                    }
                }
            });

            manageIcon = (ImageView) itemView.findViewById(R.id.iv_manage_icon);
            manageIcon.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.tblack));
        }

    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {

        public HeaderHolder(View view) {
            super(view);
        }

    }

    /**
     * Holds the views of one account row. The view lookups happen once in the constructor, and
     * bind refills them each time the row is reused.
     */
    public static class AccountHolder extends RecyclerView.ViewHolder {

        public static final String EVENT_ON_ACCOUNT_ITEM_CLICK = "EVENT_ON_ACCOUNT_ITEM_CLICK";

        private View itemView;

        private CircularImageView avatar;
        private TextView nameView;
        private TextView subtitleView;
        private TextView statusView;

        private ActionListener listener;

        public AccountHolder(View itemView, ActionListener listener) {
            super(itemView);
            this.listener = listener;
            this.itemView = itemView;
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AccountHolder.this.listener != null) {
                        AccountHolder.this.listener.onAction(v, getAdapterPosition(), EVENT_ON_ACCOUNT_ITEM_CLICK);
                    }
                }
            });

            avatar = (CircularImageView) itemView.findViewById(R.id.account_logo);
            nameView = (TextView) itemView.findViewById(R.id.text_account_name);
            subtitleView = (TextView) itemView.findViewById(R.id.text_connection);
            statusView = (TextView) itemView.findViewById(R.id.tv_status);
        }

        /**
         * Fills the row from the item's TbAccount profile and from adapter state. Each view's
         * content or visibility is set on every call, including hiding the status view, so nothing
         * from a previous account stays on a reused row.
         */
        public void bind(AccountListAdapter adapter, final AccountsListItem item, int position) {

            final Context context = itemView.getContext();

            TbAccount tbAccount = item.getTbAccount();

            // Both avatar paths use the same square pixel size from R.dimen.dimens_35, so loaded
            // avatars and letter avatars match.
            int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.dimens_35);
            // An empty or null avatar URL selects a generated letter avatar built from the
            // profile's tbId and name instead of a network load.
            if (!TextUtils.isEmpty(tbAccount.getProfile().getAvatarUrl())) {
                ImageLoader.getImageLoader(adapter.getContext()).load(tbAccount.getProfile().getAvatarUrl())
                        .placeholder(adapter.getPlaceholder()).resize(avatarSize, avatarSize)
                        .centerCrop().into(avatar);
            } else {
                avatar.setImageDrawable(new LetterAvatarDrawable(context, avatarSize,
                        tbAccount.getProfile().getTbId(), false, tbAccount.getProfile().getName()));
            }
            nameView.setText(tbAccount.getProfile().getName());

            // The current account's row is told apart by an equal tbId and drawn blue; other rows
            // get the default dark name color. Both branches set a color, so a reused row never
            // keeps the other row's color.
            if (adapter.getCurrentAccount().getTbId() == tbAccount.getProfile().getTbId()) {
                nameView.setTextColor(ContextCompat.getColor(context, R.color.bg_blue));
            } else {
                nameView.setTextColor(ContextCompat.getColor(context, R.color.tblack2));
            }

            if (adapter.isEditable()) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(tbAccount.getProfile().getConnectionName());
            } else {
                subtitleView.setVisibility(View.GONE);
            }

            //status text
            statusView.setVisibility(View.GONE);
        }
    }

}
