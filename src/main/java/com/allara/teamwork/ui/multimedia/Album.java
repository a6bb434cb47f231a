/*
 * Plain holder for one album. items grows only through addItem, and AlbumAdapter shows its size as
 * the album's count.
 */
package com.allara.teamwork.ui.multimedia;

import java.util.ArrayList;

/**
 * One device album (a MediaStore bucket, or the virtual "all" bucket) built by MediaBucketLoader.
 * The cover is the album's newest item; isVideo tells whether the album holds videos or images.
 */
public class Album {

    public int id;

    public String name;

    public MultimediaItem cover;

    public boolean isVideo;

    /**
     * Starts empty and is filled after construction, so the count is 0 until items are added.
     */
    public ArrayList<MultimediaItem> items = new ArrayList<MultimediaItem>();

    public Album(int id, String name, MultimediaItem cover, boolean isVideo) {
        this.id = id;
        this.name = name;
        this.cover = cover;
        this.isVideo = isVideo;
    }

    public void addItem(MultimediaItem item) {
        items.add(item);
    }
}
