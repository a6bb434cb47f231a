/*
 * Shows one transaction in a list row and reports row clicks to an optional listener with the
 * adapter position. bind sets the label, a date relative to now, and either the display status
 * alone or, when the transaction needs action, a red alert icon followed by the reference name and
 * status. Dates more than a week old show as day/month/year; newer ones show a time when they fall
 * on today's weekday and the weekday name otherwise.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import com.allara.teamwork.R;

public class TransactionViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    private TextView titleView, dateView, amountView;
    private OnItemClickListener2 listener;

    public TransactionViewHolder(View itemView, OnItemClickListener2 listener) {
        super(itemView);
        this.context = itemView.getContext();
        this.listener = listener;

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, clicks are ignored; the position is read at click time, not at
                // bind time.
                if (TransactionViewHolder.this.listener != null) {
                    TransactionViewHolder.this.listener.onItemClick(v, getAdapterPosition());
                }
            }
        });

        titleView = (TextView) itemView.findViewById(R.id.textView_trans_title);
        dateView = (TextView) itemView.findViewById(R.id.textView_trans_date);
        amountView = (TextView) itemView.findViewById(R.id.textView_trans_amount);
    }

    public void bind(TransactionListItem listItem) {
        RequestDetail transaction = listItem.getTransaction();
        titleView.setText(transaction.getLabel());
        String dateStr = formatRelativeDate(new Date(transaction.getDatetime()));
        dateView.setText(dateStr);
        if (transaction.isRequireAction()) {
            Drawable icon = ViewUtils.getTintedDrawableFromResources(context.getResources(), R.drawable.ic_alert, Color.parseColor("#E53935"));
            // The icon gets square 16 dp bounds in pixels; ImageSpan sizes and draws it from those
            // bounds.
            int size = (int) ViewUtils.dpToPx(context, 16f);
            icon.setBounds(0, 0, size, size);
            String txt = "";
            if (transaction.getRef() != null) {
                // Three spaces separate the reference name from the status; without a reference,
                // only the status follows the icon.
                txt += transaction.getRef().getName() + "   ";
            }
            String postfix = transaction.getDisplayStatus();
            txt += postfix;

            // "X" is a placeholder character replaced by the alert icon
            SpannableString spanStr = new SpannableString("X " + txt);
            ImageSpan imageSpan = new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM) {
                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                    Drawable b = getDrawable();
                    // save and restore keep the translation from affecting later drawing on the
                    // canvas.
                    canvas.save();

                    int fontAscent = paint.getFontMetricsInt().descent;
                    // The icon's bottom is set half a font descent above the line bottom: bottom
                    // 100, an icon 48 px tall and descent 10 give a shift of 100 - 48 - 5 = 47.
                    int transY = bottom - b.getBounds().bottom - fontAscent / 2;

                    canvas.translate(x, transY);
                    b.draw(canvas);
                    canvas.restore();
                }
            };
            // The span covers only the placeholder at index 0.
            spanStr.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            amountView.setText(spanStr, TextView.BufferType.SPANNABLE);
        } else {
            amountView.setText(transaction.getDisplayStatus());
        }
    }

    private String formatRelativeDate(Date date) {
        long todayMillis = new Date().getTime();
        long millisInAWeek = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
        // Only dates strictly more than seven days before now get the full date; dates in the
        // future also take the weekday branch.
        if (todayMillis - date.getTime() > millisInAWeek) {
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            return df.format(date);
        } else {
            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(todayMillis);
            int currentDayOfWeek = today.get(Calendar.DAY_OF_WEEK);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            SimpleDateFormat df;
            // Only weekdays are compared, so a date exactly seven days back shows as a time, like
            // one from today.
            if (currentDayOfWeek == dayOfWeek) {
                df = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                df = new SimpleDateFormat("EEEE", Locale.getDefault());
            }
            return df.format(date);
        }
    }
}
