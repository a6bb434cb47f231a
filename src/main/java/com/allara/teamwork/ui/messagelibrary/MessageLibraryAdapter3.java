/*
 * Binds a list of location rows and header rows for a RecyclerView. Rows holding a TextAttachment
 * get a DateHeaderViewHolder that shows its text. Every other row is cast to Attachment and drawn
 * by MediaViewHolder with a map thumbnail, the location's title and address with the search
 * keyword highlighted, a time and an overlay. The thumbnail comes from a cached file when one
 * exists; otherwise a map image is fetched, saved to that cache path and reloaded from the file.
 * Taps on a row and on its two action icons go to the OnItemActionListener along with the holder's
 * adapter position.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import com.allara.teamwork.R;

import unnamed.AccountInfo;
import unnamed.Attachment;
import unnamed.FilePaths;
import unnamed.ImageConstants;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader2;
import unnamed.ListItem;
import unnamed.LocationMetaData;
import unnamed.MapUrlBuilder;
import unnamed.Message;
import unnamed.SecureFileCrypto;
import unnamed.ServiceLocator;
import unnamed.TextAttachment;
import unnamed.UriUtils;
import unnamed.ViewUtils;

public class MessageLibraryAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private Context context;
    private LayoutInflater inflater;
    private AccountInfo teamInfo;
    private ArrayList<ListItem> items;
    private String searchKeyword;
    private OnItemActionListener listener;

    /**
     * The listener is handed to each MediaViewHolder when it is created, so a listener set after
     * holders exist reaches only holders created later.
     */
    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public MessageLibraryAdapter3(Context context, AccountInfo teamInfo, ArrayList<ListItem> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.teamInfo = teamInfo;
        // The list is kept by reference, so callers that change it must notify the adapter
        // themselves.
        this.items = items;
        // An empty keyword means bind adds no highlight spans.
        this.searchKeyword = "";
    }

    public AccountInfo getTeamInfo() {
        return teamInfo;
    }

    /**
     * Returns the live backing list; edits made through it show up once the adapter is notified.
     */
    public ArrayList<ListItem> getItems() {
        return items;
    }

    /**
     * Replaces the backing list without any notify call, so the caller must report the change.
     */
    public void setItems(ArrayList<ListItem> items) {
        this.items = items;
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_TYPE_HEADER) {
            View header = inflater.inflate(R.layout.album_library_list_2_header_section, parent, false);
            vh = new DateHeaderViewHolder(context, header);
        } else {
            View itemView = inflater.inflate(R.layout.album_library_list_2_item_layout, parent, false);
            vh = new MediaViewHolder(itemView, listener);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any item that is not a TextAttachment must be an Attachment whose message carries
        // LocationMetaData, or the casts here and in bind throw ClassCastException.
        ListItem item = items.get(position);
        if (item instanceof TextAttachment) {
            TextAttachment header = (TextAttachment) item;
            ((DateHeaderViewHolder) holder).bind(header);
        } else {
            Attachment attachment = (Attachment) item;
            ((MediaViewHolder) holder).bind(this, attachment);

        }
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = items.get(position);
        // Uses the same instanceof test as onBindViewHolder, so each holder type is always given
        // the matching item type.
        return item instanceof TextAttachment ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ListItem getItem(int position) {
        return items.get(position);
    }

    public int getItemPosition(ListItem item) {
        // indexOf compares with equals and returns -1 when the item is not in the list.
        return items.indexOf(item);
    }

    public static class DateHeaderViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private TextView dateText;

        public DateHeaderViewHolder(Context context, View itemView) {
            super(itemView);
            this.context = context;
            this.dateText = (TextView) itemView.findViewById(R.id.message_date);
        }

        public void bind(TextAttachment textAttachment) {
            dateText.setText(textAttachment.getContent());
        }
    }

    public interface OnItemActionListener {
        void onItemClick(View v, int position);

        void onItemLongClick(View v, int position);

        void onLeftActionClick(View v, int position);

        void onRightActionClick(View v, int position);
    }

    /**
     * Non-static so that its image callback can read the adapter's teamInfo when it builds the
     * cache path.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private OnItemActionListener listener;

        private ImageView thumbnailView;
        private ImageView leftActionView;
        private ImageView rightActionView;
        private TextView titleText;
        private TextView subtitleText;
        private TextView timeText;
        private FrameLayout selectedOverlay;

        private int thumbnailWidth;
        private int thumbnailHeight;

        private ImageLoadCallback imageLoadCallback;
        /**
         * The message whose map is being fetched over the network, or null when the thumbnail came
         * from the cache. onImageLoaded saves a bitmap only for this exact instance.
         */
        private Message pendingMapMessage;

        public MediaViewHolder(View itemView, OnItemActionListener listener) {
            super(itemView);

            // One callback per holder is reused across binds. A finished load still applies only
            // if the tagged message and pendingMapMessage are the same object.
            imageLoadCallback = new ImageLoadCallback() {
                @Override
                public void onLoadStarted(Drawable placeHolderDrawable) {

                }

                @Override
                public void onImageLoaded(Bitmap bitmap, ImageLoader2.LoadSource source) {
                    // The message is read from the item view's tag when the load finishes. bind
                    // sets the tag on every bind, so the cache path belongs to whichever message
                    // the holder shows at that moment, and is used only while that message still
                    // awaits a map fetch.
                    final View v = itemView;
                    if (v.getTag() != null && v.getTag() instanceof Message && v.getTag() == pendingMapMessage) {
                        final Message message = (Message) v.getTag();

                        // Cache the downloaded map image, then show it from the local file
                        final String path = FilePaths.getMapImagePath(context, teamInfo.getTbId(), message);
                        // If saving fails, the fetched bitmap is not shown. On success the view is
                        // loaded from the saved file with the same resize and crop as the cached
                        // branch in bind.
                        if (SecureFileCrypto.saveBitmap(bitmap, path, ImageConstants.IMAGE_COMPRESS_FORMAT, 100, true)) {
                            Uri uri = UriUtils.getUri(path);
                            ServiceLocator.getImageLoader(context)
                                    .load(uri)
                                    .resize(thumbnailWidth, thumbnailHeight)
                                    .centerCrop()
                                    .into(thumbnailView);
                        }
                    }
                }

                @Override
                public void onLoadFailed(Drawable drawable) {

                }
            };

            this.context = itemView.getContext();
            this.listener = listener;

            // The margin is taken off both sides. For example, if the two conversions give 720 and
            // 20 pixels, the width is 680.
            float displayWidth = ViewUtils.dpToPx(context, context.getResources().getConfiguration().screenWidthDp);
            float screenPadding = ViewUtils.dpToPx(context, 10.0F);
            this.thumbnailWidth = (int) (displayWidth - screenPadding * 2.0F);
            // A 16:9 height with integer division, for example 680 * 9 / 16 = 382. The same size
            // is used for the map request and for both image loads.
            this.thumbnailHeight = thumbnailWidth * 9 / 16;

            thumbnailView = (ImageView) itemView.findViewById(R.id.image_view);
            leftActionView = (ImageView) itemView.findViewById(R.id.left_action_icon);
            rightActionView = (ImageView) itemView.findViewById(R.id.right_action_icon);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            subtitleText = (TextView) itemView.findViewById(R.id.subtitle_text);
            timeText = (TextView) itemView.findViewById(R.id.message_time);
            selectedOverlay = (FrameLayout) itemView.findViewById(R.id.selected_overlay);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MediaViewHolder.this.listener != null) {
                        // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the
                        // row is being removed or laid out, so the listener must handle -1.
                        MediaViewHolder.this.listener.onItemClick(v, getAdapterPosition());
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (MediaViewHolder.this.listener != null) {
                        MediaViewHolder.this.listener.onItemLongClick(v, getAdapterPosition());
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });

            leftActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MediaViewHolder.this.listener != null) {
                        MediaViewHolder.this.listener.onLeftActionClick(v, getAdapterPosition());
                    }
                }
            });

            rightActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MediaViewHolder.this.listener != null) {
                        MediaViewHolder.this.listener.onRightActionClick(v, getAdapterPosition());
                    }
                }
            });
        }

        public void bind(MessageLibraryAdapter3 adapter, Attachment attachment) {
            Message message = attachment.getMessage();
            // Every bound attachment's message must carry LocationMetaData, or this cast throws.
            LocationMetaData meta = (LocationMetaData) message.getMeta();

            boolean showTitle = !TextUtils.isEmpty(meta.getTitle());
            boolean showSubtitle = !TextUtils.isEmpty(meta.getAddress());

            // The tag is set before any image request starts, so onImageLoaded can match a
            // finished load to this message.
            itemView.setTag(message);

            // Fixing the view's size keeps it equal to the resize dimensions used for every
            // thumbnail load.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(thumbnailWidth, thumbnailHeight);
            thumbnailView.setLayoutParams(params);

            final String path = FilePaths.getMapImagePath(context, adapter.getTeamInfo().getTbId(), message);
            File file = new File(path);
            if (file.exists()) {
                // Clearing the pending message makes any network load still running for this
                // holder's previous message ignored when it finishes.
                pendingMapMessage = null;
                Uri uri = UriUtils.getUri(path);
                ServiceLocator.getImageLoader(context)
                        .load(uri)
                        .resize(thumbnailWidth, thumbnailHeight)
                        .centerCrop()
                        .into(thumbnailView);
            } else {
                pendingMapMessage = message;
                // The map is requested at the thumbnail's pixel size and delivered to
                // imageLoadCallback rather than into the view, so it can be written to the cache
                // first.
                String url = MapUrlBuilder.buildStaticMapUrl(meta.getLocation().latitude, meta.getLocation().longitude, thumbnailWidth, thumbnailHeight, 17);
                ServiceLocator.getImageLoader(context)
                        .load(url)
                        .into(imageLoadCallback);
            }

            if (showTitle) {
                titleText.setVisibility(View.VISIBLE);

                SpannableStringBuilder text = new SpannableStringBuilder(meta.getTitle());
                // Highlighting is applied only for a non-empty keyword; the returned builder
                // replaces the plain text.
                if (!TextUtils.isEmpty(adapter.getSearchKeyword())) {
                    int highlightColor = ContextCompat.getColor(context, R.color.RedColor);
                    text = ViewUtils.highlightForegroundColor(adapter.getSearchKeyword(), text, highlightColor);
                }
                titleText.setText(text);
            } else {
                // Holders are recycled, so both branches must set visibility or a hidden title
                // could reappear with stale text.
                titleText.setVisibility(View.GONE);
            }

            if (showSubtitle) {
                subtitleText.setVisibility(View.VISIBLE);

                SpannableStringBuilder text = new SpannableStringBuilder(meta.getAddress());
                if (!TextUtils.isEmpty(adapter.getSearchKeyword())) {
                    int highlightColor = ContextCompat.getColor(context, R.color.RedColor);
                    text = ViewUtils.highlightForegroundColor(adapter.getSearchKeyword(), text, highlightColor);
                }
                subtitleText.setText(text);
            } else {
                subtitleText.setVisibility(View.GONE);
            }

            Date timestamp = message.getTimestamp();
            // A new formatter is built on each bind and uses the default locale and time zone,
            // giving a short month name, the day and a 24-hour time.
            String dateStr = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault()).format(timestamp);
            timeText.setText(dateStr);

            // The overlay is visible exactly when isRead returns true; both branches are set
            // because holders are recycled.
            if (attachment.isRead()) {
                selectedOverlay.setVisibility(View.VISIBLE);
            } else {
                selectedOverlay.setVisibility(View.GONE);
            }
        }
    }
}
