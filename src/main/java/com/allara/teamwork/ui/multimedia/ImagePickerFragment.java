/*
 * Lets the user pick media from one album in a three-column grid and returns the choice to the
 * calling activity. onCreate reads the item type, album id, limit and extra bundle, and builds the
 * adapter over two shared lists: mediaItems, and selectedIds, which holds the picked positions in
 * order. On the first onStart a background task loads the album's images or videos and swaps the
 * result into the adapter. In image mode, taps toggle selection and the Done and Preview menu
 * actions return or preview the picked items. In video mode, a tap opens VideoEditorActivity
 * instead. Results from the preview and the editor come back through onActivityResult.
 */
package com.allara.teamwork.ui.multimedia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import unnamed.ConversationId;
import unnamed.SpacingDecoration;
import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;

public class ImagePickerFragment extends BaseFragment {

    /**
     * Keys for the arguments, saved state and intent extras. PICKER_ITEMS_KEY carries an ArrayList
     * of MultimediaItem both to the preview and back from it, and also in the result returned to
     * the caller.
     */
    public static final String ITEM_TYPE_KEY = "EXTRA_ITEM_TYPE";
    public static final String ALBUM_ID_KEY = "EXTRA_ALBUM_ID";
    public static final String MAX_MEDIA_COUNT_KEY = "EXTRA_MAX_MEDIA_COUNT";
    public static final String BUNDLE_KEY = "EXTRA_BUNDLE";
    public static final String PICKER_ITEMS_KEY = "EXTRA_IMAGE_PICKER_ITEMS";

    /**
     * Values for itemType. Image mode allows multi-select with a menu; video mode opens the editor
     * on a tap and inflates no menu.
     */
    public static final int ITEM_TYPE_IMAGE = 0;
    public static final int ITEM_TYPE_VIDEO = 1;

    /**
     * Request codes that let onActivityResult tell preview results from video-editor results.
     */
    private static final int REQUEST_PREVIEW = 1;
    private static final int REQUEST_VIDEO_EDIT = 2;

    private int albumId;

    private ConversationId albumHolder;

    private int itemType;

    private RecyclerView recyclerView;

    private LinearLayout emptyView;

    /**
     * The album's items. applyResult replaces this list wholesale when loading succeeds, so code
     * must read the field each time rather than keep an old reference.
     */
    private ArrayList<MultimediaItem> mediaItems;

    /**
     * Positions into mediaItems, in the order they were selected; the adapter holds the same list
     * to number its badges. The list is not written to the saved state, so a recreated fragment
     * starts with nothing selected.
     */
    private ArrayList<Integer> selectedIds;

    private MediaAdapter adapter;

    /**
     * Guards loadMedia so that returning from the preview or editor, which calls onStart again,
     * does not reload and wipe the selection.
     */
    private boolean firstLoad = true;

    /**
     * Selection limit. It defaults to 10 when absent from the arguments, and is 0 when neither
     * saved state nor arguments exist, in which case every selection attempt shows the limit
     * message.
     */
    private int maxMediaCount;

    private Bundle extraBundle;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The preview sends back the items that are still picked. On RESULT_OK, an empty list
        // finishes without setting a result, and a non-empty list is returned to the caller
        // together with the extra bundle.
        if (requestCode == REQUEST_PREVIEW && data != null) {
            @SuppressWarnings("unchecked") final ArrayList<MultimediaItem> items =
                    (ArrayList<MultimediaItem>) data.getSerializableExtra(ImagePickerFragment.PICKER_ITEMS_KEY);
            if (items != null) {
                if (resultCode == Activity.RESULT_OK) {
                    if (items.size() == 0) {
                        getActivity().finish();
                    } else {
                        final Intent resultData = new Intent();
                        resultData.putExtra(ImagePickerFragment.PICKER_ITEMS_KEY, items);
                        resultData.putExtra(ImagePickerFragment.BUNDLE_KEY, extraBundle);
                        getActivity().setResult(Activity.RESULT_OK, resultData);
                        getActivity().finish();
                    }
                } else {
                    // Modify the selected IDs list based on the returned items
                    final ArrayList<Integer> clone = (ArrayList<Integer>) selectedIds.clone();
                    // Casting to Integer picks remove(Object), so the id is removed by value
                    // rather than used as an index. Example: selectedIds [4, 7, 2] with returned
                    // mediaIds 4 and 2 leaves [7], so item 7 is deselected and selectedIds becomes
                    // [4, 2].
                    for (MultimediaItem item : items) {
                        clone.remove((Integer) item.getMediaId());
                    }
                    // The remaining IDs were deselected in the preview, so deselect them here too
                    for (Integer i : clone) {
                        // Here i unboxes for get, but selectedIds.remove(i) takes the Integer and
                        // removes by value, so the remaining entries keep their order.
                        MultimediaItem mediaItem = mediaItems.get(i);
                        if (mediaItem != null) {
                            mediaItem.setSelected(false);
                        }
                        selectedIds.remove(i);
                    }
                    adapter.notifyDataSetChanged();

                    String title = selectedIds.size() > 0 ?
                            getString(R.string.th_selected, Integer.toString(selectedIds.size()))
                            : getString(R.string.th_select_items);
                    getActionBar().setTitle(title);
                }
            }
        }

