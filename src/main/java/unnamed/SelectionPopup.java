/*
 * Shows a popup at the bottom of the screen with the tapped link and three buttons, and turns each
 * button tap into a Listener call. The popup only displays; the listener decides what copy, open
 * and close do. release detaches the listener when the owner is done.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allara.teamwork.R;

/**
 * The actions on a link tapped in a message: copy it, open it, or close. The listener does the
 * work; getLink gives the link the popup was shown for.
 */
public class SelectionPopup {

    public interface Listener {
        void onShowPreview();

        void onHidePreview();

        void onClose();

        void onCopyLink();

        void onOpenLink();

        void onEnterFullscreen();

        void onExitFullscreen();
    }

    private View anchor;
    private PopupWindow popupWindow;
    private TextView linkView;
    private Listener listener;
    private String link;

    public SelectionPopup(View anchor) {
        this.anchor = anchor;
        // Inflated without a parent, so the layout's root parameters are ignored and the window's
        // width and height given below apply.
        View content = LayoutInflater.from(anchor.getContext()).inflate(R.layout.view_selection_popup, null);
        linkView = (TextView) content.findViewById(R.id.popup_link);
        content.findViewById(R.id.popup_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button checks the listener at tap time, so taps before setListener or after
                // release do nothing.
                if (listener != null) {
                    listener.onCopyLink();
                }
            }
        });
        content.findViewById(R.id.popup_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOpenLink();
                }
            }
        });
        content.findViewById(R.id.popup_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        // Full width, as tall as its content, and focusable, so it takes input focus from the
        // window beneath.
        popupWindow = new PopupWindow(content, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shows the actions for a link at the bottom of the screen.
     */
    public void show(String link) {
        // If the popup is already showing, PopupWindow ignores the new show call. The text and the
        // stored link change, but the popup does not move.
        this.link = link;
        linkView.setText(link);
        popupWindow.showAtLocation(anchor, android.view.Gravity.BOTTOM, 0, 0);
    }

    public String getLink() {
        return link;
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public void release() {
        // Dismisses first, then drops the listener so that later taps call nothing.
        dismiss();
        listener = null;
    }
}
