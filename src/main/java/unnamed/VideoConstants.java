/*
 * Holds the file extension used for video files, with no behavior of its own.
 */
package unnamed;

public class VideoConstants {
    public static final String MP4_EXTENSION = ".mp4";
}
