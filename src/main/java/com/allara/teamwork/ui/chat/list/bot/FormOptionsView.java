/*
 * Renders a bot form's answer choices as a vertical strip framed by one-pixel dividers, and
 * reports the user's pick to an OptionsChangeListener. showOptions rebuilds every child on each
 * call and picks one of three layouts: a disabled label echoing the first button when the
 * ExpandableState already holds buttons, one tappable label that opens a SelectionDialog when
 * there are more than MAX_INLINE_OPTIONS options, or one tappable row per option otherwise.
 * SelectionDialog wraps each option in a SelectableOption whose selected flag its SelectionAdapter
 * paints and its OK button collects. After a pick, the chosen label is dimmed and disabled, and
 * the listener, if set, receives the chosen BotOption list.
 */
package com.allara.teamwork.ui.chat.list.bot;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;

import java.util.ArrayList;

import unnamed.BlastMetaData;
import unnamed.ExpandableState;
import unnamed.ViewUtils;

/**
 * The constructors only set vertical orientation, so the view has no children until showOptions is
 * called.
 */
public class FormOptionsView extends LinearLayout {

    public interface OptionsChangeListener {
        void onOptionsChanged(ArrayList<BlastMetaData.BotOption> options);
    }

    /**
     * Receiver of chosen answers; while null, a pick still dims and disables the label but nothing
     * is reported.
     */
    private OptionsChangeListener listener;

    public void setOnViewListener(OptionsChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Cut-off between the inline and dialog layouts: 4 options give four inline rows, while 5 give
     * a single select label that opens the dialog.
     */
    private static final int MAX_INLINE_OPTIONS = 4;

    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
    }

    public FormOptionsView(Context context) {
        super(context);
        initView();
    }

