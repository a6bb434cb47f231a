/*
 * Swaps a WebView's full screen video in and out of view. onShowCustomView stores the view and
 * callback, hides the page and fills videoLayout. onHideCustomView undoes that and clears the
 * stored pair. isFullscreen reads the same state, and the listener hears true after entering and
 * false after leaving.
 */
package com.allara.teamwork.ui.multimedia;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Plays a page's video full screen: the page's custom view goes into the video layout over the
 * page, the page is hidden meanwhile, and the listener hears each change.
 */
public class FullscreenChromeClient extends WebChromeClient {

    public interface FullscreenListener {
        void onFullscreenChanged(boolean fullscreen);
    }

    private View nonVideoLayout;
    private ViewGroup videoLayout;
    private View loadingView;

    private View customView;
    private CustomViewCallback customViewCallback;
    private FullscreenListener fullscreenListener;

    /**
     * @param nonVideoLayout the view that holds the page, hidden while a video is full screen
     * @param videoLayout the layout that receives the full screen video view
     * @param loadingView shown while a video loads; null for the default one
     * @param webView the page (its client is set by the caller)
     */
    public FullscreenChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, WebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setFullscreenListener(FullscreenListener listener) {
        this.fullscreenListener = listener;
    }

    public boolean isFullscreen() {
        return customView != null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view at a time: a second request is refused at once by telling its
        // callback it is hidden, and the current view stays.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;

        // INVISIBLE keeps the page's layout in place, so it comes back unchanged.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);

        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // A hide without a shown view, such as a repeated call, does nothing and fires no listener
        // event.
        if (customView == null) {
            return;
        }
        videoLayout.removeView(customView);
        nonVideoLayout.setVisibility(View.VISIBLE);
        // The callback tells the WebView its view is gone. Clearing both fields afterwards makes
        // isFullscreen false.
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        customView = null;
        customViewCallback = null;

        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
    }
}
