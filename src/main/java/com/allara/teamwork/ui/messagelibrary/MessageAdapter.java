/*
 * Shows a list of items in a RecyclerView. TextAttachment items get a one-line header row, and
 * every other item is cast to BlastAttachment and gets a message row. A message row sizes itself
 * from the screen width and shows a 16:9 cover image, read from a local file or downloaded and
 * saved there first. It renders the body as markdown-to-HTML for type 2 and as linkified plain
 * text otherwise, marks matches of the adapter's highlight string, and collapses long bodies
 * behind a toggle. It also adds one tile per attachment. Every tap is forwarded to the one
 * OnMessageClickListener together with the row's adapter position.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commonsware.cwac.anddown.AndDown;
import com.allara.teamwork.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.AccountInfo;
import unnamed.BlastAttachment;
import unnamed.BlastMetaData;
import unnamed.FileUtils;
import unnamed.FilePaths;
import unnamed.FileIconMap;
import unnamed.HtmlImageGetter;
import unnamed.HtmlTagHandler;
import unnamed.ImageConstants;
import unnamed.ImageLoader2;
import unnamed.ImageLoadCallback;
import unnamed.ListItem;
import unnamed.Message;
import unnamed.SecureFileCrypto;
import unnamed.ServiceLocator;
import unnamed.TextAttachment;
import unnamed.TextHelpers;
import unnamed.UriUtils;
import unnamed.ViewUtils;

/**
 * Holds the caller's list by reference, not a copy, so changes made through getItems() or by the
 * caller appear on the next bind, but only after the caller notifies the RecyclerView.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned by getItemViewType and tested in onCreateViewHolder; any value other than
     * VIEW_TYPE_HEADER inflates a message row.
     */
    private static final int VIEW_TYPE_MESSAGE = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ListItem> items;
    private AccountInfo session;
    private OnMessageClickListener listener;
    /**
     * An empty string means no highlighting, because bind tests it with TextUtils.isEmpty before
     * applying colour spans.
     */
    private String highlight;
    /**
     * A single converter instance, shared by every message row through getMarkdown().
     */
    private AndDown markdown;

    /**
     * Interface definition for callback methods for message items.
     */
    public interface OnMessageClickListener {
        /**
         * Each callback gets the tapped view and getAdapterPosition(), which RecyclerView reports
         * as NO_POSITION (-1) while the row's position is not settled, so implementations should
         * check it before indexing the list.
         */
        void onItemClick(View view, int position);
        void onHeaderClick(View view, int position);

        void onItemLongClick(View view, int position);
        void onImageClick(View view, int position);

        void onExpandClick(View view, int position);

        void onAttachmentClick(View view, int position);
        void onAttachmentLongClick(View view, int position);
    }

    /**
     * Registers a callback to be invoked when an item in this RecyclerView has been clicked.
     */
    public void setListener(OnMessageClickListener listener) {
        // Message holders copy the listener when they are constructed, so a listener set after
        // rows exist reaches only holders created later; set it before the RecyclerView first lays
        // out.
        this.listener = listener;
    }

    public MessageAdapter(Context context, ArrayList<ListItem> items, AccountInfo session) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.session = session;
        // Starts empty so that no highlighting is applied until setHighlight is called.
        this.highlight = "";
        this.markdown = new AndDown();
    }

    public ArrayList<ListItem> getItems() {
        return items;
    }

    /**
     * Only swaps the reference; it does not notify the RecyclerView, so the caller must call a
     * notify method afterwards.
     */
    public void setItems(ArrayList<ListItem> items) {
        this.items = items;
    }

    public String getHighlight() {
        return highlight;
    }

    /**
     * Takes effect only when rows are bound again; nothing is redrawn here.
     */
    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public AndDown getMarkdown() {
        return markdown;
    }

    public AccountInfo getSession() {
        return session;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        RecyclerView.ViewHolder holder;

        // viewType comes from getItemViewType, so a header layout is inflated exactly for
        // TextAttachment positions.
        if (viewType == VIEW_TYPE_HEADER) {
            View view = inflater.inflate(R.layout.row_message_header, parent, false);
            holder = new HeaderViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.row_message, parent, false);
            // The current listener is passed in here and kept by the holder for its whole life.
            holder = new MessageViewHolder(view, listener);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        ListItem listItem = items.get(position);

        // Uses the same instanceof test as getItemViewType, so the holder cast always matches the
        // holder that was created; a non-TextAttachment item that is not a BlastAttachment throws
        // ClassCastException.
        if (listItem instanceof TextAttachment) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            TextAttachment header = (TextAttachment) listItem;
            viewHolder.bind(header);
        } else {
            MessageViewHolder viewHolder = (MessageViewHolder) holder;
            BlastAttachment item = (BlastAttachment) listItem;
            viewHolder.bind(this, item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = items.get(position);

        if (item instanceof TextAttachment) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_MESSAGE;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ListItem getItem(int position) {
        return items.get(position);
    }

    public int indexOfItem(ListItem item) {
        return items.indexOf(item);
    }

    /**
     * Static holder for a header row; it only writes the TextAttachment content into its text
     * view.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private Context context;
        private TextView textView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            textView = (TextView) itemView.findViewById(R.id.textViewContent);
        }

        public void bind(TextAttachment item) {
            textView.setText(item.getContent());
        }

    }

    /**
     * Inner, not static, so it can read the adapter's session when building image paths in bind
     * and in imageCallback.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Body line limit while collapsed; a body of more lines gets the see-more toggle.
         */
        private static final int COLLAPSED_LINES = 5;
        /**
         * Used as the max-lines value when a body is expanded or short.
         */
        private static final int UNLIMITED_LINES = 1000;
        /**
         * Upper bound on an attachment tile's width, in dp, before conversion to pixels in
         * addAttachment.
         */
        private static final int MAX_ATTACHMENT_WIDTH = 200; // dp

        private Context context;
        private OnMessageClickListener listener;

        private ImageView imageView;
        private LinearLayout imageContainer;
        private TextView titleView;
        private TextView timeView;
        private FrameLayout badgeFrame;
        private TextView bodyView;
        private View bodyFade;
        private TextView expandToggle;
        private FrameLayout bannerFrame;
        private LinearLayout attachmentList;

        /**
         * Recomputed on every bind; it sets the width for inline HTML images and for measuring
         * body lines.
         */
        private int textWidth;
        /**
         * Pixel size of the cover image, also reused by imageCallback when it reloads the saved
         * file.
         */
        private int imageWidth, imageHeight;

        // The message whose cover image is being downloaded.
        private Message loadingMessage;

        /**
         * One callback per holder, reused for every download this row starts.
         */
        private ImageLoadCallback imageCallback = new ImageLoadCallback() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, ImageLoader2.Target target) {
                // The bitmap is saved only if the row still shows the message that started the
                // load. If the row was rebound meanwhile, the bitmap is dropped.
                if (itemView.getTag() != null && itemView.getTag() instanceof Message
                        && itemView.getTag() == loadingMessage) {
                    Message message = (Message) itemView.getTag();
                    BlastMetaData metaData = (BlastMetaData) message.getMeta();
                    String path;
                    // Must choose the path exactly as bind does, so a later bind finds the saved
                    // file with File.exists and skips the download.
                    if (metaData.getType() == 2) {
                        path = FilePaths.getArticleImagePath(context, session.getTbId(), message);
                    } else {
                        path = FilePaths.getCoverImagePath(context, session.getTbId(), message);
                    }

                    // save a copy of the bitmap!
                    boolean success = SecureFileCrypto.saveBitmap(bitmap, path,
                            ImageConstants.IMAGE_COMPRESS_FORMAT, 100, true);
                    // The downloaded bitmap is never put into imageView directly; it is written at
                    // quality 100 and then loaded back from the file with the same resize and
                    // centre crop as the local-file path in bind. If the save fails, the view
                    // stays empty.
                    if (success) {
                        Uri uri = UriUtils.toUri(path);
                        ServiceLocator.getImageLoader(context).loadUri(uri)
                                .resize(imageWidth, imageHeight)
                                .centerCrop()
                                .into(imageView);
                    }
                }
            }

            // A failed download leaves imageView empty, because bind cleared its drawable before
            // loading.
            @Override
            public void onBitmapFailed(Drawable drawable) {

            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        };

        /**
         * Finds every child view once and wires the click handlers; the handlers read
         * getAdapterPosition() at tap time, so they stay correct after the row is recycled.
         */
        public MessageViewHolder(View itemView, OnMessageClickListener listener) {
            super(itemView);

            this.context = itemView.getContext();
            this.listener = listener;
            this.imageView = (ImageView) itemView.findViewById(R.id.imageView);
            this.imageContainer = (LinearLayout) itemView.findViewById(R.id.imageContainer);
            this.titleView = (TextView) itemView.findViewById(R.id.textViewTitle);
            // This row's timestamp is written into the view with the id textViewContent.
            this.timeView = (TextView) itemView.findViewById(R.id.textViewContent);
            this.bodyView = (TextView) itemView.findViewById(R.id.textViewBody);
            this.bodyFade = itemView.findViewById(R.id.viewFade);
            this.expandToggle = (TextView) itemView.findViewById(R.id.textViewExpand);
            this.bannerFrame = (FrameLayout) itemView.findViewById(R.id.frameLayoutBanner);
            this.attachmentList = (LinearLayout) itemView.findViewById(R.id.linearLayoutAttachments);
            this.badgeFrame = (FrameLayout) itemView.findViewById(R.id.frameLayoutBadge);

            // attach event listener to item
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The null check lets taps before any listener is set be ignored.
                    if (MessageViewHolder.this.listener != null) {
                        MessageViewHolder.this.listener.onItemClick(v, getAdapterPosition());
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (MessageViewHolder.this.listener != null) {
                        MessageViewHolder.this.listener.onItemLongClick(v, getAdapterPosition());
                    }

                    // Returning true consumes the long press, so no click is delivered after it.
                    return true;
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MessageViewHolder.this.listener != null) {
                        MessageViewHolder.this.listener.onImageClick(v, getAdapterPosition());
                    }
                }
            });

            // A long press on the image reports onItemLongClick, the same callback as a long press
            // anywhere on the row.
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (MessageViewHolder.this.listener != null) {
                        MessageViewHolder.this.listener.onItemLongClick(v, getAdapterPosition());
                    }

                    return true;
                }
            });

            // The banner, shown only when the message has a header, reports taps through
            // onHeaderClick.
            bannerFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MessageViewHolder.this.listener != null) {
                        MessageViewHolder.this.listener.onHeaderClick(v, getAdapterPosition());
                    }
                }
            });

            // attach event listener to see more view
            expandToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MessageViewHolder.this.listener != null) {
                        MessageViewHolder.this.listener.onExpandClick(v, getAdapterPosition());
                    }
                }
            });
        }

        /**
         * Fills the row in a fixed order: sizes, cover image, title, time, body, expand state,
         * attachments, banner, padding, badge. The message is stored as the row's tag first, so a
         * download started by an earlier bind can see that the row now shows a different message.
         * Because holders are recycled, every branch sets visibility both ways.
         */
        public void bind(MessageAdapter adapter, final BlastAttachment item) {
            final Message message = item.getMessage();
            BlastMetaData metaData = (BlastMetaData) message.getMeta();
            // set tag
            itemView.setTag(message);

            // The image spans the screen minus 10 dp on each side. For example, with screenWidthDp
            // 360 at density 2: 720 − 20·2 = 680 px wide.
            imageWidth = (int) (ViewUtils.dpToPx(context, context.getResources().getConfiguration().screenWidthDp) - ViewUtils.dpToPx(context, 10) * 2);
            // Integer math gives a 16:9 height that is truncated; for 680 px wide, 680·9/16 =
            // 382.5 becomes 382.
            imageHeight = imageWidth * 9 / 16;
            // Width available to the body text: the screen in pixels minus the left padding dimen
            // twice, minus 5 dp.
            textWidth = (int) (ViewUtils.dpToPx(context, context.getResources().getConfiguration().screenWidthDp) -
                               context.getResources().getDimensionPixelSize(R.dimen.message_padding_left) * 2 -
                               ViewUtils.dpToPx(context, 5));

            // A header narrows the text by message_header_size, matching the banner that is shown
            // later in bind.
            if (!TextUtils.isEmpty(metaData.getHeader())) {
                textWidth -= context.getResources().getDimensionPixelSize(R.dimen.message_header_size);
            }

            // The 10 dp left and right margins match the 2 × 10 dp already taken off imageWidth.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
            params.topMargin = (int) ViewUtils.dpToPx(context, 10);
            params.leftMargin = (int) ViewUtils.dpToPx(context, 10);
            params.rightMargin = (int) ViewUtils.dpToPx(context, 10);
            imageView.setLayoutParams(params);
            // Clears the image of the message this recycled row showed before, so it does not
            // linger while the new cover loads.
            imageView.setImageDrawable(null);

            // load image - from the local copy if there is one, else from its url
            if (!TextUtils.isEmpty(metaData.getCoverUrl())) {
                // A non-empty cover URL is what decides whether the image view is shown at all.
                imageView.setVisibility(View.VISIBLE);
                String path;
                if (metaData.getType() == 2) {
                    path = FilePaths.getArticleImagePath(context, session.getTbId(), message);
                } else {
                    path = FilePaths.getCoverImagePath(context, session.getTbId(), message);
                }

                File pathFile = new File(path);
                // A file saved by imageCallback for this message is used instead of downloading
                // again.
                if (pathFile.exists()) {
                    Uri uri = UriUtils.toUri(path);
                    ServiceLocator.getImageLoader(context).loadUri(uri)
                            .resize(imageWidth, imageHeight)
                            .centerCrop()
                            .into(imageView);

                } else {
                    // Must be set before the load starts, so the callback can match its result to
                    // this message.
                    loadingMessage = message;
                    ServiceLocator.getImageLoader(context)
                            .loadUrl(metaData.getCoverUrl())
                            .intoTarget(imageCallback);

                }
            } else {
                imageView.setVisibility(View.GONE);
            }

            // apply highlight
            if (!TextUtils.isEmpty(metaData.getTitle())) {
                // Title matches are coloured red in the text; body matches further down get a
                // background colour instead.
                SpannableStringBuilder unhighlightedTitle = new SpannableStringBuilder(metaData.getTitle());
                SpannableStringBuilder highlightedTitle;
                if (!TextUtils.isEmpty(adapter.getHighlight())) {
                    int highlightColor = ContextCompat.getColor(context, R.color.materialRed500);
                    highlightedTitle = ViewUtils.highlightForegroundColor(adapter.getHighlight(),
                            unhighlightedTitle, highlightColor);
                } else {
                    highlightedTitle = unhighlightedTitle;
                }

                titleView.setText(highlightedTitle);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }

            // bind content
            Date timestamp = message.getTimestamp();
            // Uses the default locale for month names and is built on each bind, because
            // SimpleDateFormat is not thread-safe to share.
            SimpleDateFormat format = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
            String time = format.format(timestamp);
            timeView.setText(time);

            // bind body
            String body;
            // Type 2 bodies are treated as markdown and rendered as HTML; every other type is
            // shown as plain text.
            if (metaData.getType() == 2) {
                // convert markdown body into html
                body = TextHelpers.convertMarkdown(adapter.getMarkdown(), metaData.getBody());

                // render html into the text view
                Spanned spanned = Html.fromHtml(body, new HtmlImageGetter(context, bodyView, textWidth), new HtmlTagHandler());
                // The end index is length − 1, or 0 for an empty Spanned, so the trim never
                // receives a negative index.
                CharSequence charSequence = TextHelpers.trimSequence(spanned, 0,
                        spanned.length() > 0 ? spanned.length() - 1 : 0);

                SpannableStringBuilder unhighlightedBody = new SpannableStringBuilder(charSequence);
                SpannableStringBuilder highlightedBody;
                if (!TextUtils.isEmpty(adapter.getHighlight())) {
                    int highlightColor = ContextCompat.getColor(context, R.color.materialBlack200);
                    highlightedBody = ViewUtils.highlightBackgroundColor(adapter.getHighlight(),
                            unhighlightedBody, highlightColor);
                } else {
                    highlightedBody = unhighlightedBody;
                }

                bodyView.setText(highlightedBody);
                // In this branch links can be tapped; the plain-text branch adds URL links but
                // turns link tapping off.
                bodyView.setMovementMethod(LinkMovementMethod.getInstance()); // make links clickable

            } else {
                body = metaData.getBody();
                bodyView.setText(body);
                // The links are added to the view's text first, and the highlight copy is then
                // built from getText(), so the URL spans survive the highlighting.
                Linkify.addLinks(bodyView, Linkify.WEB_URLS);
                bodyView.setLinksClickable(false);

                SpannableStringBuilder unhighlightedBody = new SpannableStringBuilder(bodyView.getText());
                SpannableStringBuilder highlightedBody;
                if (!TextUtils.isEmpty(adapter.getHighlight())) {
                    int highlightColor = ContextCompat.getColor(context, R.color.materialBlack200);
                    highlightedBody = ViewUtils.highlightBackgroundColor(adapter.getHighlight(),
                            unhighlightedBody, highlightColor);
                } else {
                    highlightedBody = unhighlightedBody;
                }
                bodyView.setText(highlightedBody);
            }
            // check if need to show 'see more' link - if lines > COLLAPSED_LINES
            int lines = TextHelpers.measureTextUnits(bodyView, textWidth, body);
            // For example, a body measured at 7 lines gets the toggle and is cut to 5 lines, while
            // one measured at exactly 5 lines shows fully with no toggle.
            if (lines > COLLAPSED_LINES) {
                expandToggle.setVisibility(View.VISIBLE);

                // check collapse state saved in message row
                if (item.isConsumed()) {
                    expandToggle.setText(R.string.see_less);
                    bodyView.setMaxLines(UNLIMITED_LINES);
                    bodyFade.setVisibility(View.GONE);
                } else {
                    expandToggle.setText(R.string.see_more);
                    bodyView.setMaxLines(COLLAPSED_LINES);
                    bodyFade.setVisibility(View.VISIBLE);
                }

            } else {
                expandToggle.setVisibility(View.GONE);
                bodyView.setMaxLines(UNLIMITED_LINES);
                bodyFade.setVisibility(View.GONE);
            }

            // bind attachments
            attachmentList.removeAllViews();
            if (metaData.getAttachments() != null && metaData.getAttachments().size() > 0) {
                ArrayList<BlastMetaData.MessageAttachment> attachments = metaData.getAttachments();
                for (int index = 0; index < attachments.size(); index++) {
                    // add each attachment to container
                    BlastMetaData.MessageAttachment attachment = attachments.get(index);
                    // Only the last tile skips the 5 dp right margin that separates tiles.
                    addAttachment(context, attachmentList, attachment, index == (attachments.size() - 1));
                }

                attachmentList.setVisibility(View.VISIBLE);
            } else {
                attachmentList.setVisibility(View.GONE);
            }

            // bind header
            if (!TextUtils.isEmpty(metaData.getHeader())) {
                // Visibility follows the same header test that narrowed textWidth and that sets
                // the right padding below.
                bannerFrame.setVisibility(View.VISIBLE);
            } else {
                bannerFrame.setVisibility(View.GONE);
            }

            // modify padding if there's header
            int paddingLeft = context.getResources().getDimensionPixelSize(R.dimen.message_padding_left);
            // The right padding also uses the message_padding_left dimen, and it becomes 0 when a
            // header is present.
            int paddingRight = context.getResources().getDimensionPixelSize(R.dimen.message_padding_left);
            paddingRight = !TextUtils.isEmpty(metaData.getHeader()) ? 0 : paddingRight; // if have header, padding right = 0
            int paddingTop = context.getResources().getDimensionPixelSize(R.dimen.message_padding_top);
            // The bottom padding uses the message_padding_top dimen, so the top and bottom are
            // equal.
            int paddingBottom = context.getResources().getDimensionPixelSize(R.dimen.message_padding_top);
            imageContainer.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

            // bind badge
            if (item.isRead()) {
                // The badge is shown when item.isRead() returns true and hidden otherwise.
                badgeFrame.setVisibility(View.VISIBLE);
            } else {
                badgeFrame.setVisibility(View.GONE);
            }
        }

        // adds a tile for one attachment, 4/9 of the available width but at most MAX_ATTACHMENT_WIDTH dp wide
        private void addAttachment(Context context, LinearLayout container, BlastMetaData.MessageAttachment attachment, boolean isLast) {
            // The tile base is the screen minus two left paddings minus 2 × 5 dp. For example, at
            // 720 px with a 32 px padding and density 2: 720 − 64 − 20 = 636, and 636·4/9 = 282,
            // which is under the 400 px cap.
            int screenWidth = (int) ViewUtils.dpToPx(context, context.getResources().getConfiguration().screenWidthDp);
            int parentWidth = (int) (screenWidth - context.getResources().getDimensionPixelSize(R.dimen.message_padding_left) * 2 -
                                    ViewUtils.dpToPx(context, 5) * 2);
            int maxWidth = (int) ViewUtils.dpToPx(context, MAX_ATTACHMENT_WIDTH);
            // Evaluated as (parentWidth × 4) / 9 in integer math, so the result is truncated down.
            int componentWidth = parentWidth * 4/9;
            componentWidth = componentWidth > maxWidth ? maxWidth : componentWidth;
            // −2 is the value of LayoutParams.WRAP_CONTENT, so each tile is as tall as its
            // content.
            int componentHeight = -2; // WRAP
            int iconWidth = (int) ViewUtils.dpToPx(context, 36);
            int iconHeight = (int) ViewUtils.dpToPx(context, 36);
            int paddingVertical = (int) ViewUtils.dpToPx(context, 8);
            int widthPadding = (int) ViewUtils.dpToPx(context, 8);

            // container
            FrameLayout rootView = new FrameLayout(context);
            // The outer frame draws the tile border; the inner layout carries the borderless touch
            // feedback and takes the clicks.
            ViewUtils.setBackgroundCompat(rootView, ContextCompat.getDrawable(context, R.drawable.message_attachment_frame));
            LinearLayout parentView = new LinearLayout(context);
            ViewUtils.setBackgroundCompat(parentView, ViewUtils.getSelectableItemBackgroundBorderless(context));
            parentView.setOrientation(LinearLayout.HORIZONTAL);
            parentView.setGravity(Gravity.CENTER_VERTICAL);

            // bind attachment - thumbnail
            ImageView imageView = new ImageView(context);
            // The icon is picked only from the attachment's MIME type; no thumbnail of the file
            // itself is loaded.
            imageView.setImageResource(FileIconMap.getIconForMimeType(attachment.getMimeType()));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // bind attachment - body
            LinearLayout wrapLayout = new LinearLayout(context);
            wrapLayout.setOrientation(LinearLayout.VERTICAL);
            // text (name)
            TextView nameView = new TextView(context);
            nameView.setText(attachment.getName());
            nameView.setTextSize(12);
            nameView.setTextColor(ContextCompat.getColor(context, R.color.materialBlack400));
            nameView.setSingleLine();
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            // text (file-size)
            TextView sizeView = new TextView(context);
            String size = FileUtils.formatByteSize(attachment.getSize());
            sizeView.setText(size);
            sizeView.setTextSize(12);
            sizeView.setTextColor(ContextCompat.getColor(context, R.color.materialGrey500));
            sizeView.setSingleLine();
            // add text to wrapper
            wrapLayout.addView(nameView);
            wrapLayout.addView(sizeView);
            // hide file size for forms and articles
            if (attachment.getMimeType().equals("application/tw-form") || attachment.getMimeType().equals("application/tw-article")) {
                sizeView.setVisibility(View.GONE);
            } else {
                sizeView.setVisibility(View.VISIBLE);
            }

            // assemble container
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconWidth, iconHeight);
            iconParams.leftMargin = (int) ViewUtils.dpToPx(context, 10);
            iconParams.rightMargin = (int) ViewUtils.dpToPx(context, 8);

            // Zero width with weight 1 lets the name take the space left after the icon, so a long
            // name is cut with an ellipsis.
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            nameParams.weight = 1;
            nameParams.rightMargin = (int) ViewUtils.dpToPx(context, 8);

            parentView.addView(imageView, iconParams);
            parentView.addView(wrapLayout, nameParams);
            parentView.setPadding(0, paddingVertical, 0, paddingVertical);

            // attach listeners
            parentView.setTag(attachment);
            // The attachment is stored as the tag, because the callback's position only identifies
            // the message; the listener reads the tapped attachment from v.
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MessageViewHolder.this.listener != null) {
                        MessageViewHolder.this.listener.onAttachmentClick(v, getAdapterPosition());
                    }
                }
            });

            // Long presses on a tile are consumed here, so the row's own long-press handler does
            // not also fire.
            parentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (MessageViewHolder.this.listener != null) {
                        MessageViewHolder.this.listener.onAttachmentLongClick(v, getAdapterPosition());
                    }

                    return true;
                }
            });

            // add to container
            rootView.addView(parentView);
            // Tiles sit side by side in attachmentList, each at the computed width with a
            // wrap-content height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(componentWidth, componentHeight);
            if (!isLast) {
                params.rightMargin = (int) ViewUtils.dpToPx(context, 5);
            }

            container.addView(rootView, params);
        }
    }

}
