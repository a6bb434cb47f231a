/*
 * Binds a BlastMetaData message as a form card: an optional 16:9 cover, a title, a Markdown body
 * that collapses to five lines, bot options and attachments. The constructor fixes the content
 * width and cover size once. It routes every control to the listener's onLinkClick with an event
 * string, plus a Bundle holding JSON for attachments and options. bind lays out the header,
 * content and avatar differently for a StarredMessage. It loads the cover from its saved file or
 * through coverListener, which saves the download and reloads it from disk, and picks a collapsed
 * or expanded body from the item's ExpandableState. setExpanded switches the same views later
 * without a rebind.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.chat.list.bot.FormOptionsView;

import java.io.File;
import java.util.ArrayList;

import unnamed.BlastMetaData;
import unnamed.ChatMessageAdapter;
import unnamed.ExpandableState;
import unnamed.FilePaths;
import unnamed.HtmlImageGetter;
import unnamed.HtmlTagHandler;
import unnamed.ImageConstants;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader2;
import unnamed.Message;
import unnamed.MessageItem;
import unnamed.RoundedBitmapTransformation;
import unnamed.SecureFileCrypto;
import unnamed.ServiceLocator;
import unnamed.StarredMessage;
import unnamed.TextHelpers;
import unnamed.UriUtils;
import unnamed.ViewUtils;

public class FormMessageHolder extends MessageViewHolder {
    /**
     * Upper bound on the content width in dp; the constructor converts it to pixels.
     */
    private static final int MAX_WIDTH_DP = 480;

    /**
     * Event strings passed as the third argument of onLinkClick so the listener can tell which
     * control was used.
     */
    public static final String COVER_CLICK_EVENT = "EVENT_COVER_CLICK";
    public static final String EXPAND_BUTTON_CLICK_EVENT = "EVENT_EXPAND_BUTTON_CLICK";
    public static final String ATTACHMENT_CLICK_EVENT = "EVENT_ATTACHMENT_CLICK";
    public static final String ATTACHMENT_MORE_CLICK_EVENT = "EVENT_ATTACHMENT_MORE_CLICK";
    public static final String OPTIONS_CLICK_EVENT = "EVENT_OPTIONS_CLICK";
    /**
     * Bundle keys under which option and attachment clicks pass their JSON to onLinkClick.
     */
    public static final String EXTRA_BUTTON_KEY = "EXTRA_BUTTON";
    public static final String EXTRA_ATTACHMENT_KEY = "EXTRA_ATTACHMENT";

    /**
     * Width in pixels shared by the content column, the cover and the body text; coverHeight is
     * 9/16 of it.
     */
    private int contentWidth;
    private int coverHeight, coverRadius;

    private View coverDivider, expandDivider;
    private FrameLayout bodyContainer;
    private TextView titleView, bodyText, expandLabel;
    private LinearLayout expandButton;
    private ImageView coverImage, expandIcon;
    private FormAttachmentsView attachmentsView;
    private FormOptionsView optionsView;
    private LinearLayout headerView;

    public FormMessageHolder(View itemView, ChatMessageAdapter adapter, ChatMessageAdapter.MessageActionListener listener) {
        super(itemView, adapter, listener);

        int width = (int) ViewUtils.dpToPx(context, context.getResources().getConfiguration().screenWidthDp); // screen width
        int expected = (int) ViewUtils.dpToPx(context, MAX_WIDTH_DP); // max. width: 480dp
        // Narrow screens subtract the list spacing and the avatar column from the screen width,
        // while wider ones use the 480dp cap. Example: 360dp at 3 pixels per dp is 1080px, which
        // is under 1440px, so the content gets 1080px minus the four spacing dimensions.
        if (width <= expected) {
            int spacing1 = context.getResources().getDimensionPixelSize(R.dimen.message_list_spacing);
            int spacing2 = context.getResources().getDimensionPixelSize(R.dimen.message_avatar_width);
            int spacing3 = context.getResources().getDimensionPixelSize(R.dimen.message_avatar_margin);
            int spacing4 = context.getResources().getDimensionPixelSize(R.dimen.message_avatar_spacing);
            this.contentWidth = width - spacing1 - spacing2 - spacing3 - spacing4;
        } else {
            this.contentWidth = expected;
        }

        // Example: a contentWidth of 960 gives 9*960/16 = 540.
        this.coverHeight = 9 * contentWidth / 16;
        this.coverRadius = context.getResources().getDimensionPixelSize(R.dimen.message_corner_radius);

        coverImage = (ImageView) itemView.findViewById(R.id.image_view);
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are dropped while the holder has no adapter position, since there is no
                // row to report.
                if (FormMessageHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    FormMessageHolder.this.listener.onLinkClick(view, getAdapterPosition(), COVER_CLICK_EVENT, null);
            }
        });

        headerView = (LinearLayout) itemView.findViewById(R.id.form_header);
        coverDivider = itemView.findViewById(R.id.cover_divider);
        titleView = (TextView) itemView.findViewById(R.id.text_title);
        bodyContainer = (FrameLayout) itemView.findViewById(R.id.body_container);
        bodyText = (TextView) itemView.findViewById(R.id.text_description);
        expandDivider = itemView.findViewById(R.id.more_button_divider);
        expandButton = (LinearLayout) itemView.findViewById(R.id.more_button_layout);
        expandButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Tagging the clicked view with this holder lets whoever receives it in
                // onLinkClick get back to the holder from the view alone.
                view.setTag(FormMessageHolder.this);
                if (FormMessageHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    FormMessageHolder.this.listener.onLinkClick(view, getAdapterPosition(), EXPAND_BUTTON_CLICK_EVENT, null);
            }
        });

        expandLabel = (TextView) itemView.findViewById(R.id.more_button_label);
        expandIcon = (ImageView) itemView.findViewById(R.id.more_button_icon);
        attachmentsView = (FormAttachmentsView) itemView.findViewById(R.id.attachments_view);
        attachmentsView.setOnViewListener(new FormAttachmentsView.OnAttachmentListener() {
            @Override
            public void onAttachmentClick(BlastMetaData.MessageAttachment attachment) {
                if (FormMessageHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    Bundle data = new Bundle();
                    // The attachment is serialized to JSON so it fits in a Bundle string. The view
                    // argument is null because the click comes through FormAttachmentsView's
                    // callback.
                    String attachmentString = ServiceLocator.getJsonHelper().toJson(attachment);
                    data.putString(EXTRA_ATTACHMENT_KEY, attachmentString);
                    FormMessageHolder.this.listener.onLinkClick(null, getAdapterPosition(), ATTACHMENT_CLICK_EVENT, data);
                }
            }

            @Override
            public void onMoreClick() {
                if (FormMessageHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    FormMessageHolder.this.listener.onLinkClick(null, getAdapterPosition(), ATTACHMENT_MORE_CLICK_EVENT, null);
            }
        });

        optionsView = (FormOptionsView) itemView.findViewById(R.id.options_view);
        optionsView.setOnViewListener(new FormOptionsView.OptionsChangeListener() {
            @Override
            public void onOptionsChanged(ArrayList<BlastMetaData.BotOption> options) {
                if (FormMessageHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    Bundle data = new Bundle();
                    // The whole changed options list goes under EXTRA_BUTTON_KEY as one JSON
                    // string.
                    String optionsString = ServiceLocator.getJsonHelper().toJson(options);
                    data.putString(EXTRA_BUTTON_KEY, optionsString);
                    FormMessageHolder.this.listener.onLinkClick(null, getAdapterPosition(), OPTIONS_CLICK_EVENT, data);
                }
            }
        });
    }

    @Override
    public void bind(MessageItem item, ChatMessageAdapter adapter) {
        super.bind(item, adapter);

        Message message = item.getMessage();
        BlastMetaData blastData = (BlastMetaData) message.getMeta();
        // The cast assumes a form message's item state is an ExpandableState. It decides between
        // the collapsed and expanded body and is also handed to the options view.
        ExpandableState expandableState = (ExpandableState) item.getState();

        // Fresh layout params are built on every bind because a recycled holder may switch between
        // a starred and an ordinary message. Starred messages align the content right and the
        // header left with right gravity, and set no avatar params. Ordinary ones mirror this and
        // also place the avatar.
        if (message instanceof StarredMessage) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.top_layout);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // A negative 8dp top margin pulls the header up over the bottom of top_layout.
            layoutParams.topMargin = (int) -ViewUtils.dpToPx(context, 8);
            layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.message_sender_margin);
            headerView.setLayoutParams(layoutParams);
            headerView.setGravity(Gravity.RIGHT);

            layoutParams = new RelativeLayout.LayoutParams(contentWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.topMargin = (int) ViewUtils.dpToPx(context, 2);
            layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.message_avatar_spacing);
            layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.message_sender_margin);
            contentLayout.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.top_layout);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.topMargin = (int) -ViewUtils.dpToPx(context, 8);
            layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.message_sender_margin);
            headerView.setLayoutParams(layoutParams);
            headerView.setGravity(Gravity.LEFT);

            layoutParams = new RelativeLayout.LayoutParams(contentWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.topMargin = (int) ViewUtils.dpToPx(context, 2);
            layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.message_avatar_item_spacing);
            layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.message_sender_margin);
            contentLayout.setLayoutParams(layoutParams);

            // Square avatar of message_avatar_width, inset by the list spacing on the left and the
            // avatar spacing on the right.
            layoutParams = new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.message_avatar_width),
                    context.getResources().getDimensionPixelSize(R.dimen.message_avatar_width));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.topMargin = (int) ViewUtils.dpToPx(context, 2);
            layoutParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.message_list_spacing);
            layoutParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.message_avatar_spacing);
            avatarView.setLayoutParams(layoutParams);
        }

        ImageLoader2 imageLoader = ServiceLocator.getImageLoader(context.getApplicationContext());
        // Cancels a cover download still pending from the message this holder showed before it was
        // recycled.
        imageLoader.cancelRequest(coverListener);

        if (!TextUtils.isEmpty(blastData.getCoverUrl())) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) coverImage.getLayoutParams();
            layoutParams.width = contentWidth;
            layoutParams.height = coverHeight;

            // A placeholder at the final 16:9 size keeps the row height steady while the cover
            // loads.
            coverImage.setImageDrawable(createPlaceholder(contentWidth, coverHeight));
            coverImage.setVisibility(View.VISIBLE);
            coverDivider.setVisibility(View.VISIBLE);

            String bitmapPath = FilePaths.getCoverImagePath(context, adapter.getChatSession().getTbId(), message);
            // A saved cover is loaded locally and center-cropped into the contentWidth by
            // coverHeight box, whatever its own ratio.
            if (new File(bitmapPath).exists()) {
                Uri uri = UriUtils.fromFilePath(bitmapPath);
                ServiceLocator.getImageLoader(context).load(uri)
                        .transform(new RoundedBitmapTransformation(coverRadius, coverRadius, 0, 0))
                        .resize(contentWidth, coverHeight)
                        .centerCrop()
                        .into(coverImage);
            } else {
                // The download is bounded to 1600 by 1600 and handed to coverListener, which saves
                // it before it is shown.
                ServiceLocator.getImageLoader(context).load(blastData.getCoverUrl())
                        .resize(1600, 1600)
                        .onlyScaleDown()
                        .centerInside()
                        .into(coverListener);
            }
        } else {
            coverImage.setVisibility(View.GONE);
            coverDivider.setVisibility(View.GONE);
        }

        titleView.setText(blastData.getTitle());

        // Body width is contentWidth minus 10dp on each side, matching the side padding set on
        // bodyContainer below. Both the inline HTML images and the line measurement use it.
        int textWidth = (int) (contentWidth - 2 * ViewUtils.dpToPx(context, 10));

        // The body is Markdown, converted to HTML with adapter.getMarkdown(). It is then parsed
        // into spans, with images from HtmlImageGetter and extra tags from HtmlTagHandler.
        String html = TextHelpers.convertMarkdown(adapter.getMarkdown(), blastData.getBody());

        Spanned spanned = Html.fromHtml(html,
                new HtmlImageGetter(context, bodyText, textWidth),
                new HtmlTagHandler());

        // end is the index of the last character, or 0 for an empty body, so the range given to
        // trimSequence stays inside the text.
        int start = 0, end = spanned.length() > 0 ? spanned.length()-1 : 0;

        CharSequence newText = TextHelpers.trimSequence(spanned, start, end);
        bodyText.setText(newText);
        // LinkMovementMethod makes the links in the spans respond to taps.
        bodyText.setMovementMethod(LinkMovementMethod.getInstance());

        // More than five measured units makes the body collapsible. Collapsed shows 5 lines with
        // the divider visible, and expanded shows up to 1000 with the divider hidden. Five or
        // fewer hides the expand button and shows the whole body. The count is measured from the
        // HTML, not from the trimmed text.
        int maxLine = TextHelpers.measureTextUnits(bodyText, textWidth, html);
        if (maxLine > 5) {
            expandButton.setVisibility(View.VISIBLE);
            if (expandableState.isExpanded()) {
                expandIcon.setSelected(true);
                expandLabel.setText(R.string.blast_expand_hide);
                bodyText.setMaxLines(1000);
                expandDivider.setVisibility(View.GONE);
            } else {
                expandIcon.setSelected(false);
                expandLabel.setText(R.string.blast_expand_more);
                bodyText.setMaxLines(5);
                expandDivider.setVisibility(View.VISIBLE);
            }
        } else {
            expandButton.setVisibility(View.GONE);
            bodyText.setMaxLines(1000);
            expandDivider.setVisibility(View.GONE);
        }

        // Null or empty option and attachment lists clear the view's children as well as hiding
        // it, so a recycled holder keeps none from a previous message.
        if (blastData.getOptions() != null && blastData.getOptions().size() > 0) {
            optionsView.showOptions(expandableState, blastData.getOptions());
            optionsView.setVisibility(View.VISIBLE);
        } else {
            optionsView.removeAllViews();
            optionsView.setVisibility(View.GONE);
        }

        if (blastData.getAttachments() != null && blastData.getAttachments().size() > 0) {
            attachmentsView.setAttachments(blastData.getAttachments());
            attachmentsView.setVisibility(View.VISIBLE);
        } else {
            attachmentsView.removeAllViews();
            attachmentsView.setVisibility(View.GONE);
        }

        // Reads the visibility set just above, so it has to stay after the expand logic. The
        // bottom padding is 3dp above the expand button and 15dp when the body ends the card.
        if (expandButton.getVisibility() == View.VISIBLE) {
            int side = (int) ViewUtils.dpToPx(context, 10);
            int top = (int) ViewUtils.dpToPx(context, 5);
            int bottom = (int) ViewUtils.dpToPx(context, 3);
            bodyContainer.setPadding(side, top, side, bottom);
        } else {
            int side = (int) ViewUtils.dpToPx(context, 10);
            int top = (int) ViewUtils.dpToPx(context, 5);
            int bottom = (int) ViewUtils.dpToPx(context, 15);
            bodyContainer.setPadding(side, top, side, bottom);
        }
    }

    /**
     * Repeats the expanded and collapsed branches of bind without measuring again or touching the
     * expand button's visibility. It changes only the views; the next bind restores whatever
     * expandableState.isExpanded() reports.
     */
    public void setExpanded(boolean expanded) {
        expandIcon.setSelected(expanded);
        if (expanded) {
            expandLabel.setText(R.string.blast_expand_hide);
            bodyText.setMaxLines(1000);
            expandDivider.setVisibility(View.GONE);
        } else {
            expandLabel.setText(R.string.blast_expand_more);
            bodyText.setMaxLines(5);
            expandDivider.setVisibility(View.VISIBLE);
        }
    }

    private GradientDrawable createPlaceholder(int width, int height) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        // Plain rectangle with no rounded corners.
        bg.setColor(Color.parseColor("#ECEFF1"));
        // setSize gives the drawable the intrinsic size an ImageView measures by.
        bg.setSize(width, height);

        return bg;
    }

    /**
     * Kept as a field so bind can cancel it by identity. A failed download is ignored, which
     * leaves the placeholder shown.
     */
    private ImageLoadCallback coverListener = new ImageLoadCallback() {
        @Override
        public void onBitmapFailed(Drawable drawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, ImageLoader2.Options o) {
            // The message comes from the item view's tag when the bitmap arrives, so the file is
            // written for the message bound at that moment. Without a Message tag nothing is
            // saved.
            Object tag = itemView.getTag();
            if (tag != null && tag instanceof Message) {
                Message message = (Message) tag;
                int quality = 100;
                String bitmapPath = FilePaths.getCoverImagePath(context, adapter.getChatSession().getTbId(), message);
                // Saved at quality 100. Only a successful save is shown, loaded back from that
                // file with the same size and crop as an already saved cover.
                boolean success = SecureFileCrypto.saveBitmap(bitmap, bitmapPath, ImageConstants.IMAGE_COMPRESS_FORMAT, quality, true);
                if (success) {
                    Uri uri = UriUtils.fromFilePath(bitmapPath);
                    ImageLoader2 imageLoader = ServiceLocator.getImageLoader(context);
                    imageLoader.load(uri)
                            .transform(new RoundedBitmapTransformation(coverRadius, coverRadius, 0, 0))
                            .resize(contentWidth, coverHeight)
                            .centerCrop()
                            .into(coverImage);
                }
            }
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
        }
    };
}