    public FormOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FormOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The four-argument LinearLayout constructor exists only from Lollipop, so this overload must
     * not be called on older API levels.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FormOptionsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * state must be non-null because getButtons is always read; options is only read when state
     * has no buttons, so it must be non-null in that case.
     */
    public void showOptions(final ExpandableState state, final ArrayList<BlastMetaData.BotOption> options) {
        // Clearing first keeps repeated calls from stacking dividers and rows; it also drops any
        // dimmed answer shown by a previous call.
        removeAllViews();

        View divider = new View(getContext());
        divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.chat_divider));
        // The divider height is 1 raw pixel, not 1 dp, so it stays a hairline on every screen
        // density.
        addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // Buttons already present: show the first one, disabled.
        if (state.getButtons() != null && state.getButtons().size() > 0) {
            final TextView label = new TextView(getContext());
            label.setGravity(Gravity.CENTER);
            ViewUtils.setBackgroundCompat(label, ViewUtils.getSelectableItemBackground(getContext()));
            label.setGravity(Gravity.CENTER);
            // get(0) is guarded by the size check above; any buttons after the first are not
            // shown.
            label.setText(state.getButtons().get(0).getLabel());
            label.setTextSize(14.0f);
            label.setTextColor(Color.parseColor("#2196F3"));
            int hP = (int) ViewUtils.dpToPx(getContext(), 10);
            int vP = (int) ViewUtils.dpToPx(getContext(), 12);
            label.setPadding(hP, vP, hP, vP);
            // Alpha 0.7 plus setEnabled(false) is the answered look shared by all three branches.
            ViewCompat.setAlpha(label, 0.7f);
            label.setEnabled(false);
            addView(label, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Long Options.
        else if (options.size() > MAX_INLINE_OPTIONS) {
            final TextView label = new TextView(getContext());
            label.setGravity(Gravity.CENTER);
            ViewUtils.setBackgroundCompat(label, ViewUtils.getSelectableItemBackground(getContext()));
            label.setGravity(Gravity.CENTER);
            label.setText(getContext().getString(R.string.action_select));
            label.setTextSize(14.0f);
            label.setTextColor(Color.parseColor("#2196F3"));
            int hP = (int) ViewUtils.dpToPx(getContext(), 10);
            int vP = (int) ViewUtils.dpToPx(getContext(), 12);
            label.setPadding(hP, vP, hP, vP);
            // Each tap builds a new SelectionDialog in single mode, so nothing from an earlier,
            // cancelled dialog is carried over.
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final SelectionDialog dialog = new SelectionDialog(getContext(), options, SelectionDialog.MODE_SINGLE);
                    dialog.setListener(new SelectionDialog.SelectionListener() {
                        @Override
                        public void onConfirm(ArrayList<SelectionDialog.SelectableOption> options) {
                            if (options.size() == 1) {
                                SelectionDialog.SelectableOption option = options.get(0);
                                label.setText(option.getOption().getLabel());
                            } else {
                                // Reached only with two or more entries, e.g. three picks show the
                                // first label followed by the and-more string formatted with 3.
                                String txt = options.get(0).getOption().getLabel() + " " + getContext().getString(R.string.status_and_more_options, options.size());
                                label.setText(txt);
                            }
                            ViewCompat.setAlpha(label, 0.7f);
                            // Disabling the label after a confirm stops the dialog from being
                            // opened again for a second answer.
                            label.setEnabled(false);

                            // Propagate answers.
                            if (FormOptionsView.this.listener != null) {
                                // Unwraps each SelectableOption back to its BotOption, keeping the
                                // dialog's order, which is the order of the input list.
                                ArrayList<BlastMetaData.BotOption> selected = new ArrayList<BlastMetaData.BotOption>();
                                for (SelectionDialog.SelectableOption opt : options) {
                                    selected.add(opt.getOption());
                                }
                                FormOptionsView.this.listener.onOptionsChanged(selected);
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    dialog.show();
                    // The width is set after show(): 0.9 of screenSize[0], e.g. 1080 px gives 972
                    // px, while the height wraps the content.
                    if (dialog.getWindow() != null) {
                        int[] screenSize = ViewUtils.getScreenSize(FormOptionsView.this.getContext());
                        dialog.getWindow().setLayout((int) (screenSize[0] * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
                    }
                }
            });
            addView(label, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Inline Options.
        else {
            // An inner container lets a tap remove its sibling rows without touching the outer top
            // and bottom dividers.
            final LinearLayout list = new LinearLayout(getContext());
            list.setOrientation(LinearLayout.VERTICAL);

            for (int i = 0; i < options.size(); i++) {
                BlastMetaData.BotOption option = options.get(i);

                final TextView label = new TextView(getContext());
                // The row index is kept as a String tag, e.g. "2" for the third option, because
                // the changing loop variable cannot be captured by the click handler.
                label.setTag(Integer.toString(i));
                label.setDuplicateParentStateEnabled(false);
                ViewUtils.setBackgroundCompat(label, ViewUtils.getSelectableItemBackground(getContext()));
                label.setGravity(Gravity.CENTER);
                label.setText(option.getLabel());
                label.setTextSize(14.0f);
                label.setTextColor(Color.parseColor("#2196F3"));
                int hP = (int) ViewUtils.dpToPx(getContext(), 10);
                int vP = (int) ViewUtils.dpToPx(getContext(), 12);
                label.setPadding(hP, vP, hP, vP);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap clears the whole inner list, dividers included, then re-adds only
                        // the tapped label dimmed and disabled, so one answer stays visible and
                        // none can be tapped again.
                        list.removeAllViews();
                        ViewCompat.setAlpha(label, 0.7f);
                        label.setEnabled(false);
                        // Removing all views first detaches the label, which is what allows it to
                        // be added back to the same list.
                        list.addView(label, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        // Propagate answers.
                        if (FormOptionsView.this.listener != null) {
                            // Parses the tag back to an index into the captured options list, e.g.
                            // "2" selects options.get(2).
                            int i = Integer.valueOf((String) label.getTag());
                            ArrayList<BlastMetaData.BotOption> selected = new ArrayList<BlastMetaData.BotOption>();
                            selected.add(options.get(i));
                            FormOptionsView.this.listener.onOptionsChanged(selected);
                        }
                    }
                });
                list.addView(label, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Dividers go only between rows: 3 options give 2 dividers, and the last row
                // relies on the bottom divider.
                if (i < options.size() - 1) {
                    View div = new View(getContext());
                    div.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.chat_divider));
                    list.addView(div, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                }
            }

            addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Added in every branch, so the strip is always closed by a divider below.
        View bottomDivider = new View(getContext());
        bottomDivider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.chat_divider));
        addView(bottomDivider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * AlertDialog built from an inflated layout with a title, a RecyclerView of options, and
     * cancel and OK buttons; the outcome reaches the caller only through SelectionListener.
     */
    private static class SelectionDialog extends AlertDialog {

        interface SelectionListener {
            void onConfirm(ArrayList<SelectableOption> options);

            void onCancel();
        }

        /**
         * Pairs one BotOption with a mutable selected flag that starts false; the adapter reads
         * the flag to paint rows and OK reads it to collect answers.
         */
        class SelectableOption {
            private BlastMetaData.BotOption option;
            private boolean selected;

            public SelectableOption(BlastMetaData.BotOption option) {
                this.option = option;
            }

            public BlastMetaData.BotOption getOption() {
                return option;
            }

            public boolean isSelected() {
                return selected;
            }

            public void setSelected(boolean selected) {
                this.selected = selected;
            }
        }

        static final int MODE_SINGLE = 0;
        static final int MODE_MULTI = 1;

        private SelectionListener listener;

        private void setListener(SelectionListener listener) {
            this.listener = listener;
        }

        /**
         * Mode is fixed by the constructor, so single or multi behaviour holds for the dialog's
         * whole life.
         */
        private int mode = MODE_SINGLE;

        /**
         * This same list object is handed to the adapter, so flag changes made in the click
         * handler are seen by both the adapter and the OK handler.
         */
        private ArrayList<SelectableOption> items = new ArrayList<>();

        SelectionDialog(@NonNull Context context, ArrayList<BlastMetaData.BotOption> items, int mode) {
            super(context);

            for (BlastMetaData.BotOption item : items) {
                this.items.add(new SelectableOption(item));
            }

            this.mode = mode;

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated with no parent and handed to setView at the end of the
            // constructor, so the dialog's content is fixed before show().
            View mView = inflater.inflate(R.layout.v_bot_options_dialog, null);

            TextView title = (TextView) mView.findViewById(R.id.title);
            title.setText(getContext().getString(R.string.action_select));

            RecyclerView list = (RecyclerView) mView.findViewById(R.id.list);
            final SelectionAdapter adapter = new SelectionAdapter(getContext(), this.items);
            adapter.setOnItemClickListener(new SelectionAdapter.ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    SelectableOption item = adapter.getItem(position);
                    // Single mode keeps exactly one option selected; multi mode toggles.
                    if (SelectionDialog.this.mode == MODE_SINGLE) {
                        // Tapping the row that is already chosen returns early, so a single-mode
                        // selection can only be moved, never cleared.
                        if (item.isSelected()) {
                            return;
                        }

                        item.setSelected(true);

                        // Clears every other flag by reference, e.g. tapping row 3 after row 1
                        // leaves only row 3 selected.
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            SelectableOption opt = adapter.getItem(i);
                            if (opt == item) {
                                continue;
                            } else {
                                opt.setSelected(false);
                            }
                        }

                        // Any row may have lost its flag, so the whole range is rebound rather
                        // than tracking the previous choice.
                        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                    } else {
                        item.setSelected(!item.isSelected());
                        // In multi mode only the tapped row changes, so only that position is
                        // rebound.
                        adapter.notifyItemChanged(position);
                    }
                }
            });
            list.setAdapter(adapter);
            list.setOverScrollMode(View.OVER_SCROLL_NEVER);
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            RecyclerView.ItemAnimator animator = list.getItemAnimator();
            // Turning off change animations stops rebound rows from cross-fading each time the
            // selection moves.
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
            list.setItemAnimator(animator);

            TextView cancel = (TextView) mView.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is told before dismiss, so the caller reacts while the dialog
                    // is still showing.
                    if (SelectionDialog.this.listener != null) {
                        SelectionDialog.this.listener.onCancel();
                    }
                    SelectionDialog.this.dismiss();
                }
            });

            TextView ok = (TextView) mView.findViewById(R.id.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gathers the checked options in list order; in single mode this is at most
                    // one.
                    ArrayList<SelectableOption> selected = new ArrayList<>();
                    for (SelectableOption option : SelectionDialog.this.items) {
                        if (option.isSelected()) {
                            selected.add(option);
                            continue;
                        }
                    }

                    if (SelectionDialog.this.listener != null) {
                        // An empty selection, e.g. OK pressed before tapping any row, is reported
                        // as onCancel, so onConfirm never receives an empty list.
                        if (selected.size() > 0) {
                            SelectionDialog.this.listener.onConfirm(selected);
                        } else {
                            SelectionDialog.this.listener.onCancel();
                        }
                    }
                    // The dialog closes whether or not anything was chosen and whether or not a
                    // listener is set.
                    SelectionDialog.this.dismiss();
                }
            });

            setView(mView);
        }

        /**
         * Binds the dialog's own SelectableOption list rather than a copy, so a flag changed by
         * the click handler shows on the next bind.
         */
        private static class SelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

            private LayoutInflater inflater;
            private ArrayList<SelectableOption> items;

            interface ItemClickListener {
                void onItemClick(int position);
            }

            private ItemClickListener listener;

            /**
             * Must be called before any holder is created, since each holder copies the listener
             * when it is built and a later call does not reach existing holders.
             */
            public void setOnItemClickListener(ItemClickListener listener) {
                this.listener = listener;
            }

            private SelectionAdapter(Context context, ArrayList<SelectableOption> items) {
                inflater = LayoutInflater.from(context);
                this.items = items;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = inflater.inflate(R.layout.vh_bot_options_selection, parent, false);
                return new SelectionViewHolder(view, listener);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                SelectableOption option = items.get(position);
                SelectionViewHolder h = ((SelectionViewHolder) holder);
                h.bind(option);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            public SelectableOption getItem(int position) {
                return items.get(position);
            }

            private class SelectionViewHolder extends RecyclerView.ViewHolder {

                private View root;
                private TextView label;
                private ItemClickListener clickListener;

                SelectionViewHolder(View itemView, ItemClickListener listener) {
                    super(itemView);
                    clickListener = listener;
                    root = itemView;
                    root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (SelectionViewHolder.this.clickListener != null) {
                                // getAdapterPosition gives the row's current place in the adapter,
                                // not the position it had when the holder was first bound.
                                SelectionViewHolder.this.clickListener.onItemClick(getAdapterPosition());
                            }
                        }
                    });
                    label = (TextView) itemView.findViewById(R.id.label);
                }

                /**
                 * Both background branches are set on every bind because holders are recycled and
                 * would otherwise keep another row's highlight.
                 */
                public void bind(SelectableOption option) {
                    if (option.isSelected()) {
                        root.setBackgroundColor(Color.parseColor("#B2DFDB"));
                    } else {
                        root.setBackgroundColor(Color.WHITE);
                    }

                    label.setText(option.getOption().getLabel());
                }
            }
        }
    }
}
