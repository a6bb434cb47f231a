/*
 * Shows the device's media albums in a two-column grid and lets the user open one in the picker.
 * onCreate restores the selection limit and extra bundle, then starts the loader. onLoadFinished
 * copies the albums into the list the adapter was built on, and onLoaderReset empties it. Tapping
 * an album's main image starts ImagePickerActivity with request code 0, passing the album id, its
 * image or video mode, the limit and the bundle. A successful result from the picker is handed on
 * unchanged as this activity's result, and the activity finishes.
 */
package com.allara.teamwork.ui.multimedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.SpacingDecoration;
import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;

public class AlbumListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Album>> {

    /**
     * Keys shared by the fragment arguments and the saved state; IS_VIDEO_ENABLE_KEY is read only
     * from the arguments, in onCreateLoader.
     */
    public static final String MAX_MEDIA_COUNT_KEY = "EXTRA_MAX_MEDIA_COUNT";
    public static final String BUNDLE_KEY = "EXTRA_BUNDLE";
    public static final String IS_VIDEO_ENABLE_KEY = "EXTRA_IS_VIDEO_ENABLE";

    private static final int LOADER_ID = 0;

    private LinearLayout emptyView;
    private RecyclerView recyclerView;
    /**
     * The list the adapter was constructed with. showItems and onLoadReset change it in place and
     * never replace it, so the adapter always sees the current albums.
     */
    private ArrayList<Album> items;
    private AlbumAdapter adapter;
    /**
     * How many items the picker lets the user select. It is taken from the arguments with a
     * default of 1, and saved so it survives recreation.
     */
    private int maxMediaCount;
    private Bundle extraBundle;

    @Override
    public void onLoadFinished(Loader<List<Album>> loader, List<Album> albums) {
        showItems(loader, albums);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the one used to start the picker. Only a RESULT_OK that carries data
        // is forwarded; a cancelled picker leaves this screen open so another album can be chosen.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the limit and extra bundle in the arguments so they survive recreation. The title is
     * set on the field directly and is not put into the arguments.
     */
    public static AlbumListFragment newInstance(String title, int maxMediaCount, Bundle extraBundle) {
        AlbumListFragment fragment = new AlbumListFragment();

        Bundle args = new Bundle();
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
        items = new ArrayList<Album>();
        adapter = new AlbumAdapter(getActivity(), items);

        // Saved state wins over the arguments, because onSaveInstanceState writes both values.
        // Without a saved state the limit falls back to 1 when the argument is missing.
        if (savedInstanceState != null) {
            maxMediaCount = savedInstanceState.getInt(MAX_MEDIA_COUNT_KEY);
            extraBundle = savedInstanceState.getBundle(BUNDLE_KEY);
        } else {
            maxMediaCount = getArguments().getInt(MAX_MEDIA_COUNT_KEY, 1);
            extraBundle = getArguments().getBundle(BUNDLE_KEY);
        }

        // Starts or reattaches to the album loader; its results arrive through onLoadFinished.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(MAX_MEDIA_COUNT_KEY, maxMediaCount);
        outState.putBundle(BUNDLE_KEY, extraBundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_album, container, false);

        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.album_recycler_view);

        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The spacing decoration is given the divider dimension and the same column count, 2, as
        // the layout manager.
        recyclerView.addItemDecoration(new SpacingDecoration(getResources().getDimensionPixelSize(
                R.dimen.th_sidebar_divider_height), 2));
        // Change animations are turned off so notifyDataSetChanged redraws rows in place instead
        // of cross-fading them.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(adapter);

        adapter.setListener(new AlbumAdapter.OnAlbumClickListener() {
            @Override
            public void onItemEvent(int position, String eventName) {
                // The position comes from the adapter and indexes the same items list the adapter
                // holds.
                Album item = items.get(position);

                // Only the main-image event opens the picker, and other event names are ignored.
                // The picker is opened in the album's mode (video or image), with the same limit
                // and extra bundle.
                if (item != null && eventName.equals("EVENT_MAIN_IMAGE_CLICK")) {
                    Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
                    intent.putExtra(ImagePickerFragment.ITEM_TYPE_KEY,
                            item.isVideo ? ImagePickerFragment.ITEM_TYPE_VIDEO : ImagePickerFragment.ITEM_TYPE_IMAGE);
                    intent.putExtra(ImagePickerFragment.ALBUM_ID_KEY, item.id);
                    intent.putExtra(ImagePickerFragment.MAX_MEDIA_COUNT_KEY, maxMediaCount);
                    intent.putExtra(ImagePickerFragment.BUNDLE_KEY, extraBundle);
                    startActivityForResult(intent, 0);
                }
            }
        });

        return view;
    }

    /**
     * When IS_VIDEO_ENABLE_KEY is absent, as in arguments built by newInstance, the default true
     * selects DEFAULT_QUERY.
     */
    @Override
    public Loader<List<Album>> onCreateLoader(int id, Bundle bundle) {
        // The loader id and bundle are ignored. Videos are left out when the picker was opened
        // with EXTRA_IS_VIDEO_ENABLE false.
        return new MediaLoader(getAppContext(), getArguments().getBoolean(IS_VIDEO_ENABLE_KEY, true)
                ? MediaLoader.DEFAULT_QUERY : MediaLoader.QUERY_IMAGES, null);
    }

    @Override
    public void onLoaderReset(Loader<List<Album>> loader) {
        // Runs when the loader's data is no longer valid. The grid is hidden, the empty view is
        // shown, and the shared list is emptied so the adapter holds no stale albums.
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);

        items.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * The albums parameter shadows the field, hence the qualified AlbumListFragment.this.items.
     * The list is cleared and refilled rather than swapped so the adapter keeps its reference. The
     * grid is made visible even for an empty result.
     */
    public void showItems(Loader<List<Album>> loader, List<Album> items) {
        emptyView.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);

        AlbumListFragment.this.items.clear();
        AlbumListFragment.this.items.addAll(items);
        adapter.notifyDataSetChanged();
    }

}
