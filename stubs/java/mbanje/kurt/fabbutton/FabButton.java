// Stand-in for kurt's FabButton (not served): a round button showing its icon on its colour; while
// the progress is shown it is half transparent, and resetIcon shows the first icon again.
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FabButton extends ImageView {

    private final GradientDrawable circle = new GradientDrawable();
    private Drawable icon;
    private Drawable endIcon;
    private boolean showProgress;

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        circle.setShape(GradientDrawable.OVAL);
        setBackground(circle);
        setScaleType(ScaleType.CENTER);
    }

    public void setColor(int color) {
        circle.setColor(color);
    }

    public void setIcon(Drawable icon, Drawable endIcon) {
        this.icon = icon;
        this.endIcon = endIcon;
        setImageDrawable(icon);
    }

    public void showProgress(boolean show) {
        showProgress = show;
        setImageAlpha(show ? 128 : 255);
    }

    public void resetIcon() {
        setImageDrawable(icon);
    }
}
