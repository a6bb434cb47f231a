/*
 * Marks a mention inside text as a clickable span that carries the mentioned user and reports taps
 * to a listener. Its look follows the selected flag: selected draws white text on the accent
 * background, otherwise accent-colored text on a transparent background, never underlined.
 */
package com.allara.teamwork.ui.chat.view.mention;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import unnamed.TextContent;

public class MentionSpan extends ClickableSpan {
    public interface OnMentionSpanClickListener {
        public void onSpanClick(MentionSpan mentionSpan);
    }

    private TextContent.Mentions.Mention user;

    public TextContent.Mentions.Mention getUser() {
        return user;
    }

    private OnMentionSpanClickListener listener;

    private boolean selected;

    public boolean isSelected() {
        return selected;
    }
    /**
     * Only changes the flag; the new colors appear when the text is next drawn and updateDrawState
     * runs.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public MentionSpan(TextContent.Mentions.Mention user, OnMentionSpanClickListener listener) {
        this.user = user;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (null != listener) {
            listener.onSpanClick(this);
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        if (selected) {
            ds.setColor(Color.WHITE);
            ds.bgColor = Color.parseColor("#00A0DC");
        } else {
            ds.setColor(Color.parseColor("#00A0DC"));
            ds.bgColor = Color.TRANSPARENT;
        }
        ds.setUnderlineText(false);
    }
}
