/*
 * Draws a text bubble for a message that can no longer be shown. The text reads "forbidden" for a
 * starred message and "deleted" for any other, and a tinted close icon is drawn at its start
 * through an ImageSpan. The constructor caps the bubble width, and bind restyles the bubble and
 * rebuilds the text each time.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.widget.TextViewCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.BoundedLinearLayout;

import unnamed.ChatMessageAdapter;
import unnamed.Message;
import unnamed.MessageItem;
import unnamed.StarredMessage;
import unnamed.ViewUtils;

public class StatusBubbleHolder extends MessageViewHolder {

    /**
     * This field is static, so every instance shares it. Each constructor recomputes it from the
     * current screen width.
     */
    private static int maxWidth;

    public BoundedLinearLayout bubbleLayout;
    public TextView messageText;

    public StatusBubbleHolder(View itemView, ChatMessageAdapter adapter, ChatMessageAdapter.MessageActionListener listener) {
        super(itemView, adapter, listener);
        // The pixel width is truncated to an int before the integer multiply and divide. A 1080px
        // screen gives 1080*3/4 = 810.
        maxWidth = (int) ViewUtils.dpToPx(context, context.getResources().getConfiguration().screenWidthDp) * 3 / 4;

        bubbleLayout = (BoundedLinearLayout) itemView.findViewById(R.id.text_bubble_layout);
        // The bubble layout is bounded to maxWidth, with 0 passed as the second bound.
        bubbleLayout.setBound(maxWidth, 0);
        messageText = (TextView) itemView.findViewById(R.id.msg_text);
    }

    @Override
    public void bind(MessageItem messageItem, ChatMessageAdapter adapter) {
        super.bind(messageItem, adapter);

        final Message message = messageItem.getMessage();

        // Set bubble background
        Drawable bubbleDrawable;
        if (message instanceof StarredMessage) {
            bubbleDrawable = ViewUtils.getTintedDrawable(context, R.drawable.chat_bubble, R.color.chat_bubble_dishonored);
            TextViewCompat.setTextAppearance(messageText, R.style.ChatBubbleText_Dishonored);
        } else {
            bubbleDrawable = ViewUtils.getTintedDrawable(context, R.drawable.chat_bubble, R.color.chat_bubble_honored);
            TextViewCompat.setTextAppearance(messageText, R.style.ChatBubbleText_Honored);
        }
        ViewUtils.setBackgroundCompat(bubbleLayout, bubbleDrawable);

        // Set bubble padding
        int paddingH = context.getResources().getDimensionPixelSize(R.dimen.text_message_padding_h);
        int paddingV = context.getResources().getDimensionPixelSize(R.dimen.text_message_padding_v);
        bubbleLayout.setPadding(paddingH, paddingV, paddingH, paddingV);

        // Setup status icon
        Drawable statusDrawable = ViewUtils.getTintedDrawable(context, R.drawable.ic_close, R.color.translucent);
        String statusText;
        if (message instanceof StarredMessage) {
            statusText = context.getString(R.string.messages_item_forbidden);
        } else {
            statusText = context.getString(R.string.messages_item_deleted);
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(statusText);
        statusDrawable.setBounds(0, 0, context.getResources().getDimensionPixelSize(R.dimen.normal_icon_size),
                context.getResources().getDimensionPixelSize(R.dimen.normal_icon_size));
        // "X " is placeholder text. The span covering index 0 to 1 replaces the X with the icon,
        // and the space keeps a gap before the status text.
        builder.insert(0, "X ");
        builder.setSpan(new ImageSpan(statusDrawable, DynamicDrawableSpan.ALIGN_BOTTOM) {
            @Override
            public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
                Drawable b = getDrawable();
                canvas.save();

                int drawableTop;
                Paint.FontMetricsInt fm = paint.getFontMetricsInt();
                // The icon's bottom is first aligned with the line bottom, then shifted up by half
                // the font descent. With bottom 60, a 48px icon and descent 10, the drawable is
                // drawn at y = 12 - 5 = 7.
                drawableTop = bottom - b.getBounds().bottom;  // align bottom to bottom


                canvas.translate(x, drawableTop - fm.descent/2);
                b.draw(canvas);
                canvas.restore();
            }
        }, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        messageText.setText(builder, TextView.BufferType.SPANNABLE);
    }
}
