package com.allara.teamwork.floatingactionmenu.library;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * One entry of a FloatingActionMenu: its type ("MENU", "conversation", "call"...), the data the
 * click handler reads back, a label, and an icon given as an image URL, a drawable or a drawable
 * resource, drawn on a circle of the given colour (-1 for none).
 */
public class FloatingActionMenuItem {

    private String type;
    private JSONObject data;
    private String label;
    private String imageUrl;
    private Drawable drawable;
    private int iconResource;
    private int color;
    private ImageView.ScaleType scaleType;

    public FloatingActionMenuItem(String type, JSONObject data, String label, String imageUrl, int color, ImageView.ScaleType scaleType) {
        this.type = type;
        this.data = data;
        this.label = label;
        this.imageUrl = imageUrl;
        this.color = color;
        this.scaleType = scaleType;
    }

    public FloatingActionMenuItem(String type, JSONObject data, String label, Drawable drawable, int color, ImageView.ScaleType scaleType) {
        this.type = type;
        this.data = data;
        this.label = label;
        this.drawable = drawable;
        this.color = color;
        this.scaleType = scaleType;
    }

    public FloatingActionMenuItem(String type, JSONObject data, String label, int iconResource, int color, ImageView.ScaleType scaleType) {
        this.type = type;
        this.data = data;
        this.label = label;
        this.iconResource = iconResource;
        this.color = color;
        this.scaleType = scaleType;
    }

    public String getType() {
        return type;
    }

    public JSONObject getData() {
        return data;
    }

    public String getLabel() {
        return label;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public int getIconResource() {
        return iconResource;
    }

    public int getColor() {
        return color;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }
}
