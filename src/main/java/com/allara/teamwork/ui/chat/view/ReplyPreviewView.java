/*
 * Shows a quoted message, either above the chat input or inside a message bubble. updatePreview
 * stores the message, re-inflates the layout, turns the message into a PreviewContent (sender
 * title, optional icon, text and optional thumbnail source) and binds it to the fresh views. A
 * thumbnail is read from a local file when one exists; otherwise it is fetched by URL. Outside the
 * input panel the fetched bitmap goes through imageTarget, which saves it to the download path and
 * reloads it from there, so the next bind finds the file. animateIn and animateOut slide the
 * container by its bottom margin, guarded by the shown, showing and hiding flags. consumeReplyJson
 * and buildExtras hand the quoted message out once and clear it.
 */
package com.allara.teamwork.ui.chat.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.AccountInfo;
import unnamed.AlbumMeta;
import unnamed.AudioContent;
import unnamed.Contact;
import unnamed.FilePaths;
import unnamed.ImageConstants;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader2;
import unnamed.LinkPreviewParser;
import unnamed.LocationMetaData;
import unnamed.MapUrlBuilder;
import unnamed.Message;
import unnamed.RoundedBitmapTransformation;
import unnamed.SecureFileCrypto;
import unnamed.ServiceLocator;
import unnamed.TextContent;
import unnamed.UriUtils;
import unnamed.ViewUtils;

public class ReplyPreviewView extends FrameLayout {

    /**
     * These are replaced on each updatePreview because createViews inflates a new layout;
     * listeners and tags set on an older copy do not carry over.
     */
    private TextView titleView;
    private TextView contentView;
    private ImageView imageView;
    private FrameLayout cancelLayout;
    private ImageView iconView;

    private View container;

    private PreviewListener listener;

    private Message replyMessage;

    /**
     * Selects both the look and where thumbnails are looked up. When true, the input-panel
     * background and cancel button are used with type-specific local paths. When false, the
     * in-bubble background is used, with no cancel button, and the download path.
     */
    private boolean replyInChatPanel;

    /**
     * shown is true from the end of animateIn to the end of animateOut; showing and hiding are
     * true only while the matching animation runs. Together they make repeated animateIn or
     * animateOut calls no-ops.
     */
    private boolean shown;
    private boolean showing;
    private boolean hiding;

    public void setOnViewListener(PreviewListener listener) {
        this.listener = listener;
    }

    /**
     * None of the constructors builds child views; content appears only after showReply or
     * showAnimated.
     */
    public ReplyPreviewView(@NonNull Context context) {
        super(context);
    }

    public ReplyPreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReplyPreviewView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ReplyPreviewView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public Message getReplyMessage() {
        return replyMessage;
    }

    /**
     * Stores the message only; the displayed preview is not rebuilt here but in showReply or
     * showAnimated.
     */
    public void setReplyMessage(Message message) {
        this.replyMessage = message;
    }

    public boolean isReplyInChatPanel() {
        return replyInChatPanel;
    }

    public void setReplyInChatPanel(boolean replyInChatPanel) {
        this.replyInChatPanel = replyInChatPanel;
    }

    public void clearReplyMessage() {
        replyMessage = null;
    }

    /**
     * Returns the quoted message as JSON, clears it, and always calls dismiss(), so a shown
     * preview slides away even when nothing was quoted. A second call returns null because the
     * message is already cleared.
     */
    public JSONObject consumeReplyJson() {
        JSONObject replyJson = null;
        if (replyMessage != null) {
            // The stored message goes through toJson and then fromJson, with 0 as the second
            // argument, to produce the returned JSON object.
            replyJson = Message.fromJson(Message.toJson(replyMessage), 0);
            clearReplyMessage();
        }
        dismiss();
        return replyJson;
    }

