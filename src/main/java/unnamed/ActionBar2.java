/*
 * Wraps a bar view that holds a title and three image buttons, and forwards each button's clicks
 * to one replaceable listener. The constructor binds the views right away, so every other method
 * can be called as soon as the object exists. setMode picks which single button is hidden, and
 * setButtonEnabled dims and disables one button by its 1-based index.
 */
package unnamed;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import com.allara.teamwork.R;

public class ActionBar2 {

    /**
     * Callback for the three buttons; each method matches one button in bindViews, in the same
     * order.
     */
    public interface ActionBarListener {

        void onFirstAction();

        void onSecondAction();

        void onThirdAction();
    }

    private View container;
    private TextView titleView;
    private ImageButton firstButton;
    private ImageButton secondButton;
    private ImageButton thirdButton;
    /**
     * May stay null; clicks are then ignored because each click handler checks for null first.
     */
    private ActionBarListener listener;
    private ChatHost host;

    /**
     * Can be called at any time, before or after binding, because the click handlers read this
     * field only when a click happens.
     */
    public void setActionListener(ActionBarListener listener) {

        this.listener = listener;
    }

    /**
     * Binds right away, so the root view passed in must already contain all four view ids.
     */
    public ActionBar2(View view, ChatHost host) {

        this.host = host;
        bindViews(view);
    }

    /**
     * Looks the views up under the given root and attaches one click handler per button. Calling
     * it again rebinds the fields to the new root's views.
     */
    public void bindViews(View view) {

        this.container = view.findViewById(R.id.actionBar2);

        this.titleView = (TextView) view.findViewById(R.id.actionBarTitle);

        this.firstButton = (ImageButton) view.findViewById(R.id.firstActionBtn);
        this.firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFirstAction();
                }
            }
        });

        this.secondButton = (ImageButton) view.findViewById(R.id.secondActionBtn);
        this.secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSecondAction();
                }
            }
        });

        this.thirdButton = (ImageButton) view.findViewById(R.id.thirdActionBtn);
        this.thirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onThirdAction();
                }
            }
        });
    }

    public void show() {
        this.container.setVisibility(View.VISIBLE);
    }

    public void hide() {

        // Uses GONE rather than INVISIBLE, so the hidden bar takes up no layout space.
        this.container.setVisibility(View.GONE);
    }

    public void setTitle(String title) {

        this.titleView.setText(title);
    }

    public void setTitleColor(int color) {

        this.titleView.setTextColor(color);
    }

    /**
     * GONE here too, so hiding the title frees its space for the buttons.
     */
    public void setTitleVisible(boolean visible) {

        if (visible) {
            this.titleView.setVisibility(View.VISIBLE);

        } else {

            this.titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Each known mode hides exactly one button and shows the other two. For example, setMode(2)
     * leaves the first and third buttons visible. Any value other than 1, 2 or 3 leaves the
     * current visibility unchanged.
     */
    public void setMode(int mode) {

        switch (mode) {
            case 1: {
                this.firstButton.setVisibility(View.GONE);
                this.secondButton.setVisibility(View.VISIBLE);
                this.thirdButton.setVisibility(View.VISIBLE);
                break;
            }
            case 2: {
                this.firstButton.setVisibility(View.VISIBLE);
                this.secondButton.setVisibility(View.GONE);
                this.thirdButton.setVisibility(View.VISIBLE);
                break;
            }
            case 3: {
                this.firstButton.setVisibility(View.VISIBLE);
                this.secondButton.setVisibility(View.VISIBLE);
                this.thirdButton.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }
    }

    /**
     * which is 1, 2 or 3; any other value finds no button and does nothing. A disabled button is
     * drawn at half opacity and stops taking clicks; enabling it restores full opacity.
     */
    public void setButtonEnabled(int which, boolean enabled) {

        ImageButton button = null;

        switch (which) {
            case 1: {
                button = this.firstButton;
                break;
            }
            case 2: {
                button = this.secondButton;
                break;
            }
            case 3: {
                button = this.thirdButton;
                break;
            }
            default:
                break;
        }

        if (button != null) {

            if (enabled) {
                ViewCompat.setAlpha(button, 1.0f);
                button.setEnabled(true);
            } else {
                ViewCompat.setAlpha(button, 0.5f);
                button.setEnabled(false);
            }
        }
    }

}
