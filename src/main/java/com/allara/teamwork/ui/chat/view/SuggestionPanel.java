/*
 * Drives the link preview above the input. querySuggestion finds an address in the text,
 * setFilterText fetches that page on an AsyncTask, and a usable result is handed to the quote
 * listener. The panel draws a preview only once setQuote is called. Only the fetch for the latest
 * address is delivered, because a new request cancels the old task and results are compared with
 * filterText. reset clears all state and stops a running fetch.
 */
package com.allara.teamwork.ui.chat.view;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.R;

import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import unnamed.LinkPreviewParser;
import unnamed.TextContent;

/**
 * The link preview above the input: when the text holds a web address, the page is read (its
 * og: meta tags, with jsoup) and shown here, and the preview goes with the message as its quote.
 * The close button drops it.
 */
public class SuggestionPanel {

    public interface OnQuoteSelectedListener {
        void onQuoteSelected(TextContent.LinkPreview quote);
    }

    public interface OnActionListener {
        void onSubmit();

        void onDismiss();
    }

    /**
     * Pairs of the key stored in the preview's JSON and the meta property read from the page.
     * readPreview walks them in order and keeps only non-empty values.
     */
    private static final String[][] TAGS = {
            {LinkPreviewParser.OG_URL, LinkPreviewParser.META_OG_URL},
            {LinkPreviewParser.OG_TYPE, LinkPreviewParser.META_OG_TYPE},
            {LinkPreviewParser.OG_TITLE, LinkPreviewParser.META_OG_TITLE},
            {LinkPreviewParser.OG_DESCRIPTION, LinkPreviewParser.META_OG_DESCRIPTION},
            {LinkPreviewParser.OG_SITE_NAME, LinkPreviewParser.META_OG_SITE_NAME},
            {LinkPreviewParser.OG_IMAGE, LinkPreviewParser.META_OG_IMAGE},
            {LinkPreviewParser.OG_IMAGE_WIDTH, LinkPreviewParser.META_OG_IMAGE_WIDTH},
            {LinkPreviewParser.OG_IMAGE_HEIGHT, LinkPreviewParser.META_OG_IMAGE_HEIGHT},
            {LinkPreviewParser.OG_VIDEO_URL, LinkPreviewParser.META_OG_VIDEO_URL},
            {LinkPreviewParser.OG_VIDEO_WIDTH, LinkPreviewParser.META_OG_VIDEO_WIDTH},
            {LinkPreviewParser.OG_VIDEO_HEIGHT, LinkPreviewParser.META_OG_VIDEO_HEIGHT},
            {LinkPreviewParser.OG_VIDEO_DURATION, LinkPreviewParser.META_OG_VIDEO_DURATION},
    };

    private View panel;
    private TextView titleView;
    private TextView descriptionView;
    private OnQuoteSelectedListener quoteListener;
    private OnActionListener actionListener;
    /**
     * The address of the most recent fetch; a result for any other address is dropped.
     */
    private String filterText;
    /**
     * Plain text shown by refresh when no quote is set.
     */
    private String text;
    private TextContent.LinkPreview quote;
    private AsyncTask<String, Void, TextContent.LinkPreview> fetchTask;