    /**
     * The extras of the next message sent from the input: {"reply": the quoted message}, or null
     * when nothing is quoted. The quote is used up.
     */
    public JSONObject buildExtras() {
        JSONObject replyJson = consumeReplyJson();
        if (replyJson == null) {
            return null;
        }
        JSONObject extras = new JSONObject();
        // If put throws, the exception is only printed and the extras object is returned without
        // the reply key.
        try {
            extras.put("reply", replyJson);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        return extras;
    }

    /**
     * replyInChatPanel must be set before this runs, since the background and the cancel button's
     * visibility are chosen from it at inflation time.
     */
    private void createViews() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflating with a null root ignores the layout params of the XML root; addView at the end
        // supplies MATCH_PARENT by WRAP_CONTENT instead.
        View pin = layoutInflater.inflate(R.layout.view_reply_preview, null);

        container = pin.findViewById(R.id.container);
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPreviewClick(view);
                }
            }
        });

        titleView = (TextView) pin.findViewById(R.id.title);
        contentView = (TextView) pin.findViewById(R.id.content);
        imageView = (ImageView) pin.findViewById(R.id.image);
        cancelLayout = (FrameLayout) pin.findViewById(R.id.cancel_layout);
        iconView = (ImageView) pin.findViewById(R.id.icon);
        cancelLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancelClick(view);
                }
            }
        });

        if (replyInChatPanel) {
            ViewUtils.setBackgroundCompat(container,
                    ContextCompat.getDrawable(getContext(), R.drawable.bg_input_panel_edit_reply));
            cancelLayout.setVisibility(View.VISIBLE);
        } else {
            ViewUtils.setBackgroundCompat(container,
                    ContextCompat.getDrawable(getContext(), R.drawable.bg_chat_in_message_reply));
            cancelLayout.setVisibility(View.GONE);
        }

        Drawable drawable =
                ViewUtils.getTintedDrawableFromResources(
                        getContext().getResources(),
                        R.drawable.bg_rectangle_circle_100,
                        Color.parseColor("#D9FFFFFF"))    // 85% white
                ;
        ViewUtils.setBackgroundCompat(iconView, drawable);

        addView(pin, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Holder passed from buildPreview to bindPreview; icon and image may be null, but text is
     * never null once buildPreview returns.
     */
    static class PreviewContent {
        String title;
        Drawable icon;
        String text;

        /**
         * url is where the thumbnail can be fetched; path is the local file checked first and,
         * outside the panel, where imageTarget saves the fetched bitmap.
         */
        static class PreviewImage {
            String url;
            String path;

            PreviewImage(String url, String path) {
                this.url = url;
                this.path = path;
            }
        }

        PreviewImage image;

        PreviewContent(String title, Drawable icon, String text, PreviewImage previewImage) {
            this.title = title;
            this.icon = icon;
            this.text = text;
            this.image = previewImage;
        }
    }

    /**
     * The title is the self string when the sender is the current account, otherwise the sender's
     * display name from that account's contact map, or the unknown string when no contact matches.
     * The body depends on the meta type: 1 is read as TextContent, 3 as AlbumMeta, 2 as
     * AudioContent and 6 as LocationMetaData. Any other type leaves text null, which becomes
     * "unknown" with no icon or image.
     */
    private PreviewContent buildPreview(TeamworkApplication app, AccountInfo accountInfo, Message message) {
        int accountId = accountInfo.getTbId();

        String title = null;
        if (message.getSenderId() == accountId) {
            title = getContext().getString(R.string.self);
        } else {
            final Contact contact = (Contact) app.getUserStore().getContactMap(accountId).get(message.getSenderId());
            if (contact != null) {
                title = contact.getDisplayName();
            } else {
                title = getContext().getString(R.string.unknown);
            }
        }

        String text = null;
        Drawable icon = null;
        PreviewContent.PreviewImage previewImage = null;

        switch (message.getMeta().getType()) {
            case 1: {
                TextContent meta = (TextContent) message.getMeta();

                text = meta.getText();

                // Only a link preview with a non-empty og:image tag yields a thumbnail; plain text
                // gets none.
                if (meta.getLinkPreview() != null) {
                    String imageUrl = LinkPreviewParser.optValue(meta.getLinkPreview().getMetaTags(), "og:image");
                    if (!TextUtils.isEmpty(imageUrl)) {
                        String imagePath =
                                replyInChatPanel ?
                                        FilePaths.getMediaPath(getContext(), accountId, message) :
                                        FilePaths.getDownloadPath(getContext(), accountId, message)
                                ;
                        previewImage = new PreviewContent.PreviewImage(imageUrl, imagePath);
                    }
                }
            }
            break;

            case 3: {
                // Only the first attachment is previewed; an empty list leaves text null, so the
                // preview reads "unknown".
                ArrayList<AlbumMeta.AttachmentItem> attachmentItems = ((AlbumMeta)message.getMeta()).getItems();
                if (attachmentItems.isEmpty() || attachmentItems.size() <= 0) {
                    break;
                }

                AlbumMeta.AttachmentItem attachmentItem = attachmentItems.get(0);
                // The MIME type prefix picks the icon, label and local path. Images and videos use
                // fixed labels, while vCards and all other types use the file name when it is
                // non-empty. Each branch adds a thumbnail only when the item has a URL.
                if (attachmentItem.getMimeType().startsWith("image")) {
                    icon = ViewUtils.getTintedDrawable(getContext(), R.drawable.md_image, R.color.material_grey_500);
                    text = getContext().getString(R.string.file_type_image);
                    String imageUrl = attachmentItem.getUrl();
                    if (!TextUtils.isEmpty(imageUrl)) {
                        String imagePath = replyInChatPanel ?
                                FilePaths.getImagePath(getContext(), accountId, message, 0) :
                                FilePaths.getDownloadPath(getContext(), accountId, message);
                        previewImage = new PreviewContent.PreviewImage(imageUrl, imagePath);
                    }
                }
                else if (attachmentItem.getMimeType().startsWith("video")) {
                    icon = ViewUtils.getTintedDrawable(getContext(), R.drawable.md_file_video, R.color.material_grey_500);
                    text = getContext().getString(R.string.file_type_video);
                    String thumbUrl = attachmentItem.getUrl();
                    if (!TextUtils.isEmpty(thumbUrl)) {
                        String videoPath = replyInChatPanel ?
                                FilePaths.getVideoPath(getContext(), accountId, message, 0) :
                                FilePaths.getDownloadPath(getContext(), accountId, message);
                        previewImage = new PreviewContent.PreviewImage(thumbUrl, videoPath);
                    }
                }
                else if (attachmentItem.getMimeType().startsWith("text/vcard")) {
                    icon = ViewUtils.getTintedDrawable(getContext(), R.drawable.md_account, R.color.material_grey_500);
                    text = !TextUtils.isEmpty(attachmentItem.getFileName()) ?
                            attachmentItem.getFileName() :
                            getContext().getString(R.string.file_type_vcard);
                    String thumbUrl = attachmentItem.getUrl();
                    if (!TextUtils.isEmpty(thumbUrl)) {
                        String vcardPath = replyInChatPanel ?
                                FilePaths.getContactPath(getContext(), accountId, message, 0) :
                                FilePaths.getDownloadPath(getContext(), accountId, message);
                        previewImage = new PreviewContent.PreviewImage(thumbUrl, vcardPath);
                    }
                }
                else {
                    icon = ViewUtils.getTintedDrawable(getContext(), R.drawable.md_file, R.color.material_grey_500);
                    text = !TextUtils.isEmpty(attachmentItem.getFileName()) ?
                            attachmentItem.getFileName() :
                            getContext().getString(R.string.file_type_file);
                    String thumbUrl = attachmentItem.getUrl();
                    if (!TextUtils.isEmpty(thumbUrl)) {
                        String filePath = replyInChatPanel ?
                                FilePaths.getFilePreviewPath(getContext(), accountId, message, 0) :
                                FilePaths.getDownloadPath(getContext(), accountId, message);
                        previewImage = new PreviewContent.PreviewImage(thumbUrl, filePath);
                    }
                }
            }
            break;

            case 2: {
                AudioContent meta = (AudioContent) message.getMeta();

                icon = ViewUtils.getTintedDrawable(getContext(), R.drawable.md_audio, R.color.material_grey_500);
                // The duration plus "s" fills the string resource; a duration of 12 yields the
                // argument "12s".
                text = getContext().getString(R.string.voice_seconds, Integer.toString(meta.getDuration())+"s");
            }
            break;

            case 6: {
                LocationMetaData meta = (LocationMetaData) message.getMeta();

                icon = ViewUtils.getTintedDrawable(getContext(), R.drawable.md_location, R.color.material_grey_500);
                text = !TextUtils.isEmpty(meta.getTitle()) ?
                        meta.getTitle() : getContext().getString(R.string.location);

                // The map image is requested at the preview width and half that height, so a width
                // of 200 px asks for 200 x 100.
                String mapImageUrl = MapUrlBuilder.buildStaticMapUrl(
                        meta.getLocation().latitude, meta.getLocation().longitude,
                        getContext().getResources().getDimensionPixelSize(R.dimen.reply_preview_map_width),
                        getContext().getResources().getDimensionPixelSize(R.dimen.reply_preview_map_width)/2,
                        17
                );
                String mapImagePath = replyInChatPanel ?
                        FilePaths.getMapImagePath(getContext(), accountId, message) :
                        FilePaths.getDownloadPath(getContext(), accountId, message)
                        ;
                previewImage = new PreviewContent.PreviewImage(mapImageUrl, mapImagePath);
            }
            break;
        }

        // Guarantees non-null text for the SpannableStringBuilder in bindPreview.
        text = text != null ? text : "unknown";

        return new PreviewContent(title, icon, text, previewImage);
    }

    /**
     * Fills the fresh views from previewContent and tags imageView with the account and message,
     * so imageTarget can later compute the same download path.
     */
    private void bindPreview(AccountInfo accountInfo, Message message, PreviewContent previewContent) {
        titleView.setText(previewContent.title);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(previewContent.text);
        Drawable iconDrawable = previewContent.icon;
        if (iconDrawable != null) {
            // Sized to a square of message_text_size so the icon matches the text size.
            iconDrawable.setBounds(0, 0, getContext().getResources().getDimensionPixelSize(R.dimen.message_text_size), getContext().getResources().getDimensionPixelSize(R.dimen.message_text_size));

            // the leading placeholder character is drawn as the icon
            spannableStringBuilder.insert(0, "X ");
            // The span covers only the placeholder character at index 0, and the following space
            // stays as a gap before the text. draw() puts the icon's bottom on the line bottom,
            // raised by half the font descent. With bottom 40, icon bounds bottom 20 and descent
            // 6, transY is 40 - 20 - 3 = 17.
            spannableStringBuilder.setSpan(new ImageSpan(iconDrawable, ImageSpan.ALIGN_BOTTOM) {
                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                    final Drawable b = getDrawable();
                    // save and restore undo the translation, so later text is drawn where the
                    // layout expects it.
                    canvas.save();
                    int transY = bottom - b.getBounds().bottom;
                    transY -= paint.getFontMetricsInt().descent/2;
                    canvas.translate(x, transY);
                    b.draw(canvas);
                    canvas.restore();
                }
            }, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        contentView.setText(spannableStringBuilder);

        // Cleared first so a previous bitmap is not shown while the new one loads.
        imageView.setImageDrawable(null);
        imageView.setTag(new ViewTag(accountInfo, message));
        final int cornerRadius = (int) ViewUtils.dpToPx(getContext(), 4.0F);
        if (previewContent.image != null) {
            final File imageFile = new File(previewContent.image.path);
            // A file already on disk is shown with rounded corners and centre crop; the URL is
            // fetched only when the file is missing.
            if (imageFile.exists()) {
                final Uri imageUri = UriUtils.fromPath(previewContent.image.path);
                ImageLoader2 imageLoader = ServiceLocator.getImageLoader(getContext());
                imageLoader.load(imageUri)
                        .transform(new RoundedBitmapTransformation(
                                0, cornerRadius,
                                0, cornerRadius))
                        .centerCrop()
                        .fade()
                        .into(imageView);
            }
            else {
                // 如果在面板上修改消息，小图片直接下载显示
                if (replyInChatPanel) {
                    ImageLoader2 imageLoader = ServiceLocator.getImageLoader(getContext());
                    imageLoader.load(previewContent.image.url)
                            .resize(200, 200)
                            .centerInside()
                            .fade()
                            .into(imageView);
                }
                else {
                    // 有缩略图回调处理代码
                    ImageLoader2 imageLoader = ServiceLocator.getImageLoader(getContext());
                    // This request goes to imageTarget instead of the view, so the bitmap is saved
                    // to disk before it is displayed.
                    imageLoader.load(previewContent.image.url)
                            .resize(200, 200)
                            .centerInside()
                            .fade()
                            .into(imageTarget);
                }
            }
        } else {
            // Only this freshly inflated imageView is hidden; the next updatePreview inflates a
            // new one.
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the preview without animation; showAnimated also slides it in.
     */
    public void showReply(TeamworkApplication app, AccountInfo accountInfo, final Message message, boolean inChatPanel) {
        updatePreview(app, accountInfo, message, inChatPanel);
    }

    public void showAnimated(TeamworkApplication app, AccountInfo accountInfo, final Message message, boolean inChatPanel) {
        updatePreview(app, accountInfo, message, inChatPanel);
        animateIn();
    }

    /**
     * Order matters: the fields are set before createViews and buildPreview because both read
     * replyInChatPanel, and the old views are removed before the new ones are inflated.
     */
    private void updatePreview(TeamworkApplication app, AccountInfo accountInfo, final Message message, boolean inChatPanel) {
        this.replyMessage = message;
        this.replyInChatPanel = inChatPanel;

        ImageLoader2 imageLoader = ServiceLocator.getImageLoader(getContext().getApplicationContext());
        imageLoader.into(imageTarget);

        removeAllViews();
        setVisibility(View.VISIBLE);

        createViews();

        PreviewContent previewContent = buildPreview(app, accountInfo, message);

        bindPreview(accountInfo, message, previewContent);
    }

    /**
     * Removes the views at once with no animation and without touching shown, showing or hiding.
     */
    public void hide() {
        removeAllViews();
        setVisibility(View.GONE);
    }

    public void dismiss() {
        animateOut();
    }

    /**
     * Slides the container in by animating a factor from 1 to 0 over 200 ms. The bottom margin is
     * minus that factor times reply_preview_view_height, so for a height of 48 px it moves from
     * -48 to 0. Ignored while already shown or showing.
     */
    private void animateIn() {
        if (shown || showing) {
            return;
        }

        ValueAnimator animator = new ValueAnimator();
        animator.setFloatValues(1.0F, 0.0F);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    float degree = (Float) animation.getAnimatedValue();
                    final int margin = (int) (-degree * getContext().getResources().getDimensionPixelSize(R.dimen.reply_preview_view_height));

                    LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
                    layoutParams.bottomMargin = margin;
                    container.requestLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                showing = true;
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                shown = true;
                showing = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setTarget(container);
        animator.start();
    }

    /**
     * Reverse of animateIn: the factor runs 0 to 1, the margin goes from 0 to minus the height,
     * and the container is set GONE at the end. Returns early unless the preview is fully shown,
     * so calls during animateIn or while hidden do nothing.
     */
    private void animateOut() {
        if (!shown || hiding) {
            return;
        }

        ValueAnimator animator = new ValueAnimator();
        animator.setFloatValues(0.0F, 1.0F);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    float degree = (Float) animation.getAnimatedValue();
                    final int margin = (int) (-degree * getContext().getResources().getDimensionPixelSize(R.dimen.reply_preview_view_height));

                    LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
                    layoutParams.bottomMargin = margin;
                    container.requestLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                hiding = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                shown = false;
                hiding = false;

                container.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setTarget(container);
        animator.start();
    }

    /**
     * Receives bitmaps fetched by URL for in-bubble previews. It reads the ViewTag from the
     * current imageView, saves the bitmap to that message's download path and, on success, reloads
     * it from the file with the same rounded crop as bindPreview. If saving fails, nothing is
     * displayed.
     */
    private ImageLoadCallback imageTarget = new ImageLoadCallback() {
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }

        @Override
        public void onResourceReady(
                Bitmap bitmap,
                ImageLoader2.LoadedFrom from) {
            if (imageView != null && imageView.getTag() != null && imageView.getTag() instanceof ViewTag) {
                ViewTag tag = (ViewTag) imageView.getTag();
                // Same arguments as the path buildPreview chooses when replyInChatPanel is false,
                // so the next bind finds this file and skips the download.
                String downloadPath = FilePaths.getDownloadPath(getContext(), tag.chatInfo.getTbId(), tag.message);
                if (SecureFileCrypto.saveBitmap(bitmap, downloadPath, ImageConstants.IMAGE_COMPRESS_FORMAT, 100, true)) {
                    final int cornerRadius = (int) ViewUtils.dpToPx(getContext(), 4.0F);
                    Uri imageUri = UriUtils.fromPath(downloadPath);
                    ImageLoader2 imageLoader = ServiceLocator.getImageLoader(getContext());
                    imageLoader.load(imageUri)
                            .transform(new RoundedBitmapTransformation(
                                    0, cornerRadius,
                                    0, cornerRadius))
                            .centerCrop()
                            .fade()
                            .into(imageView);
                }
            }
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {

        }
    };

    public interface PreviewListener {
        void onPreviewClick(View view);

        void onCancelClick(View view);
    }

    /**
     * Carries the account and message from bindPreview to imageTarget through the image view's
     * tag.
     */
    class ViewTag {
        AccountInfo chatInfo;
        Message message;

        public ViewTag(AccountInfo chatInfo, Message message) {
            this.chatInfo = chatInfo;
            this.message = message;
        }
    }
}
