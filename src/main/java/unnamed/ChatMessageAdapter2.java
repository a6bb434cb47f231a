/*
 * Extends the chat adapter with five extra row kinds (title, count badge, date label, contact card
 * and footer), chosen by the class of each ChatItem in messages. getItemViewType maps the item's
 * class to a type code, and onCreateViewHolder inflates the layout and holder for that code.
 * onBindViewHolder then casts the holder by the same item class, so the three methods must stay in
 * step. Other codes and item classes fall through to the parent adapter, and contact card clicks
 * go to the listener set through setOnItemClickListener.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.view.CircularImageView;

import java.util.concurrent.CopyOnWriteArrayList;
import com.allara.teamwork.R;

public class ChatMessageAdapter2 extends ChatMessageAdapter {
    /**
     * Codes 14 to 18 are used for the extra rows and must not collide with codes returned by the
     * parent's getItemViewType. VIEW_TYPE_COUNT is the code for CountItem rows, not a number of
     * types.
     */
    private static final int VIEW_TYPE_CARD2 = 15;
    private static final int VIEW_TYPE_COUNT = 16;
    private static final int VIEW_TYPE_FOOTER = 18;
    private static final int VIEW_TYPE_TEXT2 = 17;
    private static final int VIEW_TYPE_TITLE_IMAGE = 14;

    /**
     * Handed to each MessageCardHolder when it is created, so a listener set later does not reach
     * holders that already exist.
     */
    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        itemClickListener = onItemClickListener;
    }

    public ChatMessageAdapter2(Context context, AccountInfo accountInfo, ConversationId conversationId, TeamworkApplication teamworkApplication,
                               EntityLoader.Listener listener, CopyOnWriteArrayList<ChatItem> copyOnWriteArrayList, Message.MessageId messageId, String s) {
        super(context, accountInfo, conversationId, teamworkApplication, listener, copyOnWriteArrayList, messageId, s);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder holder;
        switch (type) {
            case VIEW_TYPE_TEXT2:
                View view = inflater.inflate(R.layout.chat_title_item, viewGroup, false);
                holder = new SystemTextHolder(view);
                break;
            case VIEW_TYPE_COUNT:
                View view1 = inflater.inflate(R.layout.chat_count_item, viewGroup, false);
                holder = new CountBadgeHolder(view1);
                break;
            case VIEW_TYPE_TITLE_IMAGE:
                View view2 = inflater.inflate(R.layout.chat_action_item, viewGroup, false);
                holder = new TitleImageHolder(view2);
                break;
            case VIEW_TYPE_CARD2:
                View view3 = inflater.inflate(R.layout.chat_friend_item, viewGroup, false);
                holder = new MessageCardHolder(view3, itemClickListener);
                break;
            case VIEW_TYPE_FOOTER:
                View view4 = inflater.inflate(R.layout.chat_footer_item, viewGroup, false);
                holder = new NoticeHolder(view4);
                break;
            default:
                holder = super.onCreateViewHolder(viewGroup, type);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ChatItem chatItem = (ChatItem) messages.get(i);
        if (chatItem instanceof TitleItem) {
            TitleItem titleItem = (TitleItem) chatItem;
            ((TitleImageHolder) viewHolder).bind(titleItem);
        } else if (chatItem instanceof CountItem) {
            CountItem countItem = (CountItem) chatItem;
            ((CountBadgeHolder) viewHolder).bind(countItem);
        } else if (chatItem instanceof DateItem) {
            DateItem textItem = (DateItem) chatItem;
            ((SystemTextHolder) viewHolder).bind(textItem);
        } else if (chatItem instanceof ReceiptContactItem) {
            ReceiptContactItem cardItem = (ReceiptContactItem) chatItem;
            ((MessageCardHolder) viewHolder).bind(this, cardItem);
        } else if (!(chatItem instanceof NoticeItem)) {
            super.onBindViewHolder(viewHolder, i);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int i;
        ChatItem chatItem = (ChatItem) messages.get(position);
        if (chatItem instanceof TitleItem) {
            i = VIEW_TYPE_TITLE_IMAGE;
        } else if (chatItem instanceof ReceiptContactItem) {
            i = VIEW_TYPE_CARD2;
        } else if (chatItem instanceof DateItem) {
            i = VIEW_TYPE_TEXT2;
        } else if (chatItem instanceof CountItem) {
            i = VIEW_TYPE_COUNT;
        } else if (chatItem instanceof NoticeItem) {
            i = VIEW_TYPE_FOOTER;
        } else {
            i = super.getItemViewType(position);
        }

        return i;
    }

    @Override
    public int getItemCount() {
        // Counts every item in messages, including the extra row kinds.
        return messages.size();
    }

    /**
     * Receives the tapped contact card's view and its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Row for a TitleItem; only the title text is set, and the image view is looked up but left as
     * the layout has it.
     */
    public class TitleImageHolder extends RecyclerView.ViewHolder {
        private Context context;
        public ImageView imageView;
        public TextView titleView;

        public TitleImageHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            titleView = (TextView) itemView.findViewById(R.id.title);
            imageView = (ImageView) itemView.findViewById(R.id.image);
        }

        public void bind(TitleItem item) {
            titleView.setText(item.getTitle());
        }
    }

    public class SystemTextHolder extends RecyclerView.ViewHolder {
        private Context context;
        public TextView label;

        public SystemTextHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            label = (TextView) itemView.findViewById(R.id.label);
        }

        public void bind(DateItem item) {
            // Formats the item's time with the two-day relative date formatter.
            label.setText(RelativeDateFormatter.getTwoDayRelativeDate(context, item.getTime()));
        }
    }

    public class CountBadgeHolder extends RecyclerView.ViewHolder {
        private Context context;
        public TextView countView;

        public CountBadgeHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            countView = (TextView) itemView.findViewById(R.id.count);
        }

        public void bind(CountItem item) {
            // There are three cases by count: a positive count shows the formatted label, zero
            // hides the view, and a negative count shows a dash. Example: count 4 with type 3
            // formats chat_count_label with 4 and the lower-cased notes tab name, while count 4
            // with any other type uses the meetups tab name.
            if (item.getCount() > 0) {
                String name;
                if (item.getType() == 3) {
                    name = context.getString(R.string.home_tab_notes).toLowerCase();
                } else {
                    name = context.getString(R.string.home_tab_meetups).toLowerCase();
                }

                countView.setText(context.getString(R.string.chat_count_label, Integer.valueOf(item.getCount()), name));
                countView.setVisibility(View.VISIBLE);
            } else if (item.getCount() == 0) {
                countView.setVisibility(View.GONE);
            } else {
                countView.setText("－");
                countView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class NoticeHolder extends RecyclerView.ViewHolder {
        private Context context;

        public NoticeHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
        }

        /**
         * Has nothing to fill, and onBindViewHolder never calls it.
         */
        public void bind(NoticeItem item) {
        }
    }

    /**
     * Contact card row with an avatar, a name, a time and a separator line.
     */
    public class MessageCardHolder extends RecyclerView.ViewHolder {
        public CircularImageView avatarView;
        public TextView nameView;
        public TextView timeView;
        public View separatorView;

        private Context context;
        private OnItemClickListener clickListener;

        public MessageCardHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            context = itemView.getContext();
            clickListener = listener;

            avatarView = (CircularImageView) itemView.findViewById(R.id.avatar);
            nameView = (TextView) itemView.findViewById(R.id.name);
            timeView = (TextView) itemView.findViewById(R.id.time);
            separatorView = itemView.findViewById(R.id.separator);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the adapter position at click time, since it can change after binding.
                    // A value of -1 means the holder is no longer tied to a position, and the
                    // click is dropped.
                    if (clickListener != null && getAdapterPosition() != -1) {
                        clickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }

        public void bind(ChatMessageAdapter2 adapter, ReceiptContactItem item) {
            Contact contact = item.getContact();
            // Loads the avatar from its URL with the adapter's placeholder, resized to a square of
            // the large avatar size. With no URL, it draws a letter avatar at the same size from
            // the contact's id and display name.
            int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.mp7_avatar_large);
            if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                ServiceLocator.getImageLoader(context).load(contact.getAvatarUrl())
                        .placeholder(adapter.getPlaceholderDrawable())
                        .resize(avatarSize, avatarSize)
                        .into(avatarView);
            } else
                avatarView.setImageDrawable(new LetterAvatarDrawable(context, avatarSize,
                        contact.getTbId(), false, contact.getDisplayName()));

            nameView.setText(contact.getDisplayName());
            // When the item has no date, the time view is cleared.
            if (item.getDate() != null) {
                timeView.setText(RelativeDateFormatter.getRelativeDateTime(context, item.getDate()));
            } else {
                timeView.setText("");
            }

            // Edits the separator's layout params in place: a full separator starts at the left
            // edge, and otherwise it is indented by the content's left padding.
            LinearLayout.LayoutParams linearLayout = (LinearLayout.LayoutParams) separatorView.getLayoutParams();
            if (item.hasFullSeparator()) {
                linearLayout.leftMargin = 0;
            } else {
                linearLayout.leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.content_padding_left);
            }
        }
    }
}
