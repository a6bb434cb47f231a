package unnamed;

import android.graphics.Rect;
import android.widget.TextView;

import com.commonsware.cwac.anddown.AndDown;

public class TextHelpers {

    public static String convertMarkdown(AndDown anddown, String text){
        String htmlContent = anddown.markdownToHtml(text);
        // replaceAll takes a regex, but these tags hold no metacharacters and match literally.
        // Only an exact <li><p> pair is unwrapped.
        htmlContent = htmlContent.replaceAll("<li><p>","<li>");
        htmlContent = htmlContent.replaceAll("</p></li>","</li>");
        return htmlContent;
    }

    /**
     * Trims leading and trailing whitespace from the range [start, end) of a CharSequence.
     *
     * @param cs the sequence to trim
     * @return the trimmed sub-sequence
     */
    public static CharSequence trimSequence(final CharSequence cs, final int start, final int end) {
        int startIndex = start;
        int endIndex = end;

        // Requires 0 <= start <= end <= cs.length(). An all-whitespace range yields an empty
        // sequence. For example, "  ab " over [0,5) gives "ab".
        while ((startIndex < endIndex) && (Character.isWhitespace(cs.charAt(startIndex)))) {
            startIndex++;
        }
        while ((endIndex > startIndex) && (Character.isWhitespace(cs.charAt(endIndex - 1)))) {
            endIndex--;
        }

        return cs.subSequence(startIndex, endIndex);
    }

    // Number of units of the given width needed to hold the text, rounded up
    public static int measureTextUnits(TextView textView, float unitWidth, String text) {
        Rect rect = new Rect();
        textView.getPaint().getTextBounds(text, 0, text.length(), rect);
        // Width 250 with unitWidth 100 gives 3. A zero unitWidth gives Integer.MAX_VALUE for a
        // nonzero width and 0 for a zero width.
        return (int) Math.ceil((float) (Math.floor(rect.width()) / unitWidth));
    }

}
