/*
 * Shows a bottom sheet listing the attachments of one chat message. When the sender is found among
 * the chat's contacts, it also shows the sender's avatar, name and send time. All views are built
 * in setupDialog from the values given to the full constructor. Each attachment becomes an
 * AttachmentItem whose state reflects whether its file already exists on disk. Tapping a row hands
 * the message and that attachment to the selection listener and closes the sheet; the close button
 * and dragging the sheet hidden also close it.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.ui.view.CircularImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import com.allara.teamwork.R;

public class AttachmentSheet extends BottomSheetDialogFragment {
    public interface OnAttachmentSelectedListener {
        void onAttachmentSelected(Message message, BlastMetaData.MessageAttachment attachment);
    }

    /**
     * Read at click time, so it may be set any time before a row is tapped. When it is null, a tap
     * only closes the sheet.
     */
    private OnAttachmentSelectedListener listener;
    public void setOnSelectListener(OnAttachmentSelectedListener listener) {
        this.listener = listener;
    }

    private Handler handler;
    private String title;
    private int chatId;
    private Message message;
    private ArrayList<BlastMetaData.MessageAttachment> attachments;
    private ContactManager chatMembers;

    private TextView titleView;
    private LinearLayout infoView;
    private CircularImageView avatarView;
    private TextView nameView;
    private TextView timeView;
    private ImageView closeButton;
    private RecyclerView itemList;

    private AttachmentAdapter adapter;

    /**
     * Dismisses the fragment once the sheet reaches the hidden state, so swiping it away ends the
     * fragment just as the close button does.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * No-argument constructor for the framework to re-create the fragment. Fields set by the other
     * constructor are not restored through it, so setupDialog closes such a sheet.
     */
    public AttachmentSheet() {
    }

    /**
     * Stores the given list and contact manager as they are. Attachment order matters, because
     * each index is used to build that attachment's file path.
     */
    public AttachmentSheet(int chatId, Message message, String title, ArrayList<BlastMetaData.MessageAttachment> items, ContactManager members) {
        this.chatId = chatId;
        this.message = message;
        this.title = title;
        this.attachments = items;
        this.chatMembers = members;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Re-created through the no-argument constructor after a rotation or a restored process,
        // the sheet has no message or attachments to show, so it closes.
        if (message == null) {
            dismiss();
            return;
        }

        handler = new Handler();
        View view = View.inflate(getContext(), R.layout.attachment_sheet, null);
        dialog.setContentView(view);

        titleView = (TextView) view.findViewById(R.id.title);
        infoView = (LinearLayout) view.findViewById(R.id.infoContainer);
        avatarView = (CircularImageView) view.findViewById(R.id.avatar);
        nameView = (TextView) view.findViewById(R.id.userName);
        timeView = (TextView) view.findViewById(R.id.sendTime);

        titleView.setText(title);

        // The avatar is 24 dp square. Remote images are loaded at that pixel size, with the check
        // drawable shown until loading finishes. Senders without an avatar URL get a letter avatar
        // instead.
        int avatarSize = (int) ViewUtils.dpToPx(getContext(), 24);
        Drawable placeholderDrawable = ViewUtils.getCheckDrawable(getContext().getResources());

        // The sender is looked up in this chat's contact map. If the sender is not found, the
        // whole info row is hidden rather than showing partial data.
        Contact sender = chatMembers.getContactMap(chatId).get(message.getSenderId());
        if (sender != null) {
            if (!TextUtils.isEmpty(sender.getAvatarUrl())) {
                ServiceLocator.getImageLoader(getContext())
                        .load(sender.getAvatarUrl())
                        .placeholder(placeholderDrawable)
                        .resize(avatarSize, avatarSize)
                        .centerCrop()
                        .into(avatarView);
            } else {
                LetterAvatarDrawable placeholder = new LetterAvatarDrawable(getContext(), avatarSize, sender.getTbId(), false, sender.getDisplayName());
                avatarView.setImageDrawable(placeholder);
            }

            nameView.setText(sender.getDisplayName());
            infoView.setVisibility(View.VISIBLE);

            // Uses a twelve-hour clock with an AM/PM marker in the default locale, so a message
            // sent at 14:05 shows as 02:05 PM in an English locale.
            String timeFormat = "hh:mm aa";
            String timeString = new SimpleDateFormat(timeFormat, Locale.getDefault()).format(message.getTimestamp());
            timeView.setText(timeString);
        } else {
            infoView.setVisibility(View.GONE);
        }

        closeButton = (ImageView) view.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ArrayList<AttachmentItem> items = new ArrayList<>();
        // The loop index is passed as the attachment's position when building its local path, so
        // the path checked for an attachment changes if the list is reordered.
        for (int i = 0; i < attachments.size(); i++) {
            BlastMetaData.MessageAttachment attachment = attachments.get(i);
            AttachmentItem item = new AttachmentItem(attachment);
            // Form and article attachments count as completed without any file check. Other types
            // are completed only when a file already exists at the computed path.
            if (attachment.getMimeType().equals("application/tw-form")
                    || attachment.getMimeType().equals("application/tw-article")) {
                item.setState(AttachmentItem.DownloadState.Completed);
            } else {
                String extension = FileHelper.resolveExtension(attachment.getMimeType(), attachment.getUrl());
                String filePath = FilePaths.getAttachmentPath(getContext().getApplicationContext(), chatId, message, extension, i);
                File file = new File(filePath);
                if (!file.exists()) {
                    item.setState(AttachmentItem.DownloadState.Normal);
                } else {
                    item.setState(AttachmentItem.DownloadState.Completed);
                }
            }
            items.add(item);
        }

        // The click listener is set before setAdapter below, so every holder the list creates
        // receives it.
        adapter = new AttachmentAdapter(getContext(), items);
        adapter.setOnItemClickListener(new AttachmentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The item is read back by the clicked position, and the selection is reported
                // before the sheet is dismissed.
                AttachmentItem item = adapter.getItem(position);
                if (listener != null) {
                    listener.onAttachmentSelected(message, item.getAttachment());
                }

                dismiss();
            }
        });

        itemList = (RecyclerView) view.findViewById(R.id.attachmentList);
        itemList.setLayoutManager(new LinearLayoutManager(getContext()));
        itemList.setAdapter(adapter);

        // Change animations are turned off so that rebinding a row after a state update redraws it
        // in place instead of cross-fading.
        RecyclerView.ItemAnimator animator = itemList.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        itemList.setItemAnimator(animator);

        // The view's parent, set by setContentView, has CoordinatorLayout params whose behavior
        // receives the hide callback. The null and type check skips the callback when no bottom
        // sheet behavior is present.
        View parent = (View) view.getParent();
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) parent.getLayoutParams()).getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
        }
    }
}
