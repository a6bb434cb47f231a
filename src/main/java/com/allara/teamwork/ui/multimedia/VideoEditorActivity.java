/*
 * Validates the incoming video path, plays the file in a VideoView that toggles play and pause on
 * tap, and on Send runs ConvertTask off the main thread. The send button is disabled for the whole
 * conversion and is re-enabled only if it fails, so at most one task runs at a time. A failure
 * leaves the activity open with a toast; success hands both paths back with RESULT_OK and
 * finishes.
 */
package com.allara.teamwork.ui.multimedia;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import org.telegram.messenger.android.video.VideoEditedInfo;

import java.io.File;
import java.io.IOException;

import unnamed.StoragePaths;
import unnamed.VideoSendingTask;

/**
 * Shows the video in EXTRA_VIDEO_PATH before it is sent. Send converts it (VideoSendingTask.
 * convertVideo) into a temp mp4 and takes a preview frame (VideoSendingTask.createVideoThumbnail),
 * both written the way the cache keeps them, and returns their paths as
 * EXTRA_RESULT_VIDEO_TEMP_FILE_PATH and EXTRA_RESULT_VIDEO_TEMP_PREVIEW_FILE_PATH.
 */
public class VideoEditorActivity extends BaseActivity {

    public static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";
    public static final String EXTRA_RESULT_VIDEO_TEMP_FILE_PATH = "EXTRA_RESULT_VIDEO_TEMP_FILE_PATH";
    public static final String EXTRA_RESULT_VIDEO_TEMP_PREVIEW_FILE_PATH = "EXTRA_RESULT_VIDEO_TEMP_PREVIEW_FILE_PATH";

    private String videoPath;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_editor);
        setupActionBar();

        videoPath = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
        // A missing extra and a path to a file that no longer exists are handled alike. The return
        // is needed because finish() does not stop onCreate, and the views below would otherwise
        // be set up for a bad path.
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            Toast.makeText(this, R.string.multimedia_bad_select, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setVideoURI(Uri.fromFile(new File(videoPath)));
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) videoView.pause(); else videoView.start();
            }
        });

        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                new ConvertTask().execute();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private class ConvertTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            try {
                // Both temp files are made before conversion starts; an IOException ends in a null
                // result, which onPostExecute reports.
                File video = StoragePaths.createTempVideoFile(getApplicationContext());
                File preview = StoragePaths.createTempPhotoFile(getApplicationContext());
                VideoEditedInfo info = new VideoEditedInfo();
                info.originalPath = videoPath;
                // The && means a thumbnail is made only after the conversion succeeded; either
                // step returning false falls through to the deletes below.
                if (VideoSendingTask.convertVideo(getApplicationContext(), info, video)
                        && VideoSendingTask.createVideoThumbnail(videoPath, preview.getPath())) {
                    return new String[]{video.getPath(), preview.getPath()};
                }
                video.delete();
                preview.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] paths) {
            hideProgress();
            // Null stands for every failure in doInBackground; re-enabling the button lets the
            // user retry without leaving the screen.
            if (paths == null) {
                Toast.makeText(VideoEditorActivity.this, R.string.multimedia_exception, Toast.LENGTH_SHORT).show();
                findViewById(R.id.send_button).setEnabled(true);
                return;
            }
            Intent data = new Intent();
            // Index 0 is the video and index 1 the preview, the order doInBackground builds.
            data.putExtra(EXTRA_RESULT_VIDEO_TEMP_FILE_PATH, paths[0]);
            data.putExtra(EXTRA_RESULT_VIDEO_TEMP_PREVIEW_FILE_PATH, paths[1]);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
