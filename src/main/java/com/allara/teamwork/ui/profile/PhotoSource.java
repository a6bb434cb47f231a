/*
 * Immutable pair of a location string and the type that tells callers whether to open it as a URI
 * or as a file path.
 */
package com.allara.teamwork.ui.profile;

/**
 * Where a chosen photo lives: a content or file URI string (URI) or a plain file path (FILE).
 */
public class PhotoSource {

    public enum PhotoSourceType {
        URI,
        FILE
    }

    public final String value;
    public final PhotoSourceType type;

    public PhotoSource(String value, PhotoSourceType type) {
        this.value = value;
        this.type = type;
    }
}
