/*
 * Shows bot reply options as a horizontally scrolling row of shadowed chips, with a row underneath
 * holding left and right "more" hints. showOptions rebuilds all children on each call, adding the
 * scroll view with the chips first and the hint row below it, and a scroll listener sets each
 * hint's visibility from the scroll offset. A tap on a chip only logs the option's value, and a
 * long press shows the full label in a popup under the chip, which matters when a label is cut
 * short at MAX_LABEL_WIDTH_DP.
 */
package com.allara.teamwork.ui.chat.list.bot;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.HorizontalScrollViewWithListener;

import java.util.ArrayList;

import unnamed.BlastMetaData;
import unnamed.Logger;
import unnamed.ViewUtils;

public class OptionsView extends LinearLayout {

    public interface OptionListener {
        void onOptionSelected(BlastMetaData.BotOption option);
    }

    /**
     * Labels wider than 200 dp are cut to one line with an end ellipsis; the long-press popup
     * shows the full text.
     */
    private static final int MAX_LABEL_WIDTH_DP = 200;

    private OptionListener listener;

    public void setOnOptionsListener(OptionListener listener) {
        this.listener = listener;
    }

    public OptionsView(Context context) {
        super(context);
        initView();
    }

    /**
     * The four-argument LinearLayout constructor exists only from Lollipop, so this overload must
     * not be called on older API levels.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OptionsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public OptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public OptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * options must be non-null; an empty list gives an empty chip row, but the hint row is still
     * added below it.
     */
    public void showOptions(ArrayList<BlastMetaData.BotOption> options) {
        removeAllViews();

        // outer scrolls the chips, while inner holds the hints outside the scroll view, so the
        // hints stay in place as the chips move.
        HorizontalScrollViewWithListener outer = new HorizontalScrollViewWithListener(getContext());
        outer.setHorizontalScrollBarEnabled(false);
        outer.setVerticalScrollBarEnabled(false);
        RelativeLayout inner = new RelativeLayout(getContext());

        // LEFT.
        int size = (int) ViewUtils.dpToPx(getContext(), 12);
        LinearLayout lay1 = new LinearLayout(getContext());
        lay1.setOrientation(LinearLayout.HORIZONTAL);
        lay1.setGravity(Gravity.CENTER_VERTICAL);
        ImageView i1 = new ImageView(getContext());
        i1.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_chevron_left_black_24dp, R.color.bot_options_more));
        TextView t1 = new TextView(getContext());
        t1.setText("more");
        t1.setTextSize(10.0f);
        t1.setTextColor(ContextCompat.getColor(getContext(), R.color.bot_options_more));
        lay1.addView(i1, new LinearLayout.LayoutParams(size, size));
        lay1.addView(t1);

        // RIGHT.
        LinearLayout lay2 = new LinearLayout(getContext());
        lay2.setOrientation(LinearLayout.HORIZONTAL);
        lay2.setGravity(Gravity.CENTER_VERTICAL);
        ImageView i2 = new ImageView(getContext());
        i2.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_chevron_right_black_24dp, R.color.bot_options_more));
        TextView t2 = new TextView(getContext());
        t2.setText("more");
        t2.setTextSize(10.0f);
        t2.setTextColor(ContextCompat.getColor(getContext(), R.color.bot_options_more));
        // The text is added before the icon so that the right chevron sits on the outer edge,
        // mirroring the left hint.
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(size, size);
        lay2.addView(t2);
        lay2.addView(i2, rightParams);

        // The left padding matches the chat message padding so the left hint lines up with the
        // first chip; the right side gets 5 dp.
        inner.setPadding(getContext().getResources().getDimensionPixelSize(R.dimen.chat_messages_padding), 0, (int) ViewUtils.dpToPx(getContext(), 5), 0);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        inner.addView(lay1, params1);
        inner.addView(lay2, params2);

        // Show the "more" hints only while there is content to scroll to on that side.
        outer.setOnScrollListener(new HorizontalScrollViewWithListener.OnScrollListener() {
            @Override
            public void onScroll(int l, int t, int oldl, int oldt) {
                // The last child of outer is the chip list added below, so its right edge is the
                // full content width.
                View view = outer.getChildAt(outer.getChildCount() - 1);

                // There is 20 px of slack: at an offset of 15 px the left hint is hidden, at 25 px
                // it shows.
                if (l <= 20) {
                    lay1.setVisibility(View.INVISIBLE);
                } else {
                    lay1.setVisibility(View.VISIBLE);
                }

                // For a content right edge of 1000 px in a 400 px wide view the largest offset is
                // 600, so the right hint is removed once l reaches 580; GONE drops its space,
                // while the left hint's INVISIBLE keeps it.
                if (l >= view.getRight() - outer.getWidth() - 20) {
                    lay2.setVisibility(View.GONE);
                } else {
                    lay2.setVisibility(View.VISIBLE);
                }
            }
        });
        // The row starts at offset 0, so the left hint begins hidden until a scroll moves past the
        // slack.
        lay1.setVisibility(View.INVISIBLE);

        LinearLayout list = new LinearLayout(getContext());
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.chat_messages_padding);
        list.setPadding(padding, (int) ViewUtils.dpToPx(getContext(), 3), padding, (int) ViewUtils.dpToPx(getContext(), 1));
        list.setOrientation(LinearLayout.HORIZONTAL);

        for (final BlastMetaData.BotOption option : options) {
            FrameLayout frame = new FrameLayout(getContext());
            frame.setBackgroundResource(R.drawable.shadow);

            frame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info("Bot", "Bot Choice: " + option.getValue());
                }
            });

            // Returning true consumes the long press, so no click is logged after the tooltip
            // opens.
            frame.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTooltip(v, option.getLabel());
                    return true;
                }
            });

            LinearLayout outerLay = new LinearLayout(getContext());
            outerLay.setOrientation(LinearLayout.VERTICAL);

            // The borderless ripple sits on the inner layout, so it draws over the frame's shadow
            // background.
            ViewUtils.setBackgroundCompat(outerLay, ViewUtils.getSelectableItemBackgroundBorderless(getContext()));

            int hP = (int) ViewUtils.dpToPx(getContext(), 15);
            int vP = (int) ViewUtils.dpToPx(getContext(), 5);
            outerLay.setPadding(hP, vP, hP, vP);

            TextView label = new TextView(getContext());
            label.setMaxWidth((int) ViewUtils.dpToPx(getContext(), MAX_LABEL_WIDTH_DP));
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setText(option.getLabel());
            label.setTextSize(12.0f);
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.bot_options_more));
            outerLay.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            frame.addView(outerLay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Every chip, the last included, gets an 8 dp right margin.
            params.rightMargin = (int) ViewUtils.dpToPx(getContext(), 8);
            list.addView(frame, params);
        }
        // A WRAP_CONTENT width lets the chip row grow wider than the screen, which is what makes
        // horizontal scrolling possible.
        outer.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Adding order sets the vertical stack: chips on top, hints underneath.
        addView(outer, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(inner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * A new PopupWindow is built on every long press; the transparent background drawable with
     * setFocusable(true) lets an outside tap or back press close it, while the TextView's own
     * background draws the bubble.
     */
    private void showTooltip(View anchor, String text) {
        PopupWindow tooltip = new PopupWindow(getContext());
        TextView tooltipText = new TextView(getContext());
        tooltipText.setBackgroundResource(R.drawable.shadow_states);
        tooltipText.setText(text);
        tooltipText.setTextSize(12.0f);
        tooltipText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_white));
        int padding = (int) ViewUtils.dpToPx(getContext(), 8);
        tooltipText.setPadding(padding, padding, padding, padding);
        tooltip.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tooltip.setFocusable(true);
        tooltip.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        tooltip.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        tooltip.setContentView(tooltipText);
        // The popup opens 5 dp below the chip and is aligned to its left edge.
        tooltip.showAsDropDown(anchor, 0, (int) ViewUtils.dpToPx(getContext(), 5));
    }
}
