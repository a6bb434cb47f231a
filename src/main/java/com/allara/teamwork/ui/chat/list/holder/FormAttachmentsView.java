/*
 * Builds a vertical attachment panel in code: a bold header, then at most three rows, each showing
 * a type icon, the name, an optional size line and an arrow. setAttachments removes and recreates
 * every child, so it can be called again when the view is reused. When the list holds more than
 * three items, the last slot becomes a "more" row instead of a third attachment. Clicks on
 * attachment rows and on the "more" row go to the single OnAttachmentListener, which is read at
 * click time, so it may be set before or after the rows are built.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;

import java.util.ArrayList;

import unnamed.BlastMetaData;
import unnamed.FileIconMap;
import unnamed.FileUtils;
import unnamed.ViewUtils;

public class FormAttachmentsView extends LinearLayout {

    /**
     * Counts every visible slot, the "more" row included, so only two real attachments show once
     * the list is longer than this limit.
     */
    private final static int maxVisibleItems = 3;
    /**
     * May stay null; each click handler checks it and then does nothing.
     */
    private OnAttachmentListener listener;

    public void setOnViewListener(OnAttachmentListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for both row kinds: onAttachmentClick gets the attachment captured when its row was
     * built, while onMoreClick carries no argument, so the receiver has to get the full list from
     * somewhere else.
     */
    public interface OnAttachmentListener {
        // 查看附件
        void onAttachmentClick(BlastMetaData.MessageAttachment attachment);

        // 查看更多
        void onMoreClick();
    }

    public FormAttachmentsView(Context context) {
        super(context);
        initView();
    }

    public FormAttachmentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FormAttachmentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FormAttachmentsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Shared by every constructor, so every way of creating the view gets the vertical stacking
     * the rows depend on and the same light background.
     */
    private void initView() {
        setOrientation(VERTICAL);
        this.setBackgroundColor(Color.parseColor("#FAFAFA"));
    }

    /**
     * Expects a non-null list, since size() is called on it; an empty list leaves only the header.
     * Nothing is reused between calls: every child, the header included, is removed and built
     * again.
     */
    public void setAttachments(ArrayList<BlastMetaData.MessageAttachment> attachments) {
        this.removeAllViews();

        TextView textView = new TextView(getContext());
        TextViewCompat.setTextAppearance(textView, R.style.css);
        textView.setText(getContext().getString(R.string.bf));
        textView.setTextSize(18);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.tb_neutral_80));
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

        // Header padding is 10dp at the sides and 8dp at top and bottom, converted to pixels for
        // setPadding.
        int p1 = (int) ViewUtils.dpToPx(getContext(), 10);
        int p2 = (int) ViewUtils.dpToPx(getContext(), 8);
        textView.setPadding(p1, p2, p1, p2);
        this.addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Caps the loop at three; with two attachments count is 2 and both become ordinary rows.
        int count = attachments.size() < maxVisibleItems ? attachments.size() : maxVisibleItems;
        for (int i = 0; i < count; i++) {

            final BlastMetaData.MessageAttachment attachment = attachments.get(i);

            // Overflow case: with five attachments count is 3, rows 0 and 1 show attachments, each
            // followed by a divider, and slot 2 becomes the "more" row.
            if (attachments.size() > maxVisibleItems) {
                if (i == (count - 1)) {
                    // Adds one because the slot that would have held the third attachment is taken
                    // by this row: five attachments give 5 - 3 + 1 = 3 hidden items.
                    int more = attachments.size() - maxVisibleItems + 1;
                    addMoreRow(getContext(), this, more);
                } else {
                    addAttachmentRow(getContext(), this, attachment, true);
                }
            } else {
                // Without overflow, every row but the last gets a divider, so no divider trails
                // the final row.
                addAttachmentRow(getContext(), this, attachment, i != (count - 1));
            }
        }
    }

    /**
     * Builds one tappable row and appends it to layout, plus a 1px divider below it when line is
     * true.
     */
    private void addAttachmentRow(Context context, LinearLayout layout,
                                  final BlastMetaData.MessageAttachment attachment, boolean line) {
        LinearLayout inner = new LinearLayout(context);
        ViewUtils.setBackgroundCompat(inner, ViewUtils.getSelectableItemBackground(context));
        inner.setOrientation(HORIZONTAL);
        inner.setGravity(Gravity.CENTER_VERTICAL);

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(FileIconMap.getIconForMimeType(attachment.getMimeType()));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(VERTICAL);

        TextView name = new TextView(context);
        TextViewCompat.setTextAppearance(name, R.style.css);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setText(attachment.getName());
        name.setTextSize(14);
        name.setTextColor(ContextCompat.getColor(context, R.color.tb_neutral_80));

        TextView size = new TextView(context);
        TextViewCompat.setTextAppearance(size, R.style.css);
        size.setMaxLines(1);
        size.setEllipsize(TextUtils.TruncateAt.END);
        size.setText(FileUtils.formatByteSize(attachment.getSize()));
        size.setTextSize(14);
        size.setTextColor(ContextCompat.getColor(context, R.color.tb_neutral_60));

        ll.addView(name);
        ll.addView(size);

        // 表单类文件不显示大小
        if (attachment.getMimeType().equals("application/tw-form")
                || attachment.getMimeType().equals("application/tw-article")) {
            // The size TextView is still added and only hidden, so the text column holds the same
            // two children for every MIME type.
            size.setVisibility(View.GONE);
        } else {
            size.setVisibility(View.VISIBLE);
        }

        ImageView icon = new ImageView(context);
        icon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.ic_arrow_right,
                R.color.tb_neutral_60));
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams((int) ViewUtils.dpToPx(context, 36),
                (int) ViewUtils.dpToPx(context, 36));
        params1.leftMargin = (int) ViewUtils.dpToPx(context, 10);
        params1.rightMargin = (int) ViewUtils.dpToPx(context, 8);
        // Zero width with weight 1 gives the name column whatever width the 36dp icon and 24dp
        // arrow, with their margins, leave over, so a long name wraps or ellipsizes instead of
        // pushing the arrow out of the row.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.weight = 1;
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams((int) ViewUtils.dpToPx(context, 24),
                (int) ViewUtils.dpToPx(context, 24));
        params3.leftMargin = (int) ViewUtils.dpToPx(context, 5);
        params3.rightMargin = (int) ViewUtils.dpToPx(context, 5);

        inner.addView(imageView, params1);
        inner.addView(ll, params2);
        inner.addView(icon, params3);

        int p = (int) ViewUtils.dpToPx(context, 8);
        inner.setPadding(0, p, 0, p);
        // The tag stores the attachment on the row view itself; the click handler below uses the
        // captured variable instead.
        inner.setTag(attachment);
        inner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttachmentClick(attachment);
                }
            }
        });

        layout.addView(inner);

        // 添加分割线
        if (line) {
            View view = new View(context);
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.tb_neutral_40));
            // Height 1 is in raw pixels, not dp, so the divider stays one pixel thin at any screen
            // density.
            layout.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        }
    }

    /**
     * Public, so a caller can append the same overflow row to any LinearLayout; count fills the
     * placeholder of string resource bd.
     */
    public void addMoreRow(Context context, LinearLayout layout, int count) {
        TextView textView = new TextView(context);
        TextViewCompat.setTextAppearance(textView, R.style.css);
        ViewUtils.setBackgroundCompat(textView, ViewUtils.getSelectableItemBackground(context));
        textView.setAllCaps(true);
        textView.setText(context.getString(R.string.bd, count));
        textView.setTextSize(14);
        textView.setTextColor(ContextCompat.getColor(context, R.color.tb_neutral_80));
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

        int p1 = (int) ViewUtils.dpToPx(context, 15);
        int p2 = (int) ViewUtils.dpToPx(context, 12);
        textView.setPadding(p1, p2, p1, p2);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMoreClick();
                }
            }
        });

        layout.addView(textView);
    }
}
