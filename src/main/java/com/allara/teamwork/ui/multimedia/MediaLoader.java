/*
 * Follows the usual caching loader cycle. loadInBackground builds the list off the main thread,
 * and deliverResult keeps it. onStartLoading hands the kept list back at once, and reloads only
 * when the content changed or nothing is kept. onReset drops the kept list. query is a bit set
 * over QUERY_IMAGES and QUERY_VIDEOS.
 */
package com.allara.teamwork.ui.multimedia;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the device albums for AlbumListFragment: the image buckets, then (when the query asks for
 * them) the video buckets, both from MediaBucketLoader. filters limits the buckets by id (null for
 * all of them).
 */
public class MediaLoader extends AsyncTaskLoader<List<Album>> {

    public static final int QUERY_IMAGES = 1;
    public static final int QUERY_VIDEOS = 2;
    /**
     * Both bits, value 3: images first, then videos. A query of 2 skips the image buckets.
     */
    public static final int DEFAULT_QUERY = QUERY_IMAGES | QUERY_VIDEOS;

    private int query;
    private ArrayList<Integer> filters;
    private List<Album> albums;

    public MediaLoader(Context context, int query, ArrayList<Integer> filters) {
        super(context);
        this.query = query;
        this.filters = filters;
    }

    @Override
    public List<Album> loadInBackground() {
        List<Album> result = new ArrayList<Album>();
        if ((query & QUERY_IMAGES) != 0) {
            result.addAll(MediaBucketLoader.loadImageBuckets(getContext(), filters));
        }
        if ((query & QUERY_VIDEOS) != 0) {
            result.addAll(MediaBucketLoader.loadVideoBuckets(getContext(), filters));
        }
        return result;
    }

    @Override
    public void deliverResult(List<Album> data) {
        albums = data;
        // A result arriving while stopped is kept for the next start instead of being delivered.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (albums != null) {
            deliverResult(albums);
        }
        if (takeContentChanged() || albums == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // cancelLoad stops a running background load, while the kept list remains for the next
        // start.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        albums = null;
    }
}