        // A successful edit result is passed through unchanged; a cancelled edit leaves the picker
        // open.
        if (requestCode == REQUEST_VIDEO_EDIT && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only image mode inflates the picker menu, whose actions are handled in
        // onOptionsItemSelected.
        if (itemType == ITEM_TYPE_IMAGE) {
            inflater.inflate(R.menu.menu_multimedia_picker, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.action_done) {
            // Done with nothing selected finishes without setting a result.
            if (selectedIds.size() == 0) {
                getActivity().finish();
            } else {
                // Return the selected items
                final ArrayList<MultimediaItem> items = new ArrayList<MultimediaItem>();
                // Items are returned in selection order, because selectedIds keeps the order of
                // the taps.
                for (int position : selectedIds) {
                    items.add(mediaItems.get(position));
                }
                Intent intent = new Intent();
                intent.putExtra(PICKER_ITEMS_KEY, items);
                intent.putExtra(BUNDLE_KEY, extraBundle);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        } else if (id == R.id.action_preview) {
            openPreview();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Packs the settings into the arguments. The title goes to the field and is not saved.
     */
    public static ImagePickerFragment newInstance(String title, int itemType, int albumId, int maxMediaCount,
                                                  Bundle extraBundle) {
        ImagePickerFragment fragment = new ImagePickerFragment();

        Bundle args = new Bundle();
        args.putInt(ITEM_TYPE_KEY, itemType);
        args.putInt(ALBUM_ID_KEY, albumId);
        args.putInt(MAX_MEDIA_COUNT_KEY, maxMediaCount);
        args.putBundle(BUNDLE_KEY, extraBundle);

        fragment.title = title;

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Saved state takes precedence over the arguments; onSaveInstanceState writes all four
        // values.
        if (savedInstanceState != null) {
            itemType = savedInstanceState.getInt(ITEM_TYPE_KEY);
            albumId = savedInstanceState.getInt(ALBUM_ID_KEY);
            maxMediaCount = savedInstanceState.getInt(MAX_MEDIA_COUNT_KEY);
            extraBundle = savedInstanceState.getBundle(BUNDLE_KEY);
        } else if (getArguments() != null) {
            itemType = getArguments().getInt(ITEM_TYPE_KEY);
            albumId = getArguments().getInt(ALBUM_ID_KEY);
            maxMediaCount = getArguments().getInt(MAX_MEDIA_COUNT_KEY, 10);
            extraBundle = getArguments().getBundle(BUNDLE_KEY);
        }

        mediaItems = new ArrayList<MultimediaItem>();
        selectedIds = new ArrayList<Integer>();

        // The adapter gets the same two lists, so changes made here show once the matching notify
        // call runs.
        adapter = new MediaAdapter(getActivity(), mediaItems, selectedIds);
        adapter.setListener(new MediaAdapter.OnMediaClickListener() {
            @Override
            public void onItemEvent(int position, String eventName) {
                // In video mode any event on an item opens the editor for its file path; the event
                // name is not checked.
                if (itemType == ITEM_TYPE_VIDEO) {
                    Intent intent = new Intent(getActivity(), VideoEditorActivity.class);
                    String path = mediaItems.get(position).getVideoPath();
                    intent.putExtra("EXTRA_VIDEO_PATH", path);
                    startActivityForResult(intent, REQUEST_VIDEO_EDIT);
                } else {
                    if (eventName.equals(MediaAdapter.MediaViewHolder.EVENT_IMAGE_CLICK)
                            || eventName.equals(MediaAdapter.MediaViewHolder.EVENT_CHECK_BOX_CLICK)) {
                        // Deselecting also rebinds every remaining selected position, because
                        // their 1-based order badges shift. With [3, 5, 8], removing 5 turns the
                        // badge on 8 from 3 to 2. The Integer cast makes remove work by value.
                        if (selectedIds.contains(position)) {
                            mediaItems.get(position).setSelected(false);
                            selectedIds.remove((Integer) position);
                            adapter.notifyItemChanged(position);
                            for (int x : selectedIds) {
                                adapter.notifyItemChanged(x);
                            }
                        } else {
                            // The limit is checked before adding: with maxMediaCount 10 and 10
                            // items picked, an eleventh tap only shows the message. A new pick
                            // goes to the end of the list, so its badge shows the new count.
                            if (selectedIds.size() >= maxMediaCount) {
                                ((BaseActivity) getActivity()).showMessage(getString(R.string.th_media_select_limit),
                                        Toast.LENGTH_SHORT);
                            } else {
                                mediaItems.get(position).setSelected(true);
                                selectedIds.add(position);
                                adapter.setSelectedPositions(selectedIds);
                                adapter.notifyItemChanged(position);
                            }
                        }

                        // The action bar title shows the count of picked items, or a prompt when
                        // none are picked.
                        String title = selectedIds.size() > 0 ?
                                getString(R.string.th_selected, Integer.toString(selectedIds.size()))
                                : getString(R.string.th_select_items);
                        getActionBar().setTitle(title);
                    }
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ITEM_TYPE_KEY, itemType);
        outState.putInt(ALBUM_ID_KEY, albumId);
        outState.putInt(MAX_MEDIA_COUNT_KEY, maxMediaCount);
        outState.putBundle(BUNDLE_KEY, extraBundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_image_picker, container, false);
        initRecyclerView(root);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (firstLoad) {
            loadMedia();
            firstLoad = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initRecyclerView(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // Same setup as the album grid but with three columns. Change animations are off so that
        // notifyItemChanged redraws a cell without a cross-fade when its selection toggles.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(
                new SpacingDecoration(getResources().getDimensionPixelSize(R.dimen.th_sidebar_divider_height), 3));
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(adapter);
    }

    private void openPreview() {
        // Collect the selected items and pass them to the preview activity
        if (selectedIds.size() > 0) {
            final ArrayList<MultimediaItem> items = new ArrayList<MultimediaItem>();
            for (int i : selectedIds) {
                MultimediaItem item = mediaItems.get(i);
                // Each item's mediaId is set to its position so that onActivityResult can match
                // the preview's returned items back to selectedIds.
                item.setMediaId(i);
                items.add(item);
            }

            Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
            intent.putExtra("EXTRA_MODE", 1);
            intent.putExtra(PICKER_ITEMS_KEY, items);
            startActivityForResult(intent, REQUEST_PREVIEW);
        } else {
            ((BaseActivity) getActivity()).showMessage(getString(R.string.th_no_items_selected), Toast.LENGTH_SHORT);
        }
    }

    private void loadMedia() {
        // Loads for the current albumId. Through the firstLoad check in onStart, this runs only
        // once per fragment instance.
        new LoadMediaTask(albumId).execute();
    }

    /**
     * Inner task: queryMedia runs off the main thread and reads itemType from the fragment, and
     * applyResult runs on the main thread and updates the fragment's list and adapter.
     */
    class LoadMediaTask extends AsyncTask<Void, Void, ArrayList<MultimediaItem>> {
        private int albumId;

        public LoadMediaTask(int albumId) {
            this.albumId = albumId;
        }

        @Override
        protected ArrayList<MultimediaItem> doInBackground(Void... params) {
            return queryMedia(params);
        }

        @Override
        protected void onPostExecute(ArrayList<MultimediaItem> result) {
            applyResult(result);
        }

        /**
         * Asks MediaBucketLoader for the buckets of only this album id and takes the first
         * bucket's items. A missing bucket, a null list or any exception gives null, which
         * applyResult ignores, so the grid stays empty.
         */
        protected ArrayList<MultimediaItem> queryMedia(Void... params) {
            ArrayList<MultimediaItem> items = null;
            try {
                final ArrayList<Integer> albumIds = new ArrayList<Integer>();
                albumIds.add(albumId);

                if (itemType == ITEM_TYPE_IMAGE) {
                    final List<Album> imageBuckets =
                            MediaBucketLoader.loadImageBuckets(getActivity().getApplicationContext(), albumIds);
                    items = (imageBuckets != null && imageBuckets.size() > 0) ? imageBuckets.get(0).items : null;
                } else {
                    final List<Album> videoBuckets =
                            MediaBucketLoader.loadVideoBuckets(getActivity().getApplicationContext(), albumIds);
                    items = (videoBuckets != null && videoBuckets.size() > 0) ? videoBuckets.get(0).items : null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return items;
        }

        protected void applyResult(ArrayList<MultimediaItem> result) {
            // A null result keeps the current list. swapAdapter with the same adapter and true
            // removes and recycles the existing views, so every cell is rebound against the new
            // list.
            if (result != null) {
                mediaItems = result;
                adapter.setItems(mediaItems);
                recyclerView.swapAdapter(adapter, true);
            }
        }
    }
}
