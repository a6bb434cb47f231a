/*
 * Drawable that paints a filled circle with up to two uppercase initials centered on it. Colors
 * come either straight from the caller or from a key mapped into two parallel 18-entry tables, so
 * one index picks both a background color and its paired text color. setName builds the initials
 * and lays them out once, at construction, into a StaticLayout; draw only positions and paints
 * that layout.
 */
package unnamed;

import android.content.Context;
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
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.Locale;

public class LetterAvatarDrawable extends Drawable {

    /**
     * Both tables must keep the same length and order, because one index reads each of them.
     */
    private static int[] BACKGROUND_COLORS = {
            0xfff44336, 0xffe91e63, 0xff9c27b0, 0xff673ab7, 0xff3f51b5, 0xff2196f3, 0xff03a9f4,
            0xff00bcd4, 0xff009688, 0xff4caf50, 0xff8bc34a, 0xffcddc39, 0xffffeb3b, 0xffffc107,
            0xffff9800, 0xffff5722, 0xff795548, 0xff607d8b
    };

    private static int[] TEXT_COLORS = {
            0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xff000000,
            0xff000000, 0xffffffff, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000,
            0xff000000, 0xffffffff, 0xffffffff, 0xffffffff
    };

    private TextPaint textPaint;
    private Paint circlePaint;
    private StringBuilder initials = new StringBuilder(2);

    private StaticLayout textLayout;
    private float textWidth;
    private float textHeight;

    private int size;
    private int textSize;

    private int textLayoutWidth;
    private float textLeft;

    private int backgroundColor;
    private int textColor;

    public LetterAvatarDrawable(Context context, int size, int backgroundColor, int textColor, String name) {
        super();

        this.size = size;

        // Text size is one third of the size in whole pixels; a size of 96 gives 32.
        textLayoutWidth = size;
        textSize = size/3;
        // The text paint must exist before setColorsAndName runs, because setName sets its color
        // and measures the initials with it.
        if (textPaint == null) {
            textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        }
        setColorsAndName(backgroundColor, textColor, name);

        // Created after the colors are set, so it picks up the background color.
        if (circlePaint == null) {
            circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setColor(backgroundColor);
        }
    }

    public LetterAvatarDrawable(Context context, int size, int key, boolean isGroup, String name) {
        super();

        this.size = size;

        textLayoutWidth = size;
        textSize = size/3;
        if (textPaint == null) {
            textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        }
        setColorsFromKey(key, isGroup, name);

        if (circlePaint == null) {
            circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setColor(backgroundColor);
        }
    }

    /**
     * Keys 0..17 index the tables directly. Any other key is formatted in decimal, cut to 15
     * characters and hashed with MD5. One digest byte is then taken at position |key % 16|, which
     * is always 0..15 and so falls inside the 16-byte digest; for key -3 the position is 3. That
     * byte is shifted into 0..255 and reduced modulo 18.
     */
    private static int indexForKey(int key) {
        if (key < 0 || key >= BACKGROUND_COLORS.length) {
            try {
                String stringKey = String.format(Locale.US, "%d", key);
                if (stringKey.length() > 15) {
                    stringKey = stringKey.substring(0, 15);
                }

                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] digestdBytes = digest.digest(stringKey.getBytes());
                int mod = Math.abs(key % 16);
                int byteKey = digestdBytes[mod];

                // Java bytes are signed; adding 256 maps -1 to 255, so the modulo below works on
                // 0..255.
                if (byteKey < 0) {
                    byteKey = 256 + byteKey;
                }

                return Math.abs(byteKey)%BACKGROUND_COLORS.length;

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when the digest step throws.
            key = key % BACKGROUND_COLORS.length;
        }
        return key;
    }

    private static int colorForKey(int key) {
        return BACKGROUND_COLORS[indexForKey(key)];
    }

    private static int colorAt(int index) {
        return BACKGROUND_COLORS[index];
    }

    private static int textColorForKey(int key) {
        return TEXT_COLORS[indexForKey(key)];
    }

    private static int textColorAt(int index) {
        return TEXT_COLORS[index];
    }

    private void setColorsAndName(int backgroundColor, int textColor, String name) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;

        setName(name);
    }

    private void setColorsFromKey(int key, boolean isGroup, String name) {
        int index = indexForKey(key);
        backgroundColor = colorAt(index);
        textColor = textColorAt(index);

        setName(name);
    }

    /**
     * A null or empty name becomes "Unknown Name", which gives "UN". Splitting on single spaces
     * takes the first letter of the first two non-empty parts: "jane q public" gives "JQ" and "
     * bob" gives "B". A name made only of spaces splits to nothing, which leaves no initials and
     * no layout.
     */
    private void setName(String name) {

        if (TextUtils.isEmpty(name)) {
            name = "Unknown Name";
        }

        // Cleared so the builder never keeps letters from an earlier name.
        initials.setLength(0);

        String[] parts = name.split(" ");
        if (parts.length == 1 && parts[0].length() > 0) {
            initials.append(parts[0].charAt(0));
        } else if (parts.length >= 2) {
            int count = 0;
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].length() > 0) {
                    initials.append(parts[i].charAt(0));
                    count++;
                }

                if (count >= 2)
                    break;
            }
        }

        if (initials.length() > 0) {
            textPaint.setColor(textColor);
            CharSequence text = initials.toString().toUpperCase();
            try {
                // Lays out the text centered across the full size width. The first line's left
                // offset, width and bottom are kept for centering in draw.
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

        // The bounds width is used for both axes, so the circle's diameter and the text centering
        // both follow the width.
        int height = bounds.width();

        canvas.save();
        canvas.translate(bounds.left, bounds.top);

        // draw the background circle
        canvas.drawCircle(height / 2, height / 2, height / 2, circlePaint);

        // draw the text
        if (textLayout != null) {
            // Subtracting textLeft cancels the layout's own centering offset, so the glyphs end up
            // at the middle of the circle.
            canvas.translate((height - textWidth) / 2 - textLeft, (height - textHeight) / 2);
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
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