    public SuggestionPanel(View root) {
        panel = root.findViewById(R.id.suggestion_panel);
        titleView = (TextView) root.findViewById(R.id.suggestion_title);
        descriptionView = (TextView) root.findViewById(R.id.suggestion_description);
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onSubmit();
                }
            }
        });
        root.findViewById(R.id.suggestion_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close sends a null quote to the listener, hides the panel, then reports
                // onDismiss. The panel's own quote field is left as it is.
                if (quoteListener != null) {
                    quoteListener.onQuoteSelected(null);
                }
                hide();
                if (actionListener != null) {
                    actionListener.onDismiss();
                }
            }
        });
    }

    public void setOnQuoteSelectedListener(OnQuoteSelectedListener listener) {
        this.quoteListener = listener;
    }

    public void setOnActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * The first web address in the text, or null.
     */
    public String querySuggestion(String input) {
        if (TextUtils.isEmpty(input)) {
            return null;
        }
        // WEB_URL also matches addresses written without a scheme, which is why readPreview may
        // have to add one.
        Matcher matcher = Patterns.WEB_URL.matcher(input);
        return matcher.find() ? matcher.group() : null;
    }

    public String getFilterText() {
        return filterText;
    }

    /**
     * Starts reading the page of this address; its preview replaces the one shown.
     */
    public void setFilterText(String url) {
        filterText = url;
        // cancel(true) interrupts the old fetch, and a cancelled task never reaches onPostExecute.
        // The filterText check below covers results already posted.
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        fetchTask = new AsyncTask<String, Void, TextContent.LinkPreview>() {
            @Override
            protected TextContent.LinkPreview doInBackground(String... urls) {
                return readPreview(urls[0]);
            }

            @Override
            protected void onPostExecute(TextContent.LinkPreview preview) {
                // Example: after a fetch for address A is replaced by one for B, a late result for
                // A fails this test and is dropped.
                if (preview != null && quoteListener != null && preview.getUrl().equals(filterText)) {
                    quoteListener.onQuoteSelected(preview);
                }
            }
        };
        fetchTask.execute(url);
    }

    /**
     * The og: tags of the page, or for an image the type "tb:image"; null when the page cannot
     * be read.
     */
    static TextContent.LinkPreview readPreview(String url) {
        String address = url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;
        try {
            // ignoreContentType lets jsoup fetch non-HTML responses such as images instead of
            // throwing. The timeout is in milliseconds.
            Connection.Response response = Jsoup.connect(address).ignoreContentType(true).timeout(10000).execute();
            String contentType = response.contentType();
            JSONObject tags;
            // An image response is not parsed; the preview records only its type.
            if (contentType != null && contentType.startsWith("image")) {
                tags = LinkPreviewParser.createTypeJson(LinkPreviewParser.TB_IMAGE);
            } else {
                Document document = response.parse();
                tags = new JSONObject();
                for (String[] tag : TAGS) {
                    String value = LinkPreviewParser.selectMetaContent(document, tag[1]);
                    if (!TextUtils.isEmpty(value)) {
                        tags.put(tag[0], value);
                    }
                }
                // Without og:title the HTML title is used, so pages lacking og tags still get a
                // heading.
                if (!tags.has(LinkPreviewParser.OG_TITLE) && !TextUtils.isEmpty(document.title())) {
                    tags.put(LinkPreviewParser.OG_TITLE, document.title());
                }
            }
            return new TextContent.LinkPreview(url, tags);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, network or JSON, ends here with null, which onPostExecute ignores.
        return null;
    }

    public TextContent.LinkPreview getSelectedQuote() {
        return quote;
    }

    public void setQuote(TextContent.LinkPreview quote) {
        this.quote = quote;
        // Setting a quote redraws at once. setText does not, so call refresh after it.
        refresh();
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Shows the quote's title and description, or the text set, or nothing.
     */
    public void refresh() {
        // A quote wins over plain text. Its title falls back to the address when og:title is
        // missing or empty.
        if (quote != null) {
            String title = LinkPreviewParser.optValue(quote.getMetaTags(), LinkPreviewParser.OG_TITLE);
            titleView.setText(TextUtils.isEmpty(title) ? quote.getUrl() : title);
            descriptionView.setText(LinkPreviewParser.optValue(quote.getMetaTags(), LinkPreviewParser.OG_DESCRIPTION));
            panel.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(text)) {
            titleView.setText(text);
            descriptionView.setText("");
            panel.setVisibility(View.VISIBLE);
        } else {
            panel.setVisibility(View.GONE);
        }
    }

    /**
     * Clears state without redrawing or hiding, so call refresh or hide to update the view.
     */
    public void reset() {
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        filterText = null;
        text = null;
        quote = null;
    }

    public void hide() {
        panel.setVisibility(View.GONE);
    }
}
