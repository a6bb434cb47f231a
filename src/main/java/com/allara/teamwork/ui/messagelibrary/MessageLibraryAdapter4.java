/*
 * Displays a message library in a RecyclerView that mixes plain text entries with image and video
 * thumbnails, picking the holder type from each item's runtime class. Text items are shown as
 * text, and every other Attachment goes into a square grid cell sized from the screen width. A
 * thumbnail comes from a local file when one exists; otherwise it is downloaded, saved to that
 * file and then shown from it. A tag on the recycled view keeps a late download from landing on
 * the wrong cell. Clicks and long clicks on grid cells reach the ItemClickListener by adapter
 * position.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allara.teamwork.R;

import java.io.File;
import java.util.ArrayList;

import unnamed.AccountInfo;
import unnamed.AlbumMeta;
import unnamed.Attachment;
import unnamed.FilePaths;
import unnamed.ImageConstants;
import unnamed.ImageLoadCallback;
import unnamed.ImageLoader2;
import unnamed.ListItem;
import unnamed.Message;
import unnamed.SecureFileCrypto;
import unnamed.ServiceLocator;
import unnamed.TextAttachment;
import unnamed.UriUtils;
import unnamed.ViewUtils;

public class MessageLibraryAdapter4 extends RecyclerView.Adapter {
    private Context context;

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;

    private LayoutInflater inflater;
    /**
     * The list is held by reference, not copied. setItems swaps it without notifying the
     * RecyclerView, so the caller must make the notify call.
     */
    private ArrayList<ListItem> items;
    /**
     * Account whose tb id selects the local cache paths, both in bindItem and in the download
     * callback.
     */
    private AccountInfo account;

    /**
     * Only image holders receive this listener, and text rows have no click handling. The listener
     * is read when a holder is created, so holders made before setListener keep the old value.
     */
    private ItemClickListener listener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public interface ItemClickListener {
        public void onItemClick(int position);
        public void onItemLongClick(int position);
    }

    public MessageLibraryAdapter4(Context context, AccountInfo account, ArrayList<ListItem> items) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.account = account;
        this.items = items;
    }

    public AccountInfo getAccount() {
        return account;
    }

    public ArrayList<ListItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<ListItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        // viewType comes from getItemViewType, so the layout inflated here must match the holder
        // cast done in onBindViewHolder.
        switch (viewType) {
            case TYPE_TEXT: {
                View convertView = inflater.inflate(R.layout.fragment_message_library_list_item_4_text_small, parent, false);
                viewHolder = new TextViewHolder(convertView);

                break;
            }
            case TYPE_IMAGE: {
                View convertView = inflater.inflate(R.layout.fragment_message_library_grid_item, parent, false);
                viewHolder = new ImageViewHolder(convertView, listener);

                break;
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = items.get(position);

        // Tests the classes in the same order as getItemViewType, so each item gets the holder
        // class created for its type.
        if (item instanceof TextAttachment) {
            ((TextViewHolder)holder).bindText((TextAttachment)item);
        } else if (item instanceof Attachment) {
            ((ImageViewHolder)holder).bindItem(this, (Attachment)item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = -1;

        ListItem item = items.get(position);

        if (item instanceof TextAttachment) {
            viewType = TYPE_TEXT;
        } else if (item instanceof Attachment) {
            viewType = TYPE_IMAGE;
        } else {
            viewType = super.getItemViewType(position);
        }

        return viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ListItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Matches with equals through ArrayList.indexOf and returns -1 when the item is absent.
     */
    public int indexOfItem(ListItem item) {
        return items.indexOf(item);
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public TextViewHolder(View itemView) {
            super(itemView);

            textView = (TextView)itemView.findViewById(R.id.tvMessage);
        }

        public void bindText(TextAttachment item) {
            textView.setText(item.getContent());
        }
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        private Context context;

        private ImageView imageView;
        private ImageView iconView;
        private TextView countView;
        private FrameLayout container;

        private ItemClickListener listener;

        public ImageViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);

            context = itemView.getContext();
            this.listener = listener;

            // Screen width in pixels, converted from the configuration's dp width; it sets how
            // many fixed-size cells fit in one row.
            int width = (int) ViewUtils.dpToPx(context, context.getResources().getConfiguration().screenWidthDp);
            int cellSize = context.getResources().getDimensionPixelSize(R.dimen.message_library_cell_size);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.message_library_cell_padding);
            // Example: with width 1080, cellSize 300 and padding 10, 3 columns fit and 180 px are
            // left over.
            int columnCount = (int) Math.floor(width / cellSize);
            int freeSpace = width - (columnCount * cellSize);

            // Widen the cells when the gaps between columns would exceed the padding
            if (freeSpace / (columnCount + 1) > padding) {
                // Example continued: 180 / 4 = 45 is more than 10, so cellSize becomes (1080 - 4 *
                // 10) / 3 = 346. That leaves padding-wide gaps at both edges and between the
                // columns.
                cellSize = (width - ((columnCount + 1) * padding)) / columnCount;
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION while the adapter is
                    // updating, and the listener gets that value unchanged.
                    if (MessageLibraryAdapter4.ImageViewHolder.this.listener != null) {
                        MessageLibraryAdapter4.ImageViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (MessageLibraryAdapter4.ImageViewHolder.this.listener != null) {
                        MessageLibraryAdapter4.ImageViewHolder.this.listener.onItemLongClick(getAdapterPosition());
                    }

                    // Returning true consumes the long press, so a normal click does not also
                    // fire.
                    return true;
                }
            });

            imageView = (ImageView)itemView.findViewById(R.id.ivImage);
            iconView = (ImageView)itemView.findViewById(R.id.ivFileType);
            countView = (TextView)itemView.findViewById(R.id.tvCount);
            container = (FrameLayout)itemView.findViewById(R.id.message_library_item_container);

            // The image and its container are both forced to the computed square size, overriding
            // the sizes in the layout.
            imageView.getLayoutParams().width = cellSize;
            imageView.getLayoutParams().height = cellSize;
            container.getLayoutParams().width = cellSize;
            container.getLayoutParams().height = cellSize;
        }

        public void bindItem(MessageLibraryAdapter4 adapter, Attachment item) {
            // Casts the meta to AlbumMeta and reads its first item, so every image-type entry must
            // carry an album meta with at least one item.
            Message message = item.getMessage();
            AlbumMeta meta = (AlbumMeta)message.getMeta();
            AlbumMeta.AttachmentItem firstAttachment = meta.getItems().get(0);

            // The tag records which message this recycled view now shows. The download callback
            // compares it with the message its download was started for.
            itemView.setTag(message);

            String filePath;

            // The first item's MIME type picks the cache file. Images use the image path and show
            // a count badge only when the album holds more than one item. Anything else uses the
            // video preview path and shows the file type icon.
            if (firstAttachment.getMimeType().startsWith("image")) {
                filePath = FilePaths.getImagePath(context, adapter.getAccount().getTbId(), message, 0);
                if (meta.getItems().size() > 1) {
                    countView.setVisibility(View.VISIBLE);
                    countView.setText(Integer.toString(meta.getItems().size()));
                } else {
                    countView.setVisibility(View.GONE);
                }

                iconView.setVisibility(View.GONE);
            } else {
                filePath = FilePaths.getVideoPreviewPath(context, adapter.getAccount().getTbId(), message, 0);
                countView.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);
            }

            // Clears the picture left over from the view's previous use, so it is not shown while
            // the new load runs.
            imageView.setImageDrawable(null);

            // A local file takes priority over the network URL. When there is neither, the
            // placeholder drawable is shown.
            if (new File(filePath).exists()) {
                Uri uri = UriUtils.toUri(filePath);
                ServiceLocator.getImageLoader(context).load(uri).centerCrop().skipCache().fit().into(imageView);
            } else if (!TextUtils.isEmpty(firstAttachment.getUrl())) {
                // The callback captures the message bound right now and is kept in the holder's
                // field while the download runs.
                imageCallback = newImageCallback(message);
                ServiceLocator.getImageLoader(context).load(firstAttachment.getUrl()).into(imageCallback);
            } else {
                imageView.setImageResource(R.drawable.placeholder_v2);
            }

            // The container is visible only for read items.
            if (item.isRead()) {
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }
        }

        // Saves the downloaded bitmap to the local file and then shows it from there
        private ImageLoadCallback imageCallback;

        /**
         * Builds a download callback tied to one message; the started and failed events do
         * nothing.
         */
        private ImageLoadCallback newImageCallback(final Message requested) {
            return new ImageLoadCallback() {
            @Override
            public void onLoadStarted(Drawable placeHolderDrawable) {

            }

            @Override
            public void onLoadComplete(Bitmap bitmap, ImageLoader2.LoadedFrom from) {
                // Compares by reference with the current tag. If the holder was rebound to another
                // message before the download finished, the bitmap is dropped rather than written
                // to the wrong message's file.
                if (requested != null && itemView.getTag() == requested) {
                    Message message = (Message)itemView.getTag();

                    String filePath;
                    AlbumMeta meta = (AlbumMeta)message.getMeta();

                    // Repeats bindItem's choice of path, so the bitmap is saved where bindItem
                    // looks on the next bind. account here is the outer adapter's field.
                    if (meta.getItems().get(0).getMimeType().startsWith("image")) {
                        filePath = FilePaths.getImagePath(context, account.getTbId(), message, 0);
                    } else {
                        filePath = FilePaths.getVideoPreviewPath(context, account.getTbId(), message, 0);
                    }

                    // Saves at quality 100. The image is shown only if the save succeeds, and it
                    // is then loaded back from the saved file rather than from the bitmap in
                    // memory.
                    boolean success = SecureFileCrypto.saveBitmap(bitmap, filePath, ImageConstants.IMAGE_COMPRESS_FORMAT, 100, true);

                    if (success) {
                        Uri uri = UriUtils.toUri(filePath);
                        ServiceLocator.getImageLoader(context).load(uri).centerCrop().skipCache().fit().into(imageView);
                    }
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {

            }
            };
        }
    }
}
