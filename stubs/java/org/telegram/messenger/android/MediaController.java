// Stand-in for the Telegram media library's MediaController, whose transcoder is native: the
// "converted" video is a copy of the original file.
package org.telegram.messenger.android;

import org.telegram.messenger.android.video.VideoEditedInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class MediaController {

    public static boolean convertVideo(VideoEditedInfo info, File cacheFile) {
        if (info == null || info.originalPath == null || !new File(info.originalPath).isFile()) {
            return false;
        }
        try {
            Files.copy(new File(info.originalPath).toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
