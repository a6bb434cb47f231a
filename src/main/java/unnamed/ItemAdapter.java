package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allara.teamwork.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The rows of the recents list: the pinned workflow row (PinnedItem), one row per recent
 * conversation (MetaItem) with avatar, name, last message, time and unread count, and a status
 * row (StatusItem 0 loading, 1 empty). A contact or group not cached yet is fetched through the
 * EntityLoader with the MetaItem as key; the fragment's loader listener redraws the row. A long
 * press shows the row's actions (mark read, search, remove); resetView hides them again.
 * Listener positions are the positions of the RecyclerView's adapter (the SectionAdapter).
 */
public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_CONVERSATION = 0;
    private static final int TYPE_PINNED = 1;
    private static final int TYPE_STATUS = 2;

    public interface ItemListener {
        void onItemClick(int position);

        void onItemRemove(int position);

        void onItemRead(int position);

        void onItemSearch(int position);

        void onWorkflowClick(int position);
    }

    private Context context;
    private LayoutInflater inflater;
    private AccountInfo account;
    private UserSyncHandler profiles;
    private ContactManager contacts;
    private GroupManager groups;
    private ConversationDatabaseAdapter conversations;
    private DataBridge unreadTracker;
    private EntityLoader loader;
    private EntityLoader.Listener loaderListener;
    private ArrayList<ListItem2> items;
    private ItemListener listener;

    public ItemAdapter(Context context, AccountInfo account, UserSyncHandler profiles, ContactManager contacts,
                       GroupManager groups, ConversationDatabaseAdapter conversations, DataBridge unreadTracker,
                       EntityLoader loader, EntityLoader.Listener loaderListener, ArrayList<ListItem2> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.account = account;
        this.profiles = profiles;
        this.contacts = contacts;
        this.groups = groups;
        this.conversations = conversations;
        this.unreadTracker = unreadTracker;
        this.loader = loader;
        this.loaderListener = loaderListener;
        this.items = items;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public ArrayList<ListItem2> getItems() {
        return items;
    }

    public void setItems(ArrayList<ListItem2> items) {
        this.items = items;
    }

    /**
     * Null for a position outside the list, such as the -1 of a section header.
     */
    public ListItem2 getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ListItem2 item = items.get(position);
        if (item instanceof PinnedItem) {
            return TYPE_PINNED;
        } else if (item instanceof StatusItem) {
            return TYPE_STATUS;
        }
        return TYPE_CONVERSATION;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_PINNED) {
            return new PinnedHolder(inflater.inflate(R.layout.list_item_pinned, parent, false));
        } else if (viewType == TYPE_STATUS) {
            return new StatusHolder(inflater.inflate(R.layout.list_item_status, parent, false));
        }
        return new ConversationHolder(inflater.inflate(R.layout.recent_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem(holder, position, true);
    }

    /**
     * Binds the item at a position of this adapter's list. continuation is false for the last row
     * of a section, which then gets no bottom divider.
     */
    public void bindItem(RecyclerView.ViewHolder holder, int position, boolean continuation) {
        ListItem2 item = items.get(position);
        if (holder instanceof ConversationHolder && item instanceof MetaItem) {
            ((ConversationHolder) holder).bind((MetaItem) item);
        } else if (holder instanceof PinnedHolder && item instanceof PinnedItem) {
            ((PinnedHolder) holder).count.setText(Integer.toString(((PinnedItem) item).getCount()));
        } else if (holder instanceof StatusHolder && item instanceof StatusItem) {
            ((StatusHolder) holder).bind((StatusItem) item);
        }
    }

    /**
     * Hides the actions a long press showed on a conversation row.
     */
    public static void resetView(View view) {
        View actions = view.findViewById(R.id.recent_actions);
        if (actions != null) {
            actions.setVisibility(View.GONE);
        }
    }

    class ConversationHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView detail;
        TextView time;
        TextView unread;
        View actions;

        ConversationHolder(final View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.recent_avatar);
            name = (TextView) itemView.findViewById(R.id.recent_name);
            detail = (TextView) itemView.findViewById(R.id.recent_detail);
            time = (TextView) itemView.findViewById(R.id.time);
            unread = (TextView) itemView.findViewById(R.id.unread_count);
            actions = itemView.findViewById(R.id.recent_actions);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    actions.setVisibility(actions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    return true;
                }
            });
            itemView.findViewById(R.id.btn_read).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemRead(getAdapterPosition());
                    }
                }
            });
            itemView.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetView(itemView);
                    if (listener != null) {
                        listener.onItemSearch(getAdapterPosition());
                    }
                }
            });
            itemView.findViewById(R.id.btn_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetView(itemView);
                    if (listener != null) {
                        listener.onItemRemove(getAdapterPosition());
                    }
                }
            });
        }

        void bind(MetaItem item) {
            resetView(itemView);
            VersionedState meta = item.getMeta();
            int id = meta.getVersion();
            boolean group = meta.isActive();
            int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.recent_avatar_size);

            String title = null;
            if (group) {
                Group g = groups.getGroup(account.getTbId(), id);
                if (g != null) {
                    title = g.getName();
                    if (!TextUtils.isEmpty(g.getAvatarUrl())) {
                        ImageLoader.INSTANCE.loadAvatar(g, context, avatar,
                                ViewUtils.getCloseDrawable(context.getResources()), avatarSize);
                    } else {
                        avatar.setImageDrawable(new LetterAvatarDrawable(context, avatarSize, g.getTbId(), true, g.getName()));
                    }
                } else {
                    loader.load(item, loaderListener, account, id, ChatEntity.EntityType.Group, true);
                }
            } else {
                Contact c = contacts.getContactMap(account.getTbId()).get(id);
                if (c != null) {
                    title = c.getDisplayName();
                    if (!TextUtils.isEmpty(c.getAvatarUrl())) {
                        ImageLoader.INSTANCE.loadAvatar(c, context, avatar,
                                ViewUtils.getCheckDrawable(context.getResources()), avatarSize);
                    } else {
                        avatar.setImageDrawable(new LetterAvatarDrawable(context, avatarSize, c.getTbId(), false, c.getDisplayName()));
                    }
                } else {
                    loader.load(item, loaderListener, account, id, ChatEntity.EntityType.Contact, true);
                }
            }
            if (title == null) {
                avatar.setImageDrawable(group ? ViewUtils.getCloseDrawable(context.getResources())
                        : ViewUtils.getCheckDrawable(context.getResources()));
                title = "";
            }
            name.setText(title);

            Message last = conversations.getLastMessage(id, group);
            detail.setText(last != null ? preview(last) : context.getString(R.string.draft));
            Date when = last != null ? last.getTimestamp() : meta.getUpdatedAt();
            time.setText(when != null ? formatDate(when) : "");

            int count = conversations.countUnreadMessages(meta);
            if (count > 0) {
                unread.setText(Integer.toString(count));
                unread.setVisibility(View.VISIBLE);
            } else {
                unread.setVisibility(View.GONE);
            }
        }
    }

    class PinnedHolder extends RecyclerView.ViewHolder {
        TextView count;

        PinnedHolder(View itemView) {
            super(itemView);
            count = (TextView) itemView.findViewById(R.id.pinned_count);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onWorkflowClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    static class StatusHolder extends RecyclerView.ViewHolder {
        ProgressBar progress;
        TextView text;

        StatusHolder(View itemView) {
            super(itemView);
            progress = (ProgressBar) itemView.findViewById(R.id.status_progress);
            text = (TextView) itemView.findViewById(R.id.status_text);
        }

        void bind(StatusItem item) {
            if (item.getStatus() == 0) {
                progress.setVisibility(View.VISIBLE);
                text.setText(R.string.recents_loading);
            } else {
                progress.setVisibility(View.GONE);
                text.setText(R.string.recents_empty);
            }
        }
    }

    /**
     * The text of a text message, otherwise the name of its kind.
     */
    private String preview(Message message) {
        switch (message.getMetaType()) {
            case 1:
                return ((TextContent) message.getMeta()).getText();
            case 2:
                return context.getString(R.string.audio_listened);
            case 3:
                return context.getString(R.string.image);
            case 6:
                return context.getString(R.string.location);
            case 7:
                return context.getString(R.string.blast);
            default:
                return context.getString(R.string.file);
        }
    }

    /**
     * HH:mm for today's weekday within a week, the weekday name for the rest of the week, and
     * dd/MM/yyyy for anything older.
     */
    private String formatDate(Date date) {
        long week = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
        if (System.currentTimeMillis() - date.getTime() > week) {
            return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        if (now.get(Calendar.DAY_OF_WEEK) == then.get(Calendar.DAY_OF_WEEK)) {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        }
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
    }
}
