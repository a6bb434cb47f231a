// Stand-in for the Telegram media library's VideoEditedInfo: the video to convert.
package org.telegram.messenger.android.video;

public class VideoEditedInfo {

    public String originalPath;
}
