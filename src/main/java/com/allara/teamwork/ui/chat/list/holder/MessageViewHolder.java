/*
 * Base row holder for chat messages. It routes row clicks, long clicks and reply-preview taps to
 * the adapter's MessageActionListener, and bind lays out the parts every message row shares. bind
 * tags itemView with the message and resolves the sender contact for pinned or starred items. It
 * puts StarredMessage content on the right and other messages on the left, then sets the status
 * icon, time, highlight, margins and reply preview. Subclasses call super.bind first, then style
 * the bubble on anchorView, whose position this class sets.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.chat.list.bot.OptionsView;
import com.allara.teamwork.ui.chat.view.ReplyPreviewView;
import com.allara.teamwork.ui.view.CircularImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.AlbumMeta;
import unnamed.ChatEntity;
import unnamed.ChatMessageAdapter;
import unnamed.CloudContainerHandler;
import unnamed.Contact;
import unnamed.ImageLoader;
import unnamed.Message;
import unnamed.MessageFlags;
import unnamed.MessageItem;
import unnamed.SecureFileCrypto;
import unnamed.StarredMessage;
import unnamed.ViewUtils;

public class MessageViewHolder extends RecyclerView.ViewHolder {

    /**
     * Event tags sent with onMessageClick so the listener can tell a selection tap, a long press
     * and a reply-preview tap apart.
     */
    public static final String MESSAGE_LONG_CLICK_EVENT = "EVENT_MESSAGE_LONG_CLICK";
    public static final String MESSAGE_SELECTED_CLICK_EVENT = "EVENT_MESSAGE_SELECTED_CLICK";
    public static final String MESSAGE_REPLY_CLICK_EVENT = "EVENT_MESSAGE_REPLY_CLICK";

    /**
     * Package-private so that the bubble and media subclasses use these views and the context
     * directly.
     */
    Context context;

    ChatMessageAdapter adapter;

    ChatMessageAdapter.MessageActionListener listener;

    View rootView;

    // Anchor view that LinearLayout is aligned to
    View anchorView;

    LinearLayout nameLayout;

    TextView nameView;

    CircularImageView avatarView;

    LinearLayout contentLayout;

    ImageView statusIcon;

    TextView timeView;

    /**
     * Present only in layouts that include a reply preview and null otherwise, so each use checks
     * it first.
     */
    ReplyPreviewView replyPreview;

    /**
     * May be null; bind empties and hides it on every call.
     */
    public OptionsView optionsView;

    public MessageViewHolder(View itemView, ChatMessageAdapter adapter, ChatMessageAdapter.MessageActionListener listener) {
        super(itemView);
        context = itemView.getContext();
        this.adapter = adapter;
        this.listener = listener;

        rootView = itemView;
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MessageViewHolder.this.listener != null) {
                    MessageViewHolder.this.listener.onMessageClick(view, getAdapterPosition(), MESSAGE_SELECTED_CLICK_EVENT, null);
                }
            }
        });

        // Returning true consumes the long press, so the click listener does not fire as well.
        rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (MessageViewHolder.this.listener != null) {
                    MessageViewHolder.this.listener.onMessageClick(view, getAdapterPosition(), MESSAGE_LONG_CLICK_EVENT, null);
                }
                return true;
            }
        });

        anchorView = itemView.findViewById(R.id.message_contact_anchor);

        nameLayout = (LinearLayout)itemView.findViewById(R.id.message_name_group);
        nameView = (TextView)itemView.findViewById(R.id.message_sender_name);

        avatarView = (CircularImageView)itemView.findViewById(R.id.message_sender_avatar);

        contentLayout = (LinearLayout)itemView.findViewById(R.id.content_layout);

        statusIcon = (ImageView)itemView.findViewById(R.id.message_send_status);

        timeView = (TextView)itemView.findViewById(R.id.message_send_time);

        replyPreview = (ReplyPreviewView)itemView.findViewById(R.id.reply_preview);
        if (replyPreview != null) {
            // Cancel taps on the preview do nothing inside the message list.
            replyPreview.setOnViewListener(new ReplyPreviewView.PreviewListener() {
                @Override
                public void onPreviewClick(View view) {
                    if (MessageViewHolder.this.listener != null) {
                        MessageViewHolder.this.listener.onMessageClick(view, getAdapterPosition(), MESSAGE_REPLY_CLICK_EVENT, null);
                    }
                }

                @Override
                public void onCancelClick(View view) {
                }
            });
        }

        optionsView = (OptionsView)itemView.findViewById(R.id.options_layout);
    }

    public void bind(MessageItem messageItem, ChatMessageAdapter adapter) {
        Message message = messageItem.getMessage();
        MessageFlags flags = messageItem.getState();

        // Image callbacks in subclasses read the message back from this tag, so it must be set
        // before they start loading; it is replaced on every bind.
        itemView.setTag(message);

        Contact contact = null;
        // The contact is looked up only when a name or avatar is needed, by sender id in the
        // current chat session's contact map. On a miss, a fetch starts through the lifecycle
        // tracker and this bind goes on with a null contact.
        if (flags.isPinned() || flags.isStarred()) {
            contact = (Contact)adapter.getApplication().getUserStore().getContactMap(adapter.getChatSession().getTbId()).get(message.getSenderId());
            if (contact == null) {
                // run fetch contact task if not in storage
                adapter.getApplication().getLifecycleTracker().load(messageItem, adapter.getMediaCallbacks(), adapter.getChatSession(), message.getSenderId(), ChatEntity.EntityType.Contact, true);
            }
        }

        // Pinned items show the sender name, or the unknown-contact string while the contact is
        // null.
        if (flags.isPinned()) {
            nameLayout.setVisibility(View.VISIBLE);
            if (contact != null) {
                nameView.setText(contact.getDisplayName());
            } else {
                nameView.setText(context.getString(R.string.chat_unknown_contact));
            }

            ((LinearLayout.LayoutParams)nameView.getLayoutParams()).leftMargin = context.getResources().getDimensionPixelSize(R.dimen.space_m);
            ((LinearLayout.LayoutParams)nameView.getLayoutParams()).rightMargin = context.getResources().getDimensionPixelSize(R.dimen.space_l);

        } else {
            nameLayout.setVisibility(View.GONE);
        }

        // check if show starred message avatar
        if (flags.isStarred()) {
            // The contact may still be null here; loadAvatar gets the adapter's placeholder
            // drawable and the avatar dimension.
            avatarView.setVisibility(View.VISIBLE);

            ImageLoader.INSTANCE.loadAvatar(contact, context, avatarView, adapter.getPlaceholderDrawable(), context.getResources().getDimensionPixelSize(R.dimen.avatar_size));

        } else {
            avatarView.setVisibility(View.GONE);
        }

        // New layout params are built on every bind because a recycled row may have held either
        // side. StarredMessage puts the anchor at the parent's right, with the content to its left
        // and right gravity. Other messages put the anchor at the left, the content to its right,
        // and also reset the avatar's params.
        if (message instanceof StarredMessage) {

            // add LL layout params
            RelativeLayout.LayoutParams llLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.message_contact_anchor);
            llLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            llLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.space_xxxl);
            contentLayout.setLayoutParams(llLayoutParams);
            contentLayout.setGravity(Gravity.RIGHT);

            // add anchor layout params
            RelativeLayout.LayoutParams anchorLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            anchorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            anchorLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.space_xxs);
            anchorLayoutParams.leftMargin = 0;
            anchorView.setLayoutParams(anchorLayoutParams);

            // reset options
            if (optionsView != null) {
                optionsView.removeAllViews();
                optionsView.setVisibility(View.GONE);
            }

        } else {

            // add LL layout params
            RelativeLayout.LayoutParams llLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.message_contact_anchor);
            llLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            llLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.space_xxxl);
            contentLayout.setLayoutParams(llLayoutParams);
            contentLayout.setGravity(Gravity.LEFT);

            // add anchor layout params
            RelativeLayout.LayoutParams anchorLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            anchorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            anchorLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.space_xl);
            anchorLayoutParams.rightMargin = 0;
            anchorView.setLayoutParams(anchorLayoutParams);

            // add icon params
            RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.avatar_size), context.getResources().getDimensionPixelSize(R.dimen.avatar_size));
            iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            iconLayoutParams.topMargin = (int) ViewUtils.dpToPx(context, 2);
            iconLayoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.space_s);
            iconLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.space_xxs);
            avatarView.setLayoutParams(iconLayoutParams);

            // reset options
            if (optionsView != null) {
                optionsView.removeAllViews();
                optionsView.setVisibility(View.GONE);
            }
        }

        // Status codes 0 and 7 give red star and alert icons only for StarredMessage. Codes 1, 4
        // and 5 show a filled or outlined white star by isStarred, also only for StarredMessage.
        // Codes 2 and 8 show the eye and 3 and 6 clear the icon; any other code keeps the current
        // drawable.
        switch (message.getStatus()) {
            case 0:
                if (message instanceof StarredMessage) {
                    statusIcon.setImageDrawable(ViewUtils.getTintedDrawableFromResources(context.getResources(), R.drawable.ic_star, Color.parseColor("#F44336")));
                } else {
                    statusIcon.setImageDrawable(null);
                }
                break;
            case 1:
            case 4:
            case 5:
                if (message instanceof StarredMessage) {
                    if (((StarredMessage)message).isStarred()) {
                        statusIcon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.ic_star_white, R.color.white));
                    } else {
                        statusIcon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.ic_star_white_outline, R.color.white));
                    }
                } else {
                    statusIcon.setImageDrawable(null);
                }
                break;
            case 2:
            case 8:
                statusIcon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.ic_eye, R.color.white));
                break;
            case 3:
            case 6:
                statusIcon.setImageDrawable(null);
                break;
            case 7:
                if (message instanceof StarredMessage) {
                    statusIcon.setImageDrawable(ViewUtils.getTintedDrawableFromResources(context.getResources(), R.drawable.ic_alert_circle, Color.parseColor("#F44336")));
                } else {
                    statusIcon.setImageDrawable(null);
                }
                break;
            default:
                break;
        }
        // The icon view is always made visible; statuses that clear the drawable leave an empty
        // slot.
        statusIcon.setVisibility(View.VISIBLE);

        // message time
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
        // 12-hour time with the locale's AM/PM marker, e.g. 14:05 shows as 02:05 PM in English.
        String currentTime = sdf.format(message.getTimestamp());
        timeView.setText(currentTime);

        // The hidden flag drives the highlight; both branches set a color, so a recycled row never
        // keeps another message's highlight.
        setHighlighted(flags.isHidden());

        // Padding for content
        rootView.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.bubble_vertical_margin), 0, context.getResources().getDimensionPixelSize(R.dimen.bubble_vertical_margin_bottom));

        // Unread items get extra top margin and muted items extra bottom margin, both from the
        // muted-margin dimension; the params are edited in place.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) rootView.getLayoutParams();
        layoutParams.topMargin = flags.isRead() ? 0 : context.getResources().getDimensionPixelSize(R.dimen.bubble_vertical_margin_muted);
        layoutParams.bottomMargin = flags.isMuted() ? context.getResources().getDimensionPixelSize(R.dimen.bubble_vertical_margin_muted) : 0;

        // The reply is parsed from the message meta for the current session; rows without one hide
        // the preview, so a recycled row drops the old reply.
        if (replyPreview != null) {
            if (message.getMeta().getReply() != null) {
                replyPreview.showReply(adapter.getApplication(), adapter.getChatSession(), CloudContainerHandler.parseMessage(adapter.getChatSession(), message.getMeta().getReply(), true), false);
            } else{
                replyPreview.hide();
            }
        }
    }

    void setBackgroundColor(int color) {
        rootView.setBackgroundColor(color);
    }

    void setHighlighted(boolean highlighted) {
        if (highlighted) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.messageHighlighted));
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Returns width then height. With positive dimensions, portrait images take maxImageWidth,
     * others keep imageWidth, and the height follows the aspect ratio. For example, with
     * imageWidth 400 and max 600, 1000×500 gives 400×200 and 500×1000 gives 600×1200. Without
     * dimensions but with a URL, the same rule uses the size read from the file at imagePath. An
     * unreadable size gives maxImageWidth by 1.5 times it, and a missing file gives maxImageWidth
     * with height 0.
     */
    Pair<Integer, Integer> computeSize(AlbumMeta.AttachmentItem attachmentItem, int imageWidth, int maxImageWidth, String imagePath) {
        int imgWidth = imageWidth;
        int imgHeight = 0;
        if (attachmentItem.getDimensions() != null && attachmentItem.getDimensions().width > 0 && attachmentItem.getDimensions().height > 0) {
            int originalWidth = attachmentItem.getDimensions().width;
            int originalHeight = attachmentItem.getDimensions().height;
            if (originalWidth < originalHeight) {
                imgWidth = maxImageWidth;
            }
            imgHeight = (int) (((float)imgWidth / (float)originalWidth) * (float)originalHeight);
        } else if (!TextUtils.isEmpty(attachmentItem.getUrl())) {
            if ((new File(imagePath)).exists()) {
                Pair<Integer, Integer> imageSize = SecureFileCrypto.getImageSize(imagePath, true);
                if (imageSize.first > 0 && imageSize.second > 0) {
                    if (imageSize.first < imageSize.second) {
                        imgWidth = maxImageWidth;
                    }
                    imgHeight = (int) ((float) imageSize.second * ((float) imgWidth / (float) imageSize.first));
                } else {
                    imgHeight = (int)((double)maxImageWidth * 1.5);
                    imgWidth = maxImageWidth;
                }
            } else {
                imgWidth = maxImageWidth;
            }
        } else {
            // No dimensions and no URL give a fixed 2:3 frame, e.g. 600 wide by 900 high.
            imgHeight = (int)((double)maxImageWidth * 1.5);
            imgWidth = maxImageWidth;
        }
        return new Pair<>(imgWidth, imgHeight);
    }

}
