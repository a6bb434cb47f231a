/*
 * Chooses one of three layouts for each item by its runtime class: ConversationStorageItem,
 * ClearStorageItem, and anything else as a message-type row. Click and long-click handlers are
 * attached once per holder and report the holder's current position to a single listener. Binding
 * a conversation row looks up its name through the group or contact manager. When neither has it,
 * the row shows a placeholder and the entity loader is asked for it. Negative sizes and counts
 * mean a value not computed yet, and they show a wait text or nothing.
 */
package com.allara.teamwork.ui.setting.storage;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allara.teamwork.R;

import java.util.ArrayList;

import unnamed.AccountInfo;
import unnamed.ChatEntity;
import unnamed.ClearStorageItem;
import unnamed.Contact;
import unnamed.ContactManager;
import unnamed.ConversationDatabaseAdapter;
import unnamed.ConversationStorageItem;
import unnamed.EntityLoader;
import unnamed.FileUtils;
import unnamed.Group;
import unnamed.GroupManager;
import unnamed.LetterAvatarDrawable;
import unnamed.MessageTypeItem;
import unnamed.StorageItemMeta;
import unnamed.UserSyncHandler;
import unnamed.VersionedState;

/**
 * The rows of one conversation's storage screen: the conversation (name, size, message count), the
 * clear row, and one row per message type (size, count, selected for clearing).
 */
public class ChatStorageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The position is always a valid adapter position, so getItem(position) gives the row's item.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private static final int TYPE_CONVERSATION = 0;
    private static final int TYPE_CLEAR = 1;
    private static final int TYPE_MESSAGE_TYPE = 2;

    private final Context context;
    private final AccountInfo sessionInfo;
    private final ContactManager contactManager;
    private final GroupManager groupManager;
    private final EntityLoader entityLoader;
    private final EntityLoader.Listener entityListener;
    /**
     * Kept by reference. setData swaps the list without notifying, so the caller has to notify
     * afterwards.
     */
    private ArrayList<StorageItemMeta> data;
    private OnItemClickListener listener;

    public ChatStorageRecyclerAdapter(Context context, AccountInfo sessionInfo, UserSyncHandler userManager,
                                      ContactManager contactManager, GroupManager groupManager,
                                      ConversationDatabaseAdapter conversationDatabaseAdapter,
                                      EntityLoader entityLoader, EntityLoader.Listener entityListener,
                                      ArrayList<StorageItemMeta> data) {
        this.context = context;
        this.sessionInfo = sessionInfo;
        this.contactManager = contactManager;
        this.groupManager = groupManager;
        this.entityLoader = entityLoader;
        this.entityListener = entityListener;
        this.data = data;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setData(ArrayList<StorageItemMeta> data) {
        this.data = data;
    }

    public StorageItemMeta getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An item that is neither a conversation nor a clear row is treated as a message-type row;
        // onBindViewHolder binds it only if it is a MessageTypeItem.
        StorageItemMeta item = data.get(position);
        if (item instanceof ConversationStorageItem) {
            return TYPE_CONVERSATION;
        } else if (item instanceof ClearStorageItem) {
            return TYPE_CLEAR;
        }
        return TYPE_MESSAGE_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Example: TYPE_CLEAR picks storage_clear_item, while type 2 fails both tests and gets
        // storage_message_type_item.
        int layout = viewType == TYPE_CONVERSATION ? R.layout.row_conversation_storage
                : viewType == TYPE_CLEAR ? R.layout.storage_clear_item : R.layout.storage_message_type_item;
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION means the holder has no current adapter position, for example after
                // its item was removed. The click is then dropped rather than reported with -1.
                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemLongClick(v, holder.getAdapterPosition());
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StorageItemMeta item = data.get(position);
        View view = holder.itemView;
        // Only conversation and message-type rows bind data; a clear row keeps its layout as
        // inflated.
        if (item instanceof ConversationStorageItem) {
            ConversationStorageItem conversationItem = (ConversationStorageItem) item;
            VersionedState conversation = conversationItem.getConversation();
            // isActive() chooses the lookup. When true, the group manager is asked for the group
            // with getVersion(); when false, the contact map is read under getVersion(). Either
            // lookup can give null.
            ChatEntity entity = conversation.isActive()
                    ? groupManager.getGroup(sessionInfo.getTbId(), conversation.getVersion())
                    : contactManager.getContactMap(sessionInfo.getTbId()).get(conversation.getVersion());
            String name;
            if (entity instanceof Group) {
                name = ((Group) entity).getName();
            } else if (entity instanceof Contact) {
                name = ((Contact) entity).getDisplayName();
            } else {
                name = context.getString(R.string.unknown_user);
                entityLoader.load(item, entityListener, sessionInfo, conversation.getVersion(),
                        conversation.isActive() ? ChatEntity.EntityType.Group : ChatEntity.EntityType.Contact, true);
            }
            // The avatar is built from getVersion(), isActive() and the chosen name, so an unknown
            // entity gets a letter avatar from the placeholder text.
            int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.avatarSizeMedium);
            ((ImageView) view.findViewById(R.id.avatarView)).setImageDrawable(
                    new LetterAvatarDrawable(context, avatarSize, conversation.getVersion(), conversation.isActive(), name));
            ((TextView) view.findViewById(R.id.displayNameView)).setText(name);
            // A negative size shows the wait text. A message count of 0 or more is then added
            // through storage_size_and_messages. For example, a size of 2048 with 12 messages
            // passes the formatted size and 12 into that string, while a count of -1 leaves the
            // size text as it is.
            String size = conversationItem.getSize() >= 0 ? FileUtils.formatByteSize(conversationItem.getSize())
                    : context.getString(R.string.wait);
            if (conversationItem.getMessageCount() >= 0) {
                size = context.getString(R.string.storage_size_and_messages, size, conversationItem.getMessageCount());
            }
            ((TextView) view.findViewById(R.id.sizeView)).setText(size);
        } else if (item instanceof MessageTypeItem) {
            // A negative size shows the wait text and a negative count gives an empty description.
            // Otherwise the count also picks the plural form, so 1 uses the singular form of
            // storage_message_count.
            MessageTypeItem typeItem = (MessageTypeItem) item;
            ((TextView) view.findViewById(R.id.titleView)).setText(typeItem.getTitle());
            ((TextView) view.findViewById(R.id.sizeView)).setText(typeItem.getSize() >= 0
                    ? FileUtils.formatByteSize(typeItem.getSize()) : context.getString(R.string.wait));
            ((TextView) view.findViewById(R.id.descriptionView)).setText(typeItem.getCount() >= 0
                    ? context.getResources().getQuantityString(R.plurals.storage_message_count, typeItem.getCount(), typeItem.getCount())
                    : "");
            // Selected message types get the highlight colour. 0 is a fully transparent ARGB
            // value, which clears the colour again when a recycled row is no longer selected.
            view.setBackgroundColor(typeItem.isSelected()
                    ? ContextCompat.getColor(context, R.color.storage_selected_row) : 0);
        }
    }
}
