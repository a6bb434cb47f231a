/*
 * Adds ul, ol and li to Html.fromHtml through a stack with one entry per open list: -1 for a ul,
 * and for an ol the number of the last item written.
 */
package unnamed;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders the list tags that Html.fromHtml leaves out in blast and bot-form bodies: each li of a
 * ul starts a line with a bullet, each li of an ol with its number.
 */
public class HtmlTagHandler implements Html.TagHandler {

    private final Deque<Integer> lists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul")) {
            // poll on an empty stack returns null, so a stray closing tag does no harm.
            if (opening) lists.push(-1); else lists.poll();
        } else if (tag.equalsIgnoreCase("ol")) {
            if (opening) lists.push(0); else lists.poll();
        } else if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                // Each item starts on a new line, but no blank line is added when a line has just
                // ended.
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append('\n');
                }
                // The top counter is taken off and pushed back updated: an ol with three li writes
                // "1. ", "2. " and "3. ", and an li outside any list gets a bullet and leaves a -1
                // on the stack.
                Integer counter = lists.poll();
                if (counter == null || counter < 0) {
                    output.append("\u2022 ");
                    lists.push(counter == null ? -1 : counter);
                } else {
                    output.append(Integer.toString(counter + 1)).append(". ");
                    lists.push(counter + 1);
                }
            } else if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                output.append('\n');
            }
        }
    }
}
