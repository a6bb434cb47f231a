/*
 * Binds a flat list of ListItem rows to a RecyclerView as two kinds of row: TextAttachment entries
 * become date header rows that show their content, and FileAttachment entries become file rows.
 * getItemViewType picks the row kind from each item's class, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder casts the item and holder back to the same pair before
 * binding. File rows read the adapter's current query back through the adapter passed to bind, so
 * a changed query shows on the next bind. The click listener is handed to each file holder when
 * that holder is created.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.ProgressButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.AccountInfo;
import unnamed.AlbumMeta;
import unnamed.ContactManager;
import unnamed.FileAttachment;
import unnamed.FileIconMap;
import unnamed.FileUtils;
import unnamed.GroupManager;
import unnamed.ListItem;
import unnamed.Message;
import unnamed.TextAttachment;
import unnamed.ViewUtils;

public class MessageLibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * TYPE_HEADER and TYPE_ITEM are the values getItemViewType returns and onCreateViewHolder
     * switches on; TYPE_HEADER is 0, the same value the base adapter returns by default.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    private Context context;
    private LayoutInflater inflater;
    /**
     * client, loader and selector are only stored and handed back through their getters; no method
     * here reads them itself.
     */
    private AccountInfo client;
    /**
     * The backing list is read by position in every count, type and bind call; the caller's list
     * reference is kept, not a copy, so changes made through either reference are seen by both.
     */
    private ArrayList<ListItem> items;
    private ContactManager loader;
    private GroupManager selector;
    /**
     * Starts as an empty string in the constructor, which TextUtils.isEmpty treats as no search,
     * so names are not highlighted until setQuery gives text.
     */
    private String query;
    /**
     * May be null; both click handlers check for null before calling it.
     */
    private OnItemClickListener listener;

    /**
     * Each ItemViewHolder receives the listener in its constructor, so this call only reaches
     * holders created afterwards; holders already made keep the listener they were given.
     */
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public MessageLibraryAdapter(Context context, AccountInfo client, ArrayList<ListItem> items,
                                 ContactManager loader, GroupManager selector) {
        this.context = context;
        // The inflater is fetched once here and reused for every row in onCreateViewHolder.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.client = client;
        this.items = items;
        this.loader = loader;
        this.selector = selector;
        this.query = "";
    }

    public AccountInfo getClient() {
        return client;
    }

    public ArrayList<ListItem> getItems() {
        return items;
    }

    /**
     * Replaces the list without notifying RecyclerView; the caller must call a notify method
     * afterwards, or the view keeps showing rows from the old list.
     */
    public void setItems(ArrayList<ListItem> items) {
        this.items = items;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Takes effect only on rows bound afterwards; rows already on screen keep their old
     * highlighting until they are rebound.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    public ContactManager getLoader() {
        return loader;
    }

    public GroupManager getSelector() {
        return selector;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the two constants.
        RecyclerView.ViewHolder holder = null;
        View view = null;
        switch (viewType) {
            case TYPE_HEADER:
                view = inflater.inflate(R.layout.layout_init_item_separator, parent, false);
                holder = new DateHeaderViewHolder(view);
                break;
            case TYPE_ITEM:
                view = inflater.inflate(R.layout.layout_init_item_file, parent, false);
                holder = new ItemViewHolder(view, listener);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Item and holder are cast by the same class test used in getItemViewType, so a
        // TextAttachment reaches a DateHeaderViewHolder and a FileAttachment an ItemViewHolder;
        // items of any other class are left unbound.
        ListItem attachment = items.get(position);

        if (attachment instanceof TextAttachment) {
            DateHeaderViewHolder viewHolder = (DateHeaderViewHolder) holder;
            viewHolder.bind((TextAttachment) attachment);
        } else if (attachment instanceof FileAttachment) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            viewHolder.bind(this, (FileAttachment) attachment);
        }
    }

    @Override
    public int getItemViewType(int position) {
        ListItem attachment = items.get(position);
        // Any other ListItem subclass falls back to the base adapter's value, 0, which matches
        // TYPE_HEADER.
        return attachment instanceof TextAttachment? TYPE_HEADER: attachment instanceof FileAttachment? TYPE_ITEM: super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ListItem getItem(int position) {
        return items.get(position);
    }

    public int indexOf(ListItem item) {
        return items.indexOf(item);
    }

    /**
     * Header row that only shows the TextAttachment's content text.
     */
    public static class DateHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public DateHeaderViewHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.date_header_view);
        }

        public void bind(TextAttachment attachment) {
            textView.setText(attachment.getContent());
        }
    }

    /**
     * Views are looked up once in the constructor and refreshed on each bind; recycled holders
     * keep the values from their previous item, so bind has to set every view it uses for each
     * state.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private OnItemClickListener listener;
        private ImageView thumbnail;
        private TextView titleView;
        private TextView dateView;
        private ProgressButton progressButton;
        private ImageView iconView;
        private FrameLayout container;

        public ItemViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            context = itemView.getContext();
            this.listener = listener;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION, -1, while the row is
                    // being removed or not yet laid out; the listener receives that value
                    // unchanged.
                    if (ItemViewHolder.this.listener != null)
                        ItemViewHolder.this.listener.onItemClick(getAdapterPosition());
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (ItemViewHolder.this.listener != null)
                        ItemViewHolder.this.listener.onItemLongClick(getAdapterPosition());
                    // Returning true consumes the long press, so a plain click is not also
                    // delivered for it.
                    return true;
                }
            });

            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            titleView = (TextView) itemView.findViewById(R.id.file_name_view);
            dateView = (TextView) itemView.findViewById(R.id.file_description_view);
            progressButton = (ProgressButton) itemView.findViewById(R.id.progress_button);
            iconView = (ImageView) itemView.findViewById(R.id.icon_view);
            container = (FrameLayout) itemView.findViewById(R.id.item_container);

            // The icon's tinted circle background, padding and down-arrow image are set once here;
            // bind only changes the icon's visibility.
            ViewUtils.setBackgroundCompat(iconView, ViewUtils.getTintedDrawable(context, R.drawable.circle, R.color.colorPrimary));
            int padding = (int) ViewUtils.dpToPx(context, 6.0F);
            iconView.setPadding(padding, padding, padding, padding);
            iconView.setImageResource(R.drawable.ic_arrow_down_bold);
        }

        public void bind(MessageLibraryAdapter adapter, FileAttachment attachment) {
            Message message = attachment.getMessage();
            // The message meta is cast to AlbumMeta, and only the first of its items is shown in
            // the row.
            AlbumMeta meta = (AlbumMeta) message.getMeta();
            ArrayList<AlbumMeta.AttachmentItem> items = meta.getItems();
            // With a null or empty item list the title, date, thumbnail and progress views keep
            // whatever the holder showed before; only the container visibility below is updated.
            if (items != null && items.size() > 0) {
                AlbumMeta.AttachmentItem item = items.get(0);
                thumbnail.setImageResource(FileIconMap.getIconForMimeType(item.getMimeType()));

                SpannableStringBuilder nameChars = new SpannableStringBuilder(item.getFileName());
                // Highlighting runs only when the adapter's query is non-empty, and uses the
                // accent color.
                if (!TextUtils.isEmpty(adapter.getQuery())) {
                    nameChars = ViewUtils.highlightForegroundColor(adapter.getQuery(), nameChars,
                            ContextCompat.getColor(context, R.color.color_primary_accent));
                }
                titleView.setText(nameChars);

                String fileSize = FileUtils.formatByteSize(item.getFileSize());
                // A new SimpleDateFormat is built on each bind from the date_format_misc pattern
                // in the default locale.
                String fileDateStr = new SimpleDateFormat(context.getString(R.string.date_format_misc),
                        Locale.getDefault()).format(message.getTimestamp());
                // Shows the formatted size and the message time joined by a spaced dash.
                dateView.setText(fileSize.concat(" - ").concat(fileDateStr));

                // Each state sets both the progress button and the icon, because a recycled holder
                // may still show another item's state.
                switch (attachment.getState()) {
                    // Normal stops any spin, resets progress, hides the button and shows the
                    // download icon.
                    case Normal: {
                        if (progressButton.isSpinning()) {
                            progressButton.stopSpinning();
                        }


                        progressButton.setProgress(0);
                        progressButton.setVisibility(View.GONE);
                        iconView.setVisibility(View.VISIBLE);
                    }

                    break;
                    case Downloading: {
                        progressButton.setVisibility(View.VISIBLE);
                        int p = (int) (100.0F * ((float) attachment.getSize() / attachment.getProgress()));
                        progressButton.setProgress(p);

                        // startSpinning is called only when the button is not already spinning, so
                        // rebinding during a download leaves an existing spin alone.
                        if (!progressButton.isSpinning()) {
                            progressButton.startSpinning();
                        }


                        iconView.setVisibility(View.GONE);
                    }

                    break;
                    // Completed hides both the progress button and the icon.
                    case Completed: {
                        if (progressButton.isSpinning()) {
                            progressButton.stopSpinning();
                        }


                        progressButton.setProgress(0);
                        progressButton.setVisibility(View.GONE);
                        iconView.setVisibility(View.GONE);
                    }

                    break;
                }
            }

            // The container is shown for read attachments and hidden otherwise, whether or not the
            // item list was empty.
            if (attachment.isRead()) {
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Positions passed here come from getAdapterPosition and index the adapter's current list
     * through getItem.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
        void onItemLongClick(int position);
    }
}
