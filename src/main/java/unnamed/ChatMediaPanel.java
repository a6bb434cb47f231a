/*
 * Runs a horizontal strip of image thumbnails for a chat screen, filled in the background from the
 * media bucket whose name matches a label string. Tapping a thumbnail opens an image preview. A
 * long press starts a drag and shows a drop zone; dropping on the zone sends that image through
 * the chat's attachment sender, with extras from the reply panel. The send button opens an album
 * picker with a hint that names the current contact or group. The constructor needs the host's
 * chat fragment to have a context, and the strip stays empty until loadThumbnails is called.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.multimedia.Album;
import com.allara.teamwork.ui.multimedia.MediaBucketLoader;
import com.allara.teamwork.ui.multimedia.MultimediaItem;
import com.allara.teamwork.R;

public class ChatMediaPanel {
    /**
     * Resolved through the host on every call rather than cached.
     */
    public ChatFragment getChat() {
        return host.getChatFragment();
    }

    public Context getContext2() {
        return this.host.getChatFragment().getContext();
    }

    /**
     * RecyclerView adapter over a list of media items. A shared checkable flag is passed to every
     * holder when it is bound.
     */
    public static class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<MultimediaItem> items;
        private Context context;
        private LayoutInflater inflater;

        /**
         * bind passes this flag to setEnabled on each thumbnail; setControlsEnabled keeps it in
         * step with the panel's enabled state.
         */
        private boolean checkable = true;

        /**
         * Must be set before holders are created, because onCreateViewHolder copies the listener
         * into each holder; a later change doesn't reach holders that already exist.
         */
        public void setItemListener(OnThumbnailActionListener itemListener) {
            this.clickListener = itemListener;
        }

        private OnThumbnailActionListener clickListener;

        /**
         * Stores the given list by reference and gets the inflater from the context's system
         * service.
         */
        public ThumbnailAdapter(Context context, ArrayList<MultimediaItem> objects) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = objects;
        }

        /**
         * The cast holds because onCreateViewHolder only ever creates ThumbnailHolder instances.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MultimediaItem item = items.get(position);
            ((ThumbnailHolder) holder).bind(item, checkable);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = inflater.inflate(R.layout.item_media_thumbnail, parent, false);
            return new ThumbnailHolder(view, clickListener);

        }

        public ArrayList<MultimediaItem> getItems() {
            return items;
        }

        /**
         * Only swaps the reference; the caller must notify the adapter, as showThumbnails does.
         */
        public void setItems(ArrayList<MultimediaItem> items) {
            this.items = items;
        }

        public boolean isCheckable() {
            return checkable;
        }

        public void setCheckable(boolean checkable) {
            this.checkable = checkable;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public MultimediaItem getItem(int position) {
            return items.get(position);
        }

        /**
         * Non-static so that bind can reach the outer adapter's context.
         */
        public class ThumbnailHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public OnThumbnailActionListener clickListener;

            public ThumbnailHolder(View itemView, OnThumbnailActionListener clickListener) {
                super(itemView);

                this.clickListener = clickListener;

                this.thumbnail = (ImageView) itemView.findViewById(R.id.thumb);

                this.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, and the click is skipped when it is
                        // NO_POSITION, for example while the item is being removed or the layout
                        // is updating.
                        if (ThumbnailHolder.this.clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                            ThumbnailHolder.this.clickListener.onItemClick(v, getAdapterPosition());
                        }
                    }
                });

                this.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        if (ThumbnailHolder.this.clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                            ThumbnailHolder.this.clickListener.onItemLongClick(v, getAdapterPosition());
                        }
                        // Consumes the long press even with no listener, so a normal click doesn't
                        // also fire.
                        return true;
                    }
                });
            }

            /**
             * Loads the image as a square of the dimension resource's pixel size, rotated by the
             * item's rotation and center-cropped; no load starts when the URI is null or empty.
             */
            public void bind(MultimediaItem item, boolean selectable) {

                int size = context.getResources().getDimensionPixelSize(R.dimen.timeattack_img_thumbnail);
                String uri = item.getOriginalUri();
                if (!TextUtils.isEmpty(uri)) {
                    final Uri imageUri = Uri.parse(uri);
                    ServiceLocator.getImageLoader(context)
                            .load(imageUri).resize(size, size)
                            .rotate((float) item.getRotation())
                            .centerCrop().noFade()
                            .into(thumbnail);
                }

                thumbnail.setEnabled(selectable);
            }
        }

        public interface OnThumbnailActionListener {
            public void onItemClick(View view, int position);

            public void onItemLongClick(View view, int position);
        }
    }


    /**
     * Show and hide assume the constructor has already found progressView.
     */
    public void showProgress() {

        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {

        progressView.setVisibility(View.GONE);
    }

    private View progressView;
    private RecyclerView thumbnailList;
    private LinearLayoutManager layoutManager;
    private View emptyHint;
    private ImageView sendButton;
    private ThumbnailAdapter adapter;
    private FrameLayout dropZone;
    private TextView dropHint;
    private ChatHost host;


    /**
     * getContext2 is called here, so the host's chat fragment must already have a context. The
     * adapter starts with an empty list, which makes the strip show nothing until loadThumbnails
     * delivers items.
     */
    public ChatMediaPanel(View view, ChatHost host) {

        this.host = host;
        progressView = view.findViewById(R.id.processIndicatorContainer);
        thumbnailList = (RecyclerView) view.findViewById(R.id.imageList);
        emptyHint = view.findViewById(R.id.emptyHintContainer);
        sendButton = (ImageView) view.findViewById(R.id.send);
        dropZone = (FrameLayout) view.findViewById(R.id.dropZone);
        dropHint = (TextView) view.findViewById(R.id.dropPrompt);
        adapter = new ThumbnailAdapter(getContext2(), new ArrayList<MultimediaItem>());
        // Set before setAdapter, so every holder the adapter creates gets this listener.
        adapter.setItemListener(new ThumbnailAdapter.OnThumbnailActionListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Builds a one-item list; setting the media id to the position changes the item
                // object that the adapter holds.
                ArrayList<MultimediaItem> items = new ArrayList<>();
                MultimediaItem temp = adapter.getItem(position);
                temp.setMediaId(position);
                items.add(temp);
                UrlOpener.openImagePreview(getChat(), items, 1, null, 3);
            }

            @Override
            public void onItemLongClick(View view, int position) {

                // Final so the drop handler below sends this same item.
                final ArrayList<MultimediaItem> items = new ArrayList<>();
                MultimediaItem temp = adapter.getItem(position);
                temp.setMediaId(position);
                items.add(temp);

                ClipData.Item item = new ClipData.Item("Thumbnail");
                String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                ClipData dragData = new ClipData("Thumbnail", clipDescription, item);
                View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
                // The pressed view is passed as the drag's local state, with no drag flags.
                view.startDrag(dragData, myShadow, view, 0);
                dropZone.setVisibility(View.VISIBLE);
                final View dragView = view;

                // Dims the dragged thumbnail; the ACTION_DRAG_ENDED case restores full opacity.
                ViewCompat.setAlpha(view, 0.2f);

                // Replaced on each long press, so a drop always sends the item that was pressed
                // most recently.
                dropZone.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View v, DragEvent event) {

                        // Handles each of the expected events
                        switch (event.getAction()) {

                            // Resets the highlight, the hint and the thumbnail's opacity when the
                            // drag ends, whether or not it was dropped here.
                            case DragEvent.ACTION_DRAG_ENDED:
                                dropZone.setBackgroundColor(0x00000000);
                                dropHint.setVisibility(View.GONE);
                                ViewCompat.setAlpha(dragView, 1.0f);
                                break;
                            case DragEvent.ACTION_DRAG_ENTERED:
                                // Translucent black (alpha 0x80) marks the zone while the drag
                                // hovers over it.
                                dropZone.setBackgroundColor(Color.parseColor("#80000000"));
                                dropHint.setVisibility(View.VISIBLE);
                                break;
                            case DragEvent.ACTION_DRAG_EXITED:
                                dropZone.setBackgroundColor(0x00000000);
                                dropHint.setVisibility(View.GONE);
                                break;
                            case DragEvent.ACTION_DROP:
                                // Extras are built at drop time, so they reflect the reply panel's
                                // state at that moment.
                                JSONObject toSend = host.getReplyPanel().buildExtras();
                                getChat().getAttachmentSender().sendMultimediaList(items, toSend);
                                break;

                        }

                        // Returning true, including for ACTION_DRAG_STARTED, tells the framework
                        // the zone accepts this drag; returning false at the start would stop the
                        // later events from arriving.
                        return true;
                    }
                });

            }
        });

        // Horizontal and not reversed, so the first item sits at the start of the strip.
        layoutManager = new LinearLayoutManager(getContext2(), OrientationHelper.HORIZONTAL, false);
        thumbnailList.setHasFixedSize(true);
        thumbnailList.setLayoutManager(layoutManager);
        thumbnailList.addItemDecoration(new DividerDecoration(getContext2(), 0));
        thumbnailList.setAdapter(adapter);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any chat entity that isn't a Contact is cast to Group to get its name.
                ChatEntity chatEntity = getChat().getChatContact();
                String entityName = null;

                if (chatEntity instanceof Contact) {
                    entityName = ((Contact) chatEntity).getDisplayName();

                } else {
                    entityName = ((Group) chatEntity).getName();
                }

                // The hint is the localized prefix, a space, then the entity name.
                String hint = getContext2().getString(R.string.send_album_to) + " " + entityName;
                UrlOpener.openAlbumPicker(getChat(), hint, 3);
            }
        });
    }

    /**
     * Dims or restores the send button and the list and toggles the button's enabled state. It
     * then stores the flag in the adapter and rebinds every item, so each thumbnail's setEnabled
     * is brought up to date.
     */
    public void setControlsEnabled(boolean value) {

        if (value) {
            ViewCompat.setAlpha(sendButton, 1.0f);
            ViewCompat.setAlpha(thumbnailList, 1.0f);
            sendButton.setEnabled(true);
        } else {
            ViewCompat.setAlpha(sendButton, 0.5f);
            ViewCompat.setAlpha(thumbnailList, 0.5f);
            sendButton.setEnabled(false);
        }

        adapter.setCheckable(value);
        // Covers the full item count; with zero items it notifies nothing.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    /**
     * Scans the image buckets off the main thread and shows the result on the main thread in
     * onPostExecute. Any exception is printed and leaves the result null.
     */
    public void loadThumbnails() {

        AsyncTask<Void, Void, ArrayList<MultimediaItem>> task = new AsyncTask<Void, Void, ArrayList<MultimediaItem>>() {
            @Override
            protected ArrayList<MultimediaItem> doInBackground(Void... voids) {

                ArrayList<MultimediaItem> items = null;

                try {
                    // The second argument is passed as null, as written.
                    List<Album> al = MediaBucketLoader.loadImageBuckets(getContext2().getApplicationContext(), null);
                    if (al != null && al.size() > 0) {
                        for (Album a : al) {

                            // Compared ignoring case against the localized label. If several
                            // albums match, the last one wins; if none match, items stays null.
                            if (a.name.equalsIgnoreCase(getContext2().getString(R.string.common_group_label))) {
                                items = a.items;
                            }

                        }
                    }
                }
                catch (Exception ex) {

                    ex.printStackTrace();
                }

                return items;
            }

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected void onPostExecute(ArrayList<MultimediaItem> items) {

                showThumbnails(items);

            }

            // A null or empty result keeps the previous items and shows the empty hint. For
            // example, when no album matches, items is null, so the hint becomes visible while the
            // old list stays in the adapter.
            protected void showThumbnails(ArrayList<MultimediaItem> items) {

                if (items != null && items.size() > 0) {
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                    emptyHint.setVisibility(View.GONE);
                }
                else {
                    emptyHint.setVisibility(View.VISIBLE);
                }
            }
        };

        task.execute();
    }
}
