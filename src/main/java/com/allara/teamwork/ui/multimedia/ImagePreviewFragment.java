/*
 * Shows one MultimediaItem full screen. The item is passed in through the argument bundle built by
 * newInstance and read back in onCreate. On each onStart, and each time the host reports a
 * selected path equal to the item's path, loadImage posts work to a Handler that requests the
 * image at screen size from ImageLoader. This fragment acts as the PreviewCallback that swaps the
 * progress bar for the image or the placeholder. A PhotoViewAttacher makes the ImageView zoomable
 * and sends taps to the host activity. dismissWithAnimation slides the image away, then notifies
 * the DismissListener taken from the attached context.
 */
package com.allara.teamwork.ui.multimedia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allara.teamwork.R;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;
import unnamed.ImageLoader;
import unnamed.PreviewCallback;
import unnamed.UriUtils;
import unnamed.ViewUtils;

/**
 * Full-screen preview of one MultimediaItem. The host must be an ImagePreviewActivity, because the
 * view, lifecycle and path-listener code cast getActivity() to it without checking.
 */
public class ImagePreviewFragment extends Fragment implements PreviewCallback {

    /**
     * Bundle key under which newInstance stores the serialized item; onCreate reads it back with
     * the same key.
     */
    public static final String EXTRA_ITEM_KEY = "EXTRA_IMAGE_PICKER_ITEM";

    /**
     * Set in onCreate from the arguments, so the fragment has to be created through newInstance
     * for loadImage and the path listener to have an item.
     */
    private MultimediaItem item;

    private TextView captionView;

    private ImageView imageView;
    private ProgressBar progressBar;

    private LinearLayout placeholderLayout;

    private PhotoViewAttacher photoViewAttacher;

    /**
     * Caption state may be set before the view exists; onCreateView and updateCaption copy it into
     * captionView.
     */
    private boolean captionVisible = false;
    private String caption;

    /**
     * Holds the host context if it implements DismissListener, otherwise null. It is cleared in
     * onDetach, so the end of a dismiss animation does nothing after the fragment detaches.
     */
    private DismissListener listener;

    /**
     * Stores the item as a Serializable argument, so it is still available when the framework
     * recreates the fragment.
     */
    public static ImagePreviewFragment newInstance(MultimediaItem mediaItem) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_ITEM_KEY, mediaItem);

        fragment.setArguments(args);

        return fragment;
    }

    public void setCaptionVisible(boolean visible) {
        this.captionVisible = visible;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Empty public constructor for framework recreation; all state comes from the arguments
     * instead.
     */
    public ImagePreviewFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            item = (MultimediaItem) getArguments().getSerializable(EXTRA_ITEM_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_preview, container, false);

        // Taps on the root view, outside the image, reach the host as a view tap at (0, 0) with a
        // null view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && getActivity() instanceof ImagePreviewActivity) {
                    ((ImagePreviewActivity) getActivity()).onViewTap(null, 0, 0);
                }
            }
        });

        imageView = (ImageView) view.findViewById(R.id.image);
        placeholderLayout = (LinearLayout) view.findViewById(R.id.placeholder);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // The load callbacks call update() on this attacher so it picks up each newly loaded
        // drawable.
        photoViewAttacher = new PhotoViewAttacher(imageView);
        photoViewAttacher.setOnViewTapListener((ImagePreviewActivity) getActivity());

        captionView = (TextView) view.findViewById(R.id.user_input_caption_label);
        captionView.setText(caption);
        captionView.setTextColor(Color.parseColor("#4DFFFFFF"));
        captionView.setShadowLayer(1.0f, 5.0f, 0.0f, Color.parseColor("#26454545"));

        return view;
    }

    /**
     * Registers for path selections once the activity exists; the matching removal is in
     * onDestroy.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((ImagePreviewActivity) getActivity()).addPathListener(itemChangedListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so coming back to the fragment requests the image again.
        loadImage(item);

        updateCaption();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement DismissListener is tolerated: the failed cast is only
        // logged and listener stays null.
        try {
            listener = (DismissListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the attacher and cancels any pending load into imageView before unregistering
        // from the host.
        if (photoViewAttacher != null) photoViewAttacher.cleanup();

        if (imageView != null) {
            ImageLoader.get(getActivity()).cancelRequest(imageView);
        }

        ( (ImagePreviewActivity) getActivity()).removePathListener(itemChangedListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * Reads captionView directly, so it needs onCreateView to have run. Call it after setCaption
     * or setCaptionVisible to apply them to a live view.
     */
    public void updateCaption() {

        captionView.setText(caption);
        if (captionVisible) {
            captionView.setVisibility(View.VISIBLE);
        } else {
            captionView.setVisibility(View.GONE);
        }

    }

    private void loadImage(final MultimediaItem item) {
        // Posting defers the work to a later pass of the Handler's thread queue rather than
        // running it inline.
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    if (progressBar.getVisibility() != View.VISIBLE) progressBar.setVisibility(View.VISIBLE);

                    // The requested size is the screen in pixels, converted from the
                    // configuration's dp width and height.
                    int screenWidth = (int) ViewUtils.dpToPx(getActivity(), getResources().getConfiguration().screenWidthDp);
                    int screenHeight = (int) ViewUtils.dpToPx(getActivity(), getResources().getConfiguration().screenHeightDp);

                    File file = new File(item.getVideoPath());
                    // Enabled items load through a Uri built from the path, others from the File
                    // itself; both report back through this fragment's callbacks.
                    if (file.exists()) {
                        if (item.isEnabled()) {
                            Uri uri = UriUtils.fromPath(item.getVideoPath());

                            ImageLoader.get(getActivity())
                                    .load(uri)
                                    .resize(screenWidth, screenHeight)
                                    .centerInside()
                                    .into(imageView, ImagePreviewFragment.this);

                        } else {

                            ImageLoader.get(getActivity())
                                    .load(file)
                                    .resize(screenWidth, screenHeight)
                                    .centerInside()
                                    .into(imageView, ImagePreviewFragment.this);

                        }
                    } else {

                        // A missing file shows the placeholder only for items that are not
                        // enabled; for enabled items the progress bar stays visible.
                        if (!item.isEnabled()) {
                            placeholderLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }

                    }
                } catch (Exception e) {
                    // Any failure is only logged. This includes getResources throwing when the
                    // fragment is no longer attached.
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * On success, refreshes the zoom attacher for the new drawable, then hides both the
     * placeholder and the spinner.
     */
    @Override
    public void onImageLoaded() {
        try {
            if (photoViewAttacher != null) photoViewAttacher.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
        placeholderLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Differs from onImageLoaded only in showing the placeholder.
     */
    @Override
    public void onImageLoadFailed() {
        try {
            if (photoViewAttacher != null) photoViewAttacher.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
        placeholderLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Moves the image up by its own height while fading it out over 500 ms. The listener hears
     * about the dismissal only when the animation ends.
     */
    public void dismissWithAnimation() {
        imageView.animate()
                .translationY(-imageView.getHeight())
                .alpha(0f)
                .setDuration(500L)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (listener != null) listener.onItemDismissed(item);
                    }
                });
    }

    public interface DismissListener {
        public void onItemDismissed(MultimediaItem item);
    }

    private Handler handler = new Handler();

    /**
     * Reloads only when the selected path equals this item's path, so each fragment ignores
     * selections meant for other items.
     */
    private ImagePreviewActivity.PathListener itemChangedListener = new ImagePreviewActivity.PathListener() {
        @Override
        public void onPathSelected(String path) {
            if (path.equals(item.getVideoPath())) {
                loadImage(item);
            }
        }
    };

}
