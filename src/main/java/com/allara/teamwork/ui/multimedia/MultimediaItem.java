/*
 * Holds one pickable media entry: its image, video, thumbnail and original locations, its
 * selection and disabled flags, a rotation, and a position id. It is Serializable so that lists of
 * items can travel as intent extras between the picker and preview screens and back to the caller.
 */
package com.allara.teamwork.ui.multimedia;

import java.io.Serializable;

public class MultimediaItem implements Serializable {

    private static final long serialVersionUID = 0L;

    private String imageUri;

    private String videoPath;

    private String thumbnailUri;

    private String originalUri;

    /**
     * Drives the selected icon and checkbox state in MediaAdapter; ImagePickerFragment keeps it in
     * step with its selectedIds list.
     */
    private boolean selected;

    /**
     * enabled and disabled are separate flags, both set by the constructor; MediaAdapter reads
     * only disabled.
     */
    private boolean enabled;

    private boolean disabled;

    /**
     * ImagePickerFragment stores the item's grid position here before the preview and matches the
     * returned items back by this value.
     */
    private int mediaId;

    /**
     * Degrees that MediaAdapter applies to the thumbnail; the default 0 leaves the image
     * unrotated.
     */
    private int rotation = 0;

    /**
     * The name shown for a contact card item, as ShareContactDetailActivity returns it.
     */
    private String displayName;

    /**
     * displayName and mediaId are not set here: displayName stays null and mediaId stays 0 until
     * their setters run.
     */
    public MultimediaItem(String imageUri, String videoPath, String thumbnailUri, String originalUri, boolean enabled,
                          boolean disabled) {
        this.imageUri = imageUri;
        this.videoPath = videoPath;
        this.thumbnailUri = thumbnailUri;
        this.originalUri = originalUri;
        this.enabled = enabled;
        this.disabled = disabled;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    public String getOriginalUri() {
        return originalUri;
    }

    public void setOriginalUri(String originalUri) {
        this.originalUri = originalUri;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * A contact card item (ShareContactDetailActivity's result) keeps its file in the video path
     * and its picture in the thumbnail URI.
     */
    public String getPath() {
        return videoPath;
    }

    /**
     * getThumbnailPath and getPreviewPath both return thumbnailUri.
     */
    public String getThumbnailPath() {
        return thumbnailUri;
    }

    public String getPreviewPath() {
        return thumbnailUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the same value as getDisplayName.
     */
    public String getDescription() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

}
