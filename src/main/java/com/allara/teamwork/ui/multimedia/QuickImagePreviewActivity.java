/*
 * Decides in onStart how to fill the view. A cached file is shown at once. Otherwise the remote
 * image is downloaded into the cache path, and the download listener shows it, or the placeholder,
 * when that path finishes. The listener is registered only between onStart and onStop, so a
 * download that ends while stopped goes unheard; the next onStart then finds the file and shows
 * it. A tap on the image closes the screen with the reverse shared element transition.
 */
package com.allara.teamwork.ui.multimedia;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;
import unnamed.DownloadManager2;
import unnamed.DownloadTask;
import unnamed.ServiceLocator;
import unnamed.UriUtils;

/**
 * Shows one image full screen (a blast cover, a form cover or a link image), zoomable. The item
 * comes in EXTRA_IMAGE_ITEM: its image URI is the remote URL and its video path the encrypted
 * cache file. A missing cache file is downloaded there first. The image view carries the shared
 * element name VIEW_TRANSITION_MAIN_IMAGE that the callers' scene transitions use.
 */
public class QuickImagePreviewActivity extends BaseActivity implements PhotoViewAttacher.OnViewTapListener {

    public static final String EXTRA_IMAGE_ITEM_KEY = "EXTRA_IMAGE_ITEM";
    public static final String VIEW_TRANSITION_MAIN_IMAGE = "VIEW_TRANSITION_MAIN_IMAGE";

    private MultimediaItem item;
    private ImageView imageView;
    private ProgressBar progressBar;
    private View placeholder;
    private PhotoViewAttacher photoViewAttacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_image_preview);

        // The item must be present, since every later step reads its paths.
        item = (MultimediaItem) getIntent().getSerializableExtra(EXTRA_IMAGE_ITEM_KEY);

        imageView = (ImageView) findViewById(R.id.image);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        placeholder = findViewById(R.id.placeholder);
        ViewCompat.setTransitionName(imageView, VIEW_TRANSITION_MAIN_IMAGE);

        // The attacher adds pinch zoom to the plain image view and reports taps to onViewTap.
        photoViewAttacher = new PhotoViewAttacher(imageView);
        photoViewAttacher.setOnViewTapListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        getApp().getNetworkListener().addListener(downloadListener);

        // Existence alone decides: any file already at the path is shown without a new download.
        File file = new File(item.getVideoPath());
        if (file.exists()) {
            showImage();
        } else if (!TextUtils.isEmpty(item.getImageUri())) {
            progressBar.setVisibility(View.VISIBLE);
            // The remote URI is passed twice, and the cache path is the download's target, which
            // is what the listener later matches on.
            DownloadManager2.startDownload(item.getImageUri(), item.getImageUri(), item.getVideoPath(), null, null);
        } else {
            showPlaceholder();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getApp().getNetworkListener().removeListener(downloadListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cleanup detaches the attacher from the image view once the activity goes away.
        photoViewAttacher.cleanup();
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        supportFinishAfterTransition();
    }

    private void showImage() {
        progressBar.setVisibility(View.GONE);
        placeholder.setVisibility(View.GONE);
        ServiceLocator.getImageLoader(this)
                .load(UriUtils.fromPath(item.getVideoPath()))
                .into(imageView);
        // update makes the attacher re-read the image view's drawable and reset its zoom matrix.
        photoViewAttacher.update();
    }

    private void showPlaceholder() {
        progressBar.setVisibility(View.GONE);
        placeholder.setVisibility(View.VISIBLE);
    }

    private DownloadManager2.DownloadListener2 downloadListener = new DownloadManager2.DownloadListener2() {
        @Override
        public void onTaskStarted(DownloadTask task) {
        }

        @Override
        public void onTaskPaused(DownloadTask task) {
        }

        @Override
        public void onTaskProgress(DownloadTask task) {
        }

        @Override
        public void onTaskCompleted(final DownloadTask task) {
            // Other downloads share the listener, so only the one whose file path equals this
            // item's cache path counts. The view change is posted through handler rather than made
            // on the reporting thread.
            if (item.getVideoPath().equals(task.getFilePath())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showImage();
                    }
                });
            }
        }

        @Override
        public void onTaskCanceled(DownloadTask task) {
        }

        @Override
        public void onTaskFailed(DownloadTask task) {
            // A failed download of this item's path leaves the placeholder in place of the
            // spinner.
            if (item.getVideoPath().equals(task.getFilePath())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPlaceholder();
                    }
                });
            }
        }

        @Override
        public void onTaskRecycled(DownloadTask task) {
        }
    };
}
