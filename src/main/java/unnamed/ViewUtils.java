/*
 * Static helpers for Android views. They convert dp to pixels, read theme attributes such as
 * action-bar height and selectable backgrounds, and set backgrounds across API levels. They also
 * convert and tint drawables and bitmaps, hit-test screen coordinates, highlight a search term in
 * spannable text, and measure the screen with fallbacks. The methods are independent and share
 * only the attribute array used for the action-bar height.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import com.allara.teamwork.R;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

public class ViewUtils {
	/**
	 * Attribute array read by getActionBarHeight, so index 0 of the styled array holds
	 * actionBarSize.
	 */
	private static final int[] ACTION_BAR_SIZE_ATTRS = new int[] { R.attr.actionBarSize };

	public static float dpToPx(Context context, float dp) {
		// Scales by display density; at density 2.0, 16 dp gives 32.0 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static int getActionBarHeight(Context context) {
		// Stays 0 when the context, its theme or the styled array is null, or when the theme
		// defines no value for the attribute.
		int actionBarHeight = 0;
		if (context != null) {
			Resources.Theme theme = context.getTheme();
			if (theme != null) {
				TypedArray ta = theme.obtainStyledAttributes(ACTION_BAR_SIZE_ATTRS);
				if (ta != null) {
					actionBarHeight = (int) ta.getDimension(0, 0);
					// The TypedArray is recycled once read, as the framework expects of obtained
					// styled attributes.
					ta.recycle();
				}
			}
		}
		return actionBarHeight;
	}
	
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// Looks up the platform dimension by name at runtime. If no such identifier exists, the id
		// is 0 and the height stays 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
			result = context.getResources().getDimensionPixelSize(resourceId);
		return result;
	}

	@SuppressWarnings("deprecation")
	public static void setBackgroundCompat(View v, Drawable d) {
		// setBackground exists only from API 16, so older devices use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			v.setBackground(d);
		else
			v.setBackgroundDrawable(d);
	}

	@SuppressWarnings("deprecation")
	public static void setBackgroundWithPadding(View v, Drawable d, int left, int top, int right, int bottom) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			v.setBackground(d);
		else
			v.setBackgroundDrawable(d);
		// Padding is set after the background because assigning a background can replace the
		// view's padding with the drawable's own.
		v.setPadding(left, top, right, bottom);
	}
	
	/**
	 * Creates a Bitmap from an arbitrary Drawable.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// A BitmapDrawable's own bitmap is returned as is, so recycling the result also affects
		// the drawable.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		Bitmap bitmap;
		// Drawables without an intrinsic size, such as a plain color, report -1, so a 1x1 bitmap
		// is used instead.
		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			bitmap = Bitmap.createBitmap(
					drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		// Bounds are set to the bitmap size so the drawable fills the whole canvas.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Decodes the specified resource into a Bitmap and tints it with the
	 * given color resource using a multiply color filter.
	 */
	public static BitmapDrawable createTintedBitmap(Context context, int resId, int colorResId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		Bitmap target = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		Paint paint = new Paint();
		int colorTint = ContextCompat.getColor(context, colorResId);
		// MULTIPLY scales each source channel by the tint, so white areas take the tint color and
		// black stays black.
		paint.setColorFilter(new PorterDuffColorFilter(colorTint, PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		// The decoded source is recycled after drawing, since only target is returned.
		bitmap.recycle();
		return new BitmapDrawable(context.getResources(), target);
	}

	public static Drawable getBadgeDrawable(Resources res) {
		// Fetched with a null theme, so theme attributes referenced inside the drawable are not
		// resolved.
		return ResourcesCompat.getDrawable(res, 2130837913, null);
	}
	
	public static Drawable getCheckDrawable(Resources res) {
		return ResourcesCompat.getDrawable(res, R.drawable.ic_check, null);
	}

	public static Drawable getCloseDrawable(Resources res) {
		return ResourcesCompat.getDrawable(res, 2130837668, null);
	}
	
	public static Drawable getTintedDrawable(Context context, int resId, int switchTextColor) {
		Drawable btnDrawable = ResourcesCompat.getDrawable(context.getResources(), resId, null);
		// Wrapping allows tinting on older API levels. mutate keeps the tint from changing other
		// users of the same cached drawable state.
		btnDrawable = DrawableCompat.wrap(btnDrawable);
		DrawableCompat.setTint(btnDrawable.mutate(), ContextCompat.getColor(context, switchTextColor));
		return btnDrawable;
	}
	
	public static Drawable getTintedDrawableFromResources(Resources res, int resId, int switchTextColor) {
		Drawable btnDrawable = ResourcesCompat.getDrawable(res, resId, null);
		btnDrawable = DrawableCompat.wrap(btnDrawable);
		// Unlike getTintedDrawable, switchTextColor here is a color value, not a color resource
		// id.
		DrawableCompat.setTint(btnDrawable.mutate(), switchTextColor);
		return btnDrawable;
	}
	
	public static Drawable getSelectableItemBackground(Context context) {
        int[] attrs = new int[]{ R.attr.selectableItemBackground /* index 0 */ };
        // Resolved from the context's theme, and the array is recycled once the drawable has been
        // taken out.
        TypedArray ta = context.obtainStyledAttributes(attrs);
        Drawable selectableItemBackgroundDrawable = ta.getDrawable(0 /* index */);
        ta.recycle();
		return selectableItemBackgroundDrawable;
	}
	
	public static Drawable getSelectableItemBackgroundBorderless(Context context) {
        int[] attrs = new int[]{ R.attr.selectableItemBackgroundBorderless /* index 0 */ };
        TypedArray ta = context.obtainStyledAttributes(attrs);
        Drawable selectableItemBackgroundDrawable = ta.getDrawable(0 /* index */);
        ta.recycle();
		return selectableItemBackgroundDrawable;
	}
	
	public static Drawable getActionBarItemBackground(Context context) {
        int[] attrs = new int[]{ R.attr.actionBarItemBackground /* index 0 */ };
        TypedArray ta = context.obtainStyledAttributes(attrs);
        Drawable selectableItemBackgroundDrawable = ta.getDrawable(0 /* index */);
        ta.recycle();
		return selectableItemBackgroundDrawable;
	}
	
    /**
     * Compare pointer point (x, y) to child view position and dimension
     * @return true if component pointer hits on certain view
     */
    public static boolean isPointInView(View v, Rect rect, int[] location, int x, int y) {
        // The drawing rect is in view-local coordinates, and offsetting it by the view's screen
        // location makes it comparable with screen coordinates x and y. rect and location are
        // caller-supplied buffers that are overwritten, so repeated calls can reuse them.
        v.getDrawingRect(rect);
        v.getLocationOnScreen(location);
        rect.offset(location[0], location[1]);
        return rect.contains(x, y);
    }
    
	public static SpannableStringBuilder highlightTextAppearance(Context context, String text, SpannableStringBuilder spanString, int highlightedTextAppearance) {
		// Matches case-insensitively with US locale and styles only the first occurrence; the
		// builder passed in is modified and returned. For text "an" in "Banana" the match starts
		// at 1 and the span covers 1 to 3.
		int startIndexOfMatch = spanString.toString().toLowerCase(Locale.US).indexOf(text.toLowerCase(Locale.US));
    	int end = startIndexOfMatch + text.length();
        if (startIndexOfMatch != -1)
        	spanString.setSpan(new TextAppearanceSpan(context, highlightedTextAppearance),
				startIndexOfMatch, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	return spanString;
    }
	
	public static SpannableStringBuilder highlightForegroundColor(String text, SpannableStringBuilder spanString, int color) {
		// Same matching as highlightTextAppearance, here setting the text color of the match.
		int startIndexOfMatch = spanString.toString().toLowerCase(Locale.US).indexOf(text.toLowerCase(Locale.US));
		int end = startIndexOfMatch + text.length();
	    if (startIndexOfMatch != -1)
	    	spanString.setSpan(new ForegroundColorSpan(color), startIndexOfMatch, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanString;
	}
	
	public static SpannableStringBuilder highlightBackgroundColor(String text, SpannableStringBuilder spanString, int color) {
		// Same matching as highlightTextAppearance, here painting a background behind the match.
		int startIndexOfMatch = spanString.toString().toLowerCase(Locale.US).indexOf(text.toLowerCase(Locale.US));
		int end = startIndexOfMatch + text.length();
	    if (startIndexOfMatch != -1)
	    	spanString.setSpan(new BackgroundColorSpan(color), startIndexOfMatch, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanString;
	}
	
	public static int[] getScreenSize(Context context) {
		// Index 0 holds the width and index 1 the height, in pixels.
		int[] screenSize = new int[] { 0, 0 };
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenSize[0] = size.x;
		screenSize[1] = size.y;
		// If getSize gave a zero dimension, the display metrics are tried, and after that the
		// deprecated getWidth and getHeight.
		if (!areNonZero(screenSize, 0, 1)) {
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			screenSize[0] = metrics.widthPixels;
			screenSize[1] = metrics.heightPixels;
		}
		if (!areNonZero(screenSize, 0, 1)) {
			screenSize[0] = display.getWidth();
			screenSize[1] = display.getHeight();
		}
		return screenSize;
	}

	/**
	 * True only when both indexed entries are non-zero.
	 */
	private static boolean areNonZero(int[] array, int indexFirst, int indexSecond) {
		boolean nonZero = true;
		if (array[indexFirst] == 0 || array[indexSecond] == 0)
			nonZero = false;
		return nonZero;
	}

}
