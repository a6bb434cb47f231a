/*
 * Renders a chat conversation as a RecyclerView list of mixed items: messages, date headers,
 * unread markers, dividers and system notices. getItemViewType classifies each item by its class
 * and, for messages, by status and meta type. onCreateViewHolder maps each type to a layout and a
 * holder. onBindViewHolder repeats the same classification to choose which holder class to cast
 * to. Before binding a message, it computes spacing flags from the previous item and stores them
 * on that message's state. Holders receive the adapter itself, whose getters expose shared objects
 * such as the markdown renderer and the placeholder drawable.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.anddown.AndDown;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.chat.list.holder.CoverCardHolder;
import com.allara.teamwork.ui.chat.list.holder.LocationBubbleHolder;
import com.allara.teamwork.ui.chat.list.holder.BubbleMessageViewHolder;
import com.allara.teamwork.ui.chat.list.holder.ChatFallbackHolder;
import com.allara.teamwork.ui.chat.list.holder.MediaMessageViewHolder;
import com.allara.teamwork.ui.chat.list.holder.FormMessageHolder;
import com.allara.teamwork.ui.chat.list.holder.ImageBubbleHolder;
import com.allara.teamwork.ui.chat.list.holder.StatusBubbleHolder;
import com.allara.teamwork.ui.chat.list.holder.AudioMessageHolder;
import com.allara.teamwork.ui.chat.list.holder.ChatTextHolder;
import com.allara.teamwork.ui.chat.list.holder.ImageMessageHolder;
import com.allara.teamwork.ui.chat.list.holder.DateHeaderViewHolder;
import com.allara.teamwork.ui.chat.list.holder.LoadMoreHolder;
import com.allara.teamwork.ui.chat.list.holder.SystemNoticeHolder;
import com.allara.teamwork.ui.chat.list.holder.EmptyViewHolder;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import com.allara.teamwork.R;

public class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks for taps inside message rows. The instance is handed to holders when they are
     * created, not looked up at click time.
     */
    public interface MessageActionListener {

        void onMessageClick(View view, int position, String clickTxt, Bundle clickData);

        void onAvatarClick(View view, int position, String clickTxt, Bundle clickData);

        void onMessageLongClick(View view, int position, String clickTxt, Bundle clickData);

        void onImageClick(View view, int position, String clickTxt, Bundle clickData);

        void onVideoClick(View view, int position, String clickTxt, Bundle clickData);

        void onFileClick(View view, int position, String clickTxt, Bundle clickData);

        void onFormClick(View view, int position, String clickTxt, Bundle clickData);

        void onContactClick(View view, int position, String clickTxt, Bundle clickData);

        void onRetryClick(View view, int position, String clickTxt, Bundle clickData);

        void onLinkClick(View view, int position, String clickTxt, Bundle clickData);
    }

    /**
     * Used for empty albums and for meta types with no case of their own. It selects the fallback
     * layout.
     */
    static final int VIEW_TYPE_UNKNOWN = 0;

    static final int VIEW_TYPE_TEXT = 1;
    static final int VIEW_TYPE_STICKER = 2;
    static final int VIEW_TYPE_IMAGE = 3;
    static final int VIEW_TYPE_VIDEO = 4;
    static final int VIEW_TYPE_FILE = 5;
    static final int VIEW_TYPE_CARD = 6;
    static final int VIEW_TYPE_CONTACT = 7;
    static final int VIEW_TYPE_AUDIO = 8;
    static final int VIEW_TYPE_DIVIDER = 9;
    static final int VIEW_TYPE_DATE_HEADER = 10;
    static final int VIEW_TYPE_UNREAD_MARKER = 11;
    static final int VIEW_TYPE_SYSTEM_NOTICE = 12;
    static final int VIEW_TYPE_FORM = 13;
    static final int VIEW_TYPE_LINK = 14;

    private MessageActionListener listener;
    /**
     * Equals 3,600,000 ms. Gaps between consecutive messages are compared against it to set the
     * spacing flags.
     */
    static final long ONE_HOUR_MILLIS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);

    LayoutInflater inflater;
    /**
     * The caller's list is kept, not copied. A copy-on-write list can be read here while another
     * thread changes it without a ConcurrentModificationException, but the RecyclerView must still
     * be notified of each change.
     */
    CopyOnWriteArrayList<ChatItem> messages;
    Context context;
    AccountInfo chatSession;
    ConversationId userSettings;
    TeamworkApplication application;
    EntityLoader.Listener mediaCallbacks;
    AndDown markdown;

    private Message.MessageId menuListener;
    private String chatId;
    private Drawable placeholderDrawable;

    /**
     * Only holders created after this call get the new listener, since onCreateViewHolder passes
     * its current value into each holder.
     */
    public void setListener(MessageActionListener listener) {
        this.listener = listener;
    }

    public ChatMessageAdapter(Context context, AccountInfo chatSession, ConversationId userSettings, TeamworkApplication application, EntityLoader.Listener callbacks, CopyOnWriteArrayList<ChatItem> messages, Message.MessageId menuListener, String chatId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.messages = messages;

        this.chatSession = chatSession;
        this.userSettings = userSettings;
        this.application = application;
        this.mediaCallbacks = callbacks;
        this.menuListener = menuListener;
        this.chatId = chatId;

        // One markdown renderer and one placeholder drawable are created per adapter and shared
        // with every holder through the getters below.
        this.markdown = new AndDown();

        placeholderDrawable = ViewUtils.getCheckDrawable(context.getResources());
    }

    public AccountInfo getChatSession() {
        return chatSession;
    }

    public ConversationId getUserSettings() {
        return userSettings;
    }

    public TeamworkApplication getApplication() {
        return application;
    }

    public EntityLoader.Listener getMediaCallbacks() {
        return mediaCallbacks;
    }

    public AndDown getMarkdown() {
        return markdown;
    }

    public Message.MessageId getMenuListener() {
        return menuListener;
    }

    public String getChatId() {
        return chatId;
    }

    public Drawable getPlaceholderDrawable() {
        return placeholderDrawable;
    }

    /**
     * Each message-type case inflates a layout and a holder that receives both this adapter and
     * the listener. Date headers and unread markers get only the view, system notices also get the
     * context, and the divider gets the listener but not the adapter.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case VIEW_TYPE_TEXT: {
                final View itemView = inflater.inflate(R.layout.message_layout_text, parent, false);
                holder = new ChatTextHolder(itemView, this, listener);
                break;
            }
            case VIEW_TYPE_FORM: {
                final View itemView = inflater.inflate(R.layout.message_layout_form, parent, false);
                holder = new FormMessageHolder(itemView, this, listener);
                break;
            }
            case VIEW_TYPE_LINK: {
                final View itemView = inflater.inflate(R.layout.message_layout_link, parent, false);
                // The link type pairs with StatusBubbleHolder, the class onBindViewHolder casts to
                // for status 6.
                holder = new StatusBubbleHolder(itemView, this, listener);
                break;
            }
            case VIEW_TYPE_CARD: {
                final View itemView = inflater.inflate(R.layout.message_layout_card, parent, false);
                holder = new LocationBubbleHolder(itemView, this, listener);
                break;
            }
            case VIEW_TYPE_AUDIO: {
                final View itemView = inflater.inflate(R.layout.message_layout_audio, parent, false);
                holder = new CoverCardHolder(itemView, this, listener);
                break;
            }
            case VIEW_TYPE_IMAGE: {
                final View itemView = inflater.inflate(R.layout.message_layout_image, parent, false);
                holder = new ImageBubbleHolder(itemView, this, listener);
                break;
            }
            case VIEW_TYPE_STICKER: {
                final View itemView = inflater.inflate(R.layout.message_layout_sticker, parent, false);
                holder = new AudioMessageHolder(itemView, this, listener);
                break;
            }
            case VIEW_TYPE_VIDEO: {
                final View itemView = inflater.inflate(R.layout.message_layout_video, parent, false);
                holder = new ImageMessageHolder(itemView, this, listener);
                break;
            }
            case VIEW_TYPE_FILE: {
                final View itemView = inflater.inflate(R.layout.message_layout_file, parent, false);
                holder = new MediaMessageViewHolder(itemView, this, listener);
                break;
            }
            case VIEW_TYPE_CONTACT: {
                final View itemView = inflater.inflate(R.layout.message_layout_personcard, parent, false);
                holder = new BubbleMessageViewHolder(itemView, this, listener);
                break;
            }
            case VIEW_TYPE_DATE_HEADER: {
                final View itemView = inflater.inflate(R.layout.message_layout_date, parent, false);
                holder = new DateHeaderViewHolder(itemView);
                break;
            }
            case VIEW_TYPE_UNREAD_MARKER: {
                final View itemView = inflater.inflate(R.layout.message_unread_marker, parent, false);
                holder = new EmptyViewHolder(itemView);
                break;
            }
            case VIEW_TYPE_SYSTEM_NOTICE: {
                final View itemView = inflater.inflate(R.layout.message_layout_system_notice, parent, false);
                holder = new SystemNoticeHolder(context, itemView);
                break;
            }
            case VIEW_TYPE_DIVIDER: {
                final View itemView = inflater.inflate(R.layout.message_layout_divider, parent, false);
                holder = new LoadMoreHolder(itemView, listener);
                break;
            }
            // Unknown and unlisted types fall through to the fallback layout. It uses the same
            // holder class that the bind switch uses for its default and empty-album cases.
            case VIEW_TYPE_UNKNOWN:
            default: {
                final View itemView = inflater.inflate(R.layout.message_layout_fallback, parent, false);
                holder = new ChatFallbackHolder(itemView, this, listener);
                break;
            }
        }

        return holder;
    }

    /**
     * Each branch casts the holder to the class onCreateViewHolder built for the type
     * getItemViewType returned at this position. Changing the classification in one method without
     * the other causes a ClassCastException at bind time. Unread markers have no branch here, so
     * their rows show only the inflated layout.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatItem chatItem = messages.get(position);

        if (chatItem instanceof DividerItem) {
            DividerItem dividerItem = (DividerItem) chatItem;
            ((LoadMoreHolder) holder).setLoading(dividerItem);
        } else if (chatItem instanceof SystemNoticeItem) {
            SystemNoticeItem systemNoticeItem = (SystemNoticeItem) chatItem;
            ((SystemNoticeHolder) holder).bind(systemNoticeItem);
        } else if (chatItem instanceof DateHeaderItem) {
            DateHeaderItem dateHeaderItem = (DateHeaderItem) chatItem;
            ((DateHeaderViewHolder) holder).bind(dateHeaderItem);
        } else if (chatItem instanceof MessageItem) {
            MessageItem messageItem = (MessageItem) chatItem;

            // The last position comes from the current list size, so only the final item gets the
            // last-item flag.
            int lastPosition = getItemCount() - 1;

            boolean sameSender = false;
            boolean compactView = false;

            // Both flags are computed only for FlaggedMessage items; any other message keeps both
            // false.
            if (userSettings.isGroup()) {
                if (messageItem.getMessage() instanceof FlaggedMessage) {
                    // In a group chat, both flags are set true for the first item, after a message
                    // from another sender, or after a non-message item such as a header.
                    if (position == 0) {
                        sameSender = true;
                        compactView = true;
                    } else {
                        ChatItem previousChatItem = messages.get(position - 1);
                        if (previousChatItem instanceof MessageItem) {
                            MessageItem previousMessageItem = (MessageItem) previousChatItem;
                            if (previousMessageItem.getMessage().getSenderId() != messageItem.getMessage().getSenderId()) {
                                sameSender = true;
                                compactView = true;
                            } else {
                                // With the same sender, the first flag stays false. The second is
                                // true only for a gap above one hour: for example, 10:00 then
                                // 11:30 gives 5,400,000 ms and sets it.
                                sameSender = false;
                                long timeDiff = messageItem.getMessage().getTimestamp().getTime() - previousMessageItem.getMessage().getTimestamp().getTime();
                                compactView = timeDiff > ONE_HOUR_MILLIS;
                            }
                        } else {
                            sameSender = true;
                            compactView = true;
                        }
                    }
                }
            } else {
                // Outside group chats the first flag is never set true; only the second one
                // varies.
                if (messageItem.getMessage() instanceof FlaggedMessage) {
                    if (position == 0) {
                        sameSender = false;
                        compactView = true;
                    } else {
                        ChatItem previousChatItem = messages.get(position - 1);
                        if (previousChatItem instanceof MessageItem) {
                            MessageItem previousMessageItem = (MessageItem) previousChatItem;
                            long timeDiff = messageItem.getMessage().getTimestamp().getTime() - previousMessageItem.getMessage().getTimestamp().getTime();
                            // True when the sender changed or more than an hour passed. A
                            // same-sender gap of exactly 3,600,000 ms leaves it false.
                            compactView = previousMessageItem.getMessage().getSenderId() != messageItem.getMessage().getSenderId() || timeDiff > ONE_HOUR_MILLIS;
                        } else {
                            // After a header, divider, notice or marker, the second flag is always
                            // true.
                            compactView = true;
                        }
                    }
                }
            }

            // The values are written into the message's state before the holder's bind call, so
            // they are in place when binding runs. They are recomputed on every bind, so they
            // reflect the item's current neighbours only once that item is bound again.
            messageItem.getState().setPinned(sameSender);
            messageItem.getState().setStarred(compactView);
            messageItem.getState().setMuted(position == lastPosition);

            // Top spacing is computed for every message, not only flagged ones. It is true after a
            // same-sender message at most one hour earlier, or directly after a date header or
            // unread marker. It is false at position zero and after a divider or notice.
            boolean smallTopSpace = false;
            if (position == 0) {
                smallTopSpace = false;
            } else {
                ChatItem previousChatItem = messages.get(position - 1);
                if (previousChatItem instanceof MessageItem) {
                    MessageItem previousMessageItem = (MessageItem) previousChatItem;
                    // This at-most-one-hour test is the complement of the over-one-hour test
                    // above, so a same-sender gap of exactly one hour gives close spacing and no
                    // compact flag.
                    smallTopSpace = previousMessageItem.getMessage().getSenderId() == messageItem.getMessage().getSenderId()
                            && messageItem.getMessage().getTimestamp().getTime() - previousMessageItem.getMessage().getTimestamp().getTime() <= ONE_HOUR_MILLIS;
                } else if (previousChatItem instanceof DateHeaderItem) {
                    smallTopSpace = true;
                } else if (previousChatItem instanceof UnreadMarkerItem) {
                    smallTopSpace = true;
                }
            }

            messageItem.getState().setRead(smallTopSpace);

            int status = messageItem.getMessage().getStatus();

            // Messages with status 6 are always shown with the link layout
            if (status == 6)
                ((StatusBubbleHolder) holder).bind(messageItem, this);
            else {

                // Meta types 4 and 5 have no case here; like any other unlisted value, they reach
                // the fallback holder.
                int metaType = messageItem.getMessage().getMetaType();
                switch (metaType) {
                    case 1: {
                        ((ChatTextHolder) holder).bind(messageItem, this);
                        break;
                    }
                    case 2: {
                        ((AudioMessageHolder) holder).bind(messageItem, this);
                        break;
                    }
                    case 3: {
                        // Assumes the meta is an AlbumMeta whenever the meta type is 3. Only the
                        // first entry's MIME type picks the holder, even if later entries differ.
                        AlbumMeta albumMeta = (AlbumMeta) messageItem.getMessage().getMeta();
                        if (albumMeta.getItems().isEmpty()) {
                            ((ChatFallbackHolder) holder).bind(messageItem, this);
                        } else {
                            AlbumMeta.AttachmentItem attachmentItem = (AlbumMeta.AttachmentItem) albumMeta.getItems().get(0);
                            // The prefix tests run in order: image, then video, then text/vcard.
                            // Everything else, such as application/pdf, gets the file holder.
                            if (attachmentItem.getMimeType().startsWith("image")) {
                                ((ImageBubbleHolder) holder).bind(messageItem, this);
                            } else if (attachmentItem.getMimeType().startsWith("video")) {
                                ((ImageMessageHolder) holder).bind(messageItem, this);
                            } else if (attachmentItem.getMimeType().startsWith("text/vcard")) {
                                ((BubbleMessageViewHolder) holder).bind(messageItem, this);
                            } else {
                                ((MediaMessageViewHolder) holder).bind(messageItem, this);
                            }
                        }
                        break;
                    }

                    case 6: {
                        ((LocationBubbleHolder) holder).bind(messageItem, this);
                        break;
                    }
                    case 7: {
                        BlastMetaData blastMeta = (BlastMetaData) messageItem.getMessage().getMeta();

                        // Blast type 2 uses the form holder. Every other blast type uses the
                        // holder created for the audio view type.
                        if (blastMeta.getBlastType() == 2) {
                            ((FormMessageHolder) holder).bind(messageItem, this);
                        } else {
                            ((CoverCardHolder) holder).bind(messageItem, this);
                        }

                        break;
                    }
                    default:
                        ((ChatFallbackHolder) holder).bind(messageItem, this);
                }
            }
        }
    }

    /**
     * Returns the type used to create the holder; onBindViewHolder must classify the same way to
     * cast it correctly. Chat items of any class not listed below get the unknown type.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = VIEW_TYPE_UNKNOWN;
        ChatItem chatItem = messages.get(position);
        if (chatItem instanceof UnreadMarkerItem) {
            viewType = VIEW_TYPE_UNREAD_MARKER;
        } else if (chatItem instanceof SystemNoticeItem) {
            viewType = VIEW_TYPE_SYSTEM_NOTICE;
        } else if (chatItem instanceof DividerItem) {
            viewType = VIEW_TYPE_DIVIDER;
        } else if (chatItem instanceof DateHeaderItem) {
            viewType = VIEW_TYPE_DATE_HEADER;
        } else if (chatItem instanceof MessageItem) {
            MessageItem messageItem = (MessageItem) chatItem;

            int status = messageItem.getMessage().getStatus();

            // Status 6 is tested before the meta type, so it takes precedence over whatever meta
            // type the message has.
            if (status == 6){
                viewType=VIEW_TYPE_LINK;
            }else {

                int metaType = messageItem.getMessage().getMetaType();
                switch (metaType) {
                    case 1: {
                        viewType = VIEW_TYPE_TEXT;
                        break;
                    }
                    case 2: {
                        viewType = VIEW_TYPE_STICKER;
                        break;
                    }
                    case 3: {
                        AlbumMeta albumMeta = (AlbumMeta) messageItem.getMessage().getMeta();
                        // An album with no entries has nothing to classify, so it gets the unknown
                        // type.
                        if (albumMeta.getItems().isEmpty()) {
                            viewType = VIEW_TYPE_UNKNOWN;
                        } else {
                            // As in the bind path, only the first entry decides the type, and the
                            // cast requires that entry to be an AlbumMeta.AttachmentItem.
                            AlbumMeta.AttachmentItem attachmentItem = (AlbumMeta.AttachmentItem) albumMeta.getItems().get(0);
                            if (attachmentItem.getMimeType().startsWith("image")) {
                                viewType = VIEW_TYPE_IMAGE;
                            } else if (attachmentItem.getMimeType().startsWith("video")) {
                                viewType = VIEW_TYPE_VIDEO;
                            } else if (attachmentItem.getMimeType().startsWith("text/vcard")) {
                                viewType = VIEW_TYPE_CONTACT;
                            } else {
                                viewType = VIEW_TYPE_FILE;
                            }
                        }
                        break;
                    }

                    case 6: {
                        viewType = VIEW_TYPE_CARD;
                        break;
                    }
                    case 7: {
                        BlastMetaData blastMeta = (BlastMetaData) messageItem.getMessage().getMeta();

                        // Blast type 2 maps to the form type; all other blast types map to the
                        // audio type.
                        if (blastMeta.getBlastType() == 2) {
                            viewType = VIEW_TYPE_FORM;
                        } else {
                            viewType = VIEW_TYPE_AUDIO;
                        }

                        break;
                    }
                    default:
                        viewType = VIEW_TYPE_UNKNOWN;
                }
            }
        }

        return viewType;
    }

    @Override
    public int getItemCount() {
        // Counts every chat item, including headers, markers and dividers, not only messages.
        return messages.size();
    }

    /**
     * Returns the item at the position, throwing IndexOutOfBoundsException for positions outside
     * the current list.
     */
    public ChatItem getItem(int position) {
        return messages.get(position);
    }
}
