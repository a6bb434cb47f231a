/*
 * Drawable that fills a rectangle of fixed width and height with one fixed background color and
 * centers a single uppercase letter on it. setLetter lays the letter out into a StaticLayout that
 * draw then positions. Calling setLetter again replaces the layout that the next draw uses.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class SquareLetterDrawable extends Drawable {

    private TextPaint textPaint;
    private Paint paint;
    private StringBuilder initials = new StringBuilder(2);

    private StaticLayout textLayout;
    private float textWidth;
    private float textHeight;

    private int width;
    private int height;
    private int textSize;

    private int textLayoutWidth;
    private float textLeft;

    private int backgroundColor;

    public SquareLetterDrawable(int width, int height, char letter) {
        super();

        this.width = width;
        this.height = height;

        textLayoutWidth = width;
        // Text size is a third of the width, by integer division; a width of 60 gives 20.
        textSize = width/3;
        // Created before setLetter, because the layout measures the letter with this paint.
        if (textPaint == null) {
            textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        }
        setLetter(letter);
        backgroundColor = Color.parseColor("#ECEFF1");

        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(backgroundColor);
        }
    }

    public void setLetter(char letter) {

        // After this step the builder always holds exactly one character, so the non-empty branch
        // below is taken.
        initials.setLength(0);
        initials.append(letter);

        if (initials.length() > 0) {
            CharSequence text = initials.toString().toUpperCase();
            try {
                // Lays out the letter centered across the full width. The first line's offset,
                // width and bottom drive the centering in draw.
                textLayout = new StaticLayout(text, textPaint, textLayoutWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                if (textLayout.getLineCount() > 0) {
                    textLeft = textLayout.getLineLeft(0);
                    textWidth = textLayout.getLineWidth(0);
                    textHeight = textLayout.getLineBottom(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            textLayout = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {

        Rect bounds = getBounds();
        if (bounds == null)
            return;

        // The rectangle uses the intrinsic width and height, while the letter centers on the
        // bounds. The two line up when the bounds match the intrinsic size.
        int boundsWidth = bounds.width();
        int boundsHeight = bounds.height();

        canvas.save();
        canvas.translate(bounds.left, bounds.top);

        // draw the background square
        canvas.drawRect(0f, 0f, width, height, paint);

        // draw the text
        if (textLayout != null) {
            // Subtracting textLeft removes the layout's own centering offset, so the visible
            // letter is centered.
            canvas.translate((boundsWidth - textWidth) / 2 - textLeft, (boundsHeight - textHeight) / 2);
            textLayout.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 1;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }
}
