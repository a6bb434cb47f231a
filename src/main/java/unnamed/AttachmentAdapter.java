/*
 * Shows a list of attachment entries in a RecyclerView, one row per AttachmentItem taken from a
 * list the caller owns. The adapter inflates each row and creates a holder. The holder looks up
 * its views once and styles the status icon. Binding then fills in the file icon, the name, an
 * optional size and either the status icon or the completed label. Row clicks go from the holder
 * straight to the listener the adapter held when that holder was created.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import com.allara.teamwork.R;

public class AttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Caches a row's views and keeps the click listener it was given at creation. The same holder
     * is reused across positions, so bind must set every view whose content varies between items.
     */
    public static class AttachmentViewHolder extends RecyclerView.ViewHolder {
        private OnItemClickListener listener;

        /**
         * The color argument is a color resource id, as passed below, not a resolved color value.
         */
        private Drawable createPlaceholder(Context context, int color) {
            Drawable drawable = ViewUtils.getTintedDrawable(context, R.drawable.file_icon_background, color);
            return drawable;
        }

        private ImageView iconView;
        private TextView nameView;
        private TextView sizeView;
        private ImageView statusIcon;
        private TextView completedView;

        public AttachmentViewHolder(OnItemClickListener listener, View itemView) {
            super(itemView);
            this.listener = listener;

            Context context = itemView.getContext();

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AttachmentViewHolder.this.listener != null) {
                        // Reports the position at click time rather than at bind time, so the
                        // index matches the adapter's current list.
                        AttachmentViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            iconView = (ImageView) itemView.findViewById(R.id.iconView);
            nameView = (TextView) itemView.findViewById(R.id.fileName);
            sizeView = (TextView) itemView.findViewById(R.id.fileSize);

            statusIcon = (ImageView) itemView.findViewById(R.id.statusIcon);
            // The status icon is styled once per holder rather than on each bind, since its look
            // never depends on the item.
            ViewUtils.setBackgroundCompat(statusIcon, createPlaceholder(context, R.color.secondary_text_color_light));
            int iconPadding = (int) ViewUtils.dpToPx(context, 6);
            statusIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            statusIcon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.ic_file_download_white_24dp, R.color.secondary_text_color_light));

            completedView = (TextView) itemView.findViewById(R.id.completed);
        }

        public void bind(AttachmentAdapter adapter, AttachmentItem item) {
            Context context = adapter.getContext();
            BlastMetaData.MessageAttachment bundle = item.getAttachment();

            iconView.setImageResource(FileIconMap.getIconForMimeType(bundle.getMimeType()));

            String fileName = bundle.getName();
            nameView.setText(fileName);

            // Form and article attachments get no size line. Every other type shows the localized
            // size label, a colon and the formatted byte count.
            if (bundle.getMimeType().equals("application/tw-form")
                    || bundle.getMimeType().equals("application/tw-article")) {
                sizeView.setVisibility(View.GONE);
            } else {
                String sizeLabel = context.getString(R.string.size);
                String sizeString = sizeLabel + ": " + FileUtils.formatByteSize(bundle.getSize());
                sizeView.setText(sizeString);
                sizeView.setVisibility(View.VISIBLE);
            }

            // Only the Completed state swaps the download icon for the completed label. Every
            // other state, including Queued and Downloading, shows the icon.
            if (item.getState() == AttachmentItem.DownloadState.Completed) {
                statusIcon.setVisibility(View.GONE);
                completedView.setVisibility(View.VISIBLE);
            } else {
                statusIcon.setVisibility(View.VISIBLE);
                completedView.setVisibility(View.GONE);
            }
        }
    }

    private LayoutInflater inflater;
    private ArrayList<AttachmentItem> items;
    private Context context;
    private OnItemClickListener listener;

    public Context getContext() {
        return context;
    }

    /**
     * Keeps the caller's list itself, so later changes to it appear here once the RecyclerView is
     * notified.
     */
    public AttachmentAdapter(Context context, ArrayList<AttachmentItem> items) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    /**
     * Only holders created after this call receive the listener, because onCreateViewHolder passes
     * the current value into each new holder. Set it before attaching the adapter.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = inflater.inflate(R.layout.file_item, parent, false);
        return new AttachmentViewHolder(listener, itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AttachmentItem item = items.get(position);
        AttachmentViewHolder viewHolder = (AttachmentViewHolder) holder;
        viewHolder.bind(this, item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public AttachmentItem getItem(int position) {
        return items.get(position);
    }
}
