/*
 * Supplies images for Html.fromHtml text shown in a TextView. Each image source gets a
 * LevelListDrawable, returned at once with a placeholder at level 0, while an AsyncTask loads the
 * bitmap off the main thread through the image loader from ServiceLocator. When the load ends,
 * onPostExecute adds the bitmap as level 1, scales its bounds to maxWidth, switches levels and
 * sets the TextView text again so the text lays out anew.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import com.allara.teamwork.R;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.widget.TextView;

public class HtmlImageGetter  implements Html.ImageGetter {

    private static final String LOG_TAG = "TbHtmlImageGetter";

    private TextView textView;
    private Context context;
    private int maxWidth;

    public HtmlImageGetter(Context context, TextView textView,
                           int maxWidth) {
        this.context = context;
        this.textView = textView;
        this.maxWidth = maxWidth;
    }

    @Override
    public Drawable getDrawable(String imageUrl) {
        LevelListDrawable mDrawable = new LevelListDrawable();
        final Drawable prevIcon = ContextCompat.getDrawable(context, R.drawable.abc_btn_check_material);

        mDrawable.addLevel(0, 0, prevIcon);
        // Drawable bounds start empty, so without this the placeholder would take no space.
        mDrawable.setBounds(0, 0, prevIcon.getIntrinsicWidth(), prevIcon.getIntrinsicHeight());

        // Each image gets its own task. The TextView passes through execute and is captured in the
        // background method.
        new ImageLoadTask(context, imageUrl, mDrawable).execute(textView);

        return mDrawable;
    }

    class ImageLoadTask extends AsyncTask<TextView, Void, Bitmap> {

        private Context context;
        private String imageUrl;
        private LevelListDrawable placeholder;
        private TextView targetTextView;

        public ImageLoadTask(Context context, String imageUrl, LevelListDrawable placeholder) {
            this.context = context;
            this.imageUrl = imageUrl;
            this.placeholder = placeholder;
        }

        @Override
        protected Bitmap doInBackground(TextView... params) {
            return downloadImage(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            applyBitmap(bitmap);
        }

        protected Bitmap downloadImage(TextView... params) {
            targetTextView = params[0];
            Bitmap bitmap = null;
            try {
                Logger.debug(LOG_TAG, "Downloading the image from: " + imageUrl);
                ImageLoader2 imageLoader = ServiceLocator.getImageLoader(context);
                bitmap = imageLoader.load(imageUrl).get();
            } catch (Exception e) {
                // Leave the bitmap null on failure
            }
            return bitmap;
        }

        protected void applyBitmap(Bitmap bitmap) {
            try {
                //Force drawable level change
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                // This scales the width to exactly maxWidth and keeps the aspect ratio, enlarging
                // small images too: maxWidth 600 and a 200x100 bitmap give 3.0 and bounds of
                // 600x300. If loading failed, bitmap is null, so getWidth throws and the catch
                // keeps the placeholder.
                float multiplier = (float) maxWidth / (float) bitmap.getWidth();
                Logger.debug(LOG_TAG, "multiplier: " + multiplier);
                placeholder.addLevel(1, 1, drawable);
                placeholder.setBounds(0, 0, (int) (bitmap.getWidth() * multiplier), (int) (bitmap.getHeight() * multiplier));
                placeholder.setLevel(1);
                // Setting the same text again forces a new layout, so the changed bounds take
                // effect.
                targetTextView.setText(targetTextView.getText());
            }
            catch(Exception e) {
                // Ignore: keep the placeholder if the image can't be rendered
            }
        }
    }

}
