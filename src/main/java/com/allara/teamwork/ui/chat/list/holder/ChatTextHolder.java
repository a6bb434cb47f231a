/*
 * Binds a text message row. bind picks the bubble tint and text style by whether the message is a
 * StarredMessage, turns the markdown into spans, merges them with auto-detected web links, and
 * replaces every link span with a click handler that reports to the listener. The link preview
 * gets the same width bound as the bubble. Clicks use getAdapterPosition at click time, so a
 * recycled row reports the position it holds now.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.BoundedLinearLayout;

import unnamed.ChatMessageAdapter;
import unnamed.Message;
import unnamed.MessageItem;
import unnamed.StarredMessage;
import unnamed.TextContent;
import unnamed.TextHelpers;
import unnamed.ViewUtils;

/**
 * Row of a text message (meta type 1): the text as markdown in a bubble, and under it the
 * preview of the link the sender chose. A tap on a link of the text or on the preview goes to
 * the listener as onAvatarClick with EVENT_LINK_CLICK (the url in the bundle) or
 * EVENT_LINK_PREVIEW_CLICK.
 */
public class ChatTextHolder extends MessageViewHolder {

    public static final String LINK_PREVIEW_CLICK_EVENT = "EVENT_LINK_PREVIEW_CLICK";
    public static final String LINK_CLICK_EVENT = "EVENT_LINK_CLICK";

    private BoundedLinearLayout bubbleLayout;
    private TextView messageText;
    private MessageLinkPreviewView linkPreview;
    private int maxWidth;

    public ChatTextHolder(View itemView, ChatMessageAdapter adapter, ChatMessageAdapter.MessageActionListener listener) {
        super(itemView, adapter, listener);
        // Three quarters of the screen width, as the other bubbles.
        maxWidth = (int) ViewUtils.dpToPx(context, context.getResources().getConfiguration().screenWidthDp) * 3 / 4;
        bubbleLayout = (BoundedLinearLayout) itemView.findViewById(R.id.text_bubble_layout);
        bubbleLayout.setBound(maxWidth, 0);
        messageText = (TextView) itemView.findViewById(R.id.msg_text);
        linkPreview = (MessageLinkPreviewView) itemView.findViewById(R.id.link_preview);
        linkPreview.setOnViewListener(new MessageLinkPreviewView.OnPreviewClickListener() {
            @Override
            public void onPreviewClick(View v) {
                if (ChatTextHolder.this.listener != null) {
                    // The preview click passes no bundle; the listener tells it apart from a text
                    // link only by the event string.
                    ChatTextHolder.this.listener.onAvatarClick(v, getAdapterPosition(), LINK_PREVIEW_CLICK_EVENT, null);
                }
            }
        });
    }

    @Override
    public void bind(MessageItem messageItem, ChatMessageAdapter adapter) {
        super.bind(messageItem, adapter);
        Message message = messageItem.getMessage();
        TextContent content = (TextContent) message.getMeta();

        Drawable bubbleDrawable;
        // Style and background are set on every bind, in both branches, because the row may be
        // recycled from a message of the other kind.
        if (message instanceof StarredMessage) {
            bubbleDrawable = ViewUtils.getTintedDrawable(context, R.drawable.chat_bubble, R.color.chat_bubble_dishonored);
            TextViewCompat.setTextAppearance(messageText, R.style.ChatBubbleText_Dishonored);
        } else {
            bubbleDrawable = ViewUtils.getTintedDrawable(context, R.drawable.chat_bubble, R.color.chat_bubble_honored);
            TextViewCompat.setTextAppearance(messageText, R.style.ChatBubbleText_Honored);
        }
        ViewUtils.setBackgroundCompat(bubbleLayout, bubbleDrawable);
        // Padding is set again after the background, since setting a drawable background can
        // replace the view's padding with the drawable's own.
        int paddingH = context.getResources().getDimensionPixelSize(R.dimen.text_message_padding_h);
        int paddingV = context.getResources().getDimensionPixelSize(R.dimen.text_message_padding_v);
        bubbleLayout.setPadding(paddingH, paddingV, paddingH, paddingV);

        String text = content.getText();
        // A null or empty text clears the view so a recycled row shows none of its previous text.
        if (TextUtils.isEmpty(text)) {
            messageText.setText("");
        } else {
            CharSequence html = Html.fromHtml(TextHelpers.convertMarkdown(adapter.getMarkdown(), text));
            SpannableStringBuilder body = new SpannableStringBuilder(TextHelpers.trimSequence(html, 0, html.length()));
            // Markdown links are saved with their ranges before Linkify runs, because Linkify can
            // add its own URL span over the same text, e.g. a markdown link whose label itself
            // looks like an address.
            URLSpan[] markdownLinks = body.getSpans(0, body.length(), URLSpan.class);
            // Ranges are stored in pairs: index 2i is the start and 2i+1 the end of link i, so two
            // links take four ints.
            int[] linkBounds = new int[markdownLinks.length * 2];
            for (int i = 0; i < markdownLinks.length; i++) {
                linkBounds[i * 2] = body.getSpanStart(markdownLinks[i]);
                linkBounds[i * 2 + 1] = body.getSpanEnd(markdownLinks[i]);
            }
            Linkify.addLinks(body, Linkify.WEB_URLS);
            // Restores each markdown link. Every span over its range, including the original, is
            // removed, then the original is set back, so the markdown target wins over any address
            // Linkify read from the label.
            for (int i = 0; i < markdownLinks.length; i++) {
                for (URLSpan found : body.getSpans(linkBounds[i * 2], linkBounds[i * 2 + 1], URLSpan.class)) {
                    body.removeSpan(found);
                }
                body.setSpan(markdownLinks[i], linkBounds[i * 2], linkBounds[i * 2 + 1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Every URL span, from markdown or Linkify, is swapped for a ClickableSpan at the same
            // range so a tap reaches the listener with the url instead of the URLSpan's own
            // handling.
            for (final URLSpan span : body.getSpans(0, body.length(), URLSpan.class)) {
                int start = body.getSpanStart(span);
                int end = body.getSpanEnd(span);
                body.removeSpan(span);
                body.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (ChatTextHolder.this.listener != null) {
                            Bundle args = new Bundle();
                            args.putString("url", span.getURL());
                            ChatTextHolder.this.listener.onAvatarClick(widget, getAdapterPosition(), LINK_CLICK_EVENT, args);
                        }
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            messageText.setText(body);
            // LinkMovementMethod is what makes the ClickableSpans react to taps.
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextContent.LinkPreview preview = content.getLinkPreview();
        // Visibility is set both ways so a recycled row never keeps a preview from another
        // message.
        if (preview != null) {
            linkPreview.setVisibility(View.VISIBLE);
            linkPreview.bindPreview(maxWidth, adapter.getChatSession(), message, preview);
        } else {
            linkPreview.setVisibility(View.GONE);
        }
    }
}
