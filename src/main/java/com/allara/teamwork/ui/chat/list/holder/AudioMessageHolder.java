/*
 * Shows one audio chat message in a recycled list row: a tinted bubble, a play button, a cloud
 * progress button, a duration label and a seek bar. The constructor wires each control to the
 * shared action listener, which receives an event string and the row's adapter position. bind
 * reads the message, its AudioContent metadata and a PagingState to pick colours, icons, duration
 * text and which button is visible. For one status, bind fades the cloud button out and the play
 * button in, then reports CLOUDING_FINISH_EVENT; the animator fields let the next bind cancel that
 * fade.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allara.teamwork.R;

import java.util.Locale;

import mbanje.kurt.fabbutton.FabButton;

import unnamed.AudioContent;
import unnamed.ChatMessageAdapter;
import unnamed.Message;
import unnamed.MessageItem;
import unnamed.PagingState;
import unnamed.StarredMessage;
import unnamed.ViewUtils;

public class AudioMessageHolder extends MessageViewHolder {
    /**
     * Passed as the third argument of listener.onMessageLongClick so one callback can tell which
     * control in the row fired; bubble, cloud, play and seek bar use these on touch, and the
     * finishing fade uses CLOUDING_FINISH_EVENT.
     */
    public static final String BUBBLE_CLICK_EVENT = "EVENT_BUBBLE_CLICK";
    public static final String CLOUD_BUTTON_CLICK_EVENT = "EVENT_CLOUD_BUTTON_CLICK";
    public static final String PLAY_BUTTON_CLICK_EVENT = "EVENT_PLAY_BUTTON_CLICK";
    public static final String CLOUDING_FINISH_EVENT = "EVENT_CLOUDING_FINISH";
    public static final String SEEKBAR_CLICK_EVENT = "EVENT_SEEKBAR_CLICK";

    private View bubbleView;
    private ImageView playButton;
    private FabButton cloudButton;
    private AppCompatSeekBar seekBar;
    private TextView durationText;

    /**
     * Computed once per holder in the constructor and applied to the bubble width on every bind.
     */
    private int maxWidth = 0;

    /**
     * Kept only so a later bind can stop a fade still running from the message this holder showed
     * before; null when no fade is pending.
     */
    private ObjectAnimator hideCloudAnimator;
    private ObjectAnimator showPlayAnimator;

    public AudioMessageHolder(View view, ChatMessageAdapter adapter, ChatMessageAdapter.MessageActionListener actionListener) {
        super(view, adapter, actionListener);

        // Three fifths of the screen width passed through ViewUtils.dpToPx; if that yields 720,
        // maxWidth is 432.
        maxWidth = (int) (ViewUtils.dpToPx(context, context.getResources().getConfiguration().screenWidthDp) * 3.0F / 5.0F);
        bubbleView = itemView.findViewById(R.id.audio_bubble_container);

        bubbleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row being removed or not yet laid out reports NO_POSITION, so the event is
                // dropped rather than sent with an invalid index.
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onMessageLongClick(v, getAdapterPosition(), BUBBLE_CLICK_EVENT, null);
                }
            }
        });

        cloudButton = (FabButton) itemView.findViewById(R.id.btn_cloud);
        cloudButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onMessageLongClick(v, getAdapterPosition(), CLOUD_BUTTON_CLICK_EVENT, null);
                }
            }
        });

        playButton = (ImageView) itemView.findViewById(R.id.btn_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onMessageLongClick(v, getAdapterPosition(), PLAY_BUTTON_CLICK_EVENT, null);
                }
            }
        });

        durationText = (TextView) itemView.findViewById(R.id.text_count);
        seekBar = (AppCompatSeekBar) itemView.findViewById(R.id.seekbar);
        // Every touch event, from down through move to up, sends SEEKBAR_CLICK_EVENT, so one drag
        // can report many times.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onMessageLongClick(v, getAdapterPosition(), SEEKBAR_CLICK_EVENT, null);
                }
                // Returning true consumes the touch, so the seek bar never moves its own thumb;
                // its position comes only from bind.
                return true;
            }
        });
    }

    @Override
    public void bind(MessageItem item, ChatMessageAdapter adapter) {
        super.bind(item, adapter);

        // Listeners are removed before cancel because cancelling calls onAnimationEnd, which would
        // otherwise hide the cloud button and report CLOUDING_FINISH_EVENT for a message this
        // holder no longer shows.
        if (hideCloudAnimator != null) {
            hideCloudAnimator.removeAllListeners();
            hideCloudAnimator.cancel();
            hideCloudAnimator = null;
        }
        if (showPlayAnimator != null) {
            showPlayAnimator.removeAllListeners();
            showPlayAnimator.cancel();
            showPlayAnimator = null;
        }

        Message message = item.getMessage();
        PagingState state = (PagingState) item.getState();
        AudioContent metadata = (AudioContent) message.getMeta();
        Drawable bubbleBackground;

        // Starred messages use the starred bubble colour and the Self text style; all others use
        // the agent colour and style. Both tint the cloud icons to match the bubble.
        if (message instanceof StarredMessage) {
            bubbleBackground = ViewUtils.getTintedDrawable(context,
                    R.drawable.msg_rounded_corner, R.color.chat_self_starred_bubble);

            TextViewCompat.setTextAppearance(durationText, R.style.ChatMessageText_Self);
            cloudButton.setColor(ContextCompat.getColor(context, R.color.chat_audio_accent));
            cloudButton.setIcon(
                    ViewUtils.getTintedDrawable(context, R.drawable.ic_cancel, R.color.chat_self_starred_bubble),
                    ViewUtils.getTintedDrawable(context, R.drawable.ic_download_complete, R.color.chat_self_starred_bubble));

        } else {
            bubbleBackground = ViewUtils.getTintedDrawable(context,
                    R.drawable.msg_rounded_corner, R.color.chat_agent_bubble);

            TextViewCompat.setTextAppearance(durationText, R.style.ChatMessageText_Agent);
            cloudButton.setColor(ContextCompat.getColor(context, R.color.chat_audio_accent));
            cloudButton.setIcon(
                    ViewUtils.getTintedDrawable(context, R.drawable.ic_cancel, R.color.chat_agent_bubble),
                    ViewUtils.getTintedDrawable(context, R.drawable.ic_download_complete, R.color.chat_agent_bubble));
        }

        // contentLayout comes from MessageViewHolder; the bubble and padding are set on every
        // bind, so a recycled row takes the new message's look.
        ViewUtils.setBackgroundCompat(contentLayout, bubbleBackground);

        // Set padding
        int padding = (int) ViewUtils.dpToPx(context, 8);
        contentLayout.setPadding(0, padding, 0, padding);

        // Set bubble width
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // The params object from getLayoutParams is changed in place, giving every audio bubble
        // the same fixed width.
        lp.width = maxWidth;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Set play button icon
        if (state.isLoading()) {
            playButton.setImageDrawable(ViewUtils.getTintedDrawableFromResources(context.getResources(),
                    R.drawable.ic_pause, ContextCompat.getColor(context, R.color.chat_audio_accent)));
        } else {
            playButton.setImageDrawable(ViewUtils.getTintedDrawableFromResources(context.getResources(),
                    R.drawable.ic_play, ContextCompat.getColor(context, R.color.chat_audio_accent)));
        }

        // Set secs
        if (state.isLoading()) { // when playing
            // Traced: getTotalPages 96000 gives floor(100) × 60 = 6000, minute floor(6.0) = 6,
            // second 6 % 60 + 1 = 7, minute 6 / 60 = 0, text "0:07".
            int duration = (int) (Math.floor(state.getTotalPages() / 960.0F) * 60);
            int minute = (int) Math.floor(duration / 1000.0F);
            int second = minute % 60 + 1;
            minute = minute / 60;
            String text = String.format(Locale.getDefault(), "%01d:%02d", minute, second);
            durationText.setText(text);

        } else { // when not playing
            // The metadata duration is split into minutes and seconds, so 75 shows "1:15". For
            // statuses other than 2 and 3 it is always shown, even when zero.
            int d = metadata.getDuration();
            if (message.getStatus() != 2 && message.getStatus() != 3) {
                int minute = d / 60;
                int duration = d % 60;
                String text = String.format(Locale.getDefault(), "%01d:%02d", minute, duration);
                durationText.setVisibility(View.VISIBLE);
                durationText.setText(text);
                playButton.setEnabled(true);

            } else if (d > 0) {
                int minute = d / 60;
                int duration = d % 60;
                String text = String.format(Locale.getDefault(), "%01d:%02d", minute, duration);
                durationText.setVisibility(View.VISIBLE);
                durationText.setText(text);
                playButton.setEnabled(true);

            } else {
                durationText.setVisibility(View.GONE);
                playButton.setEnabled(false);
            }
        }

        // Set message status icon
        switch (message.getStatus()) {
            case 0:
                cloudButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setAlpha(1f);
                break;

            case 1:
                // Status 1 shows the play button at once unless the state is end-reached; then the
                // failed flag marks that the fade has already been started once.
                if (state.isEndReached()) {
                    if (!state.isFailed()) {
                        // Setting the flag before animating makes a rebind of the same item skip
                        // the fade and take the else branch, showing play directly.
                        state.setFailed(true);
                        cloudButton.showProgress(false);

                        ObjectAnimator hideCloud = ObjectAnimator.ofFloat(cloudButton, "alpha", 1f, 0f);
                        hideCloud.setDuration(300);
                        hideCloud.setInterpolator(new LinearInterpolator());
                        // With no adapter position the row is off screen, so both flags are reset
                        // and the final layout is applied without animating; the break leaves the
                        // switch and hideCloud is never started.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) { // when end-reached & view not exists
                            state.setEndReached(false);
                            state.setFailed(false);
                            cloudButton.setVisibility(View.GONE);
                            playButton.setVisibility(View.VISIBLE);
                            playButton.setAlpha(1f);
                            break;
                        }

                        hideCloud.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Alpha goes back to 1 after hiding so the next time this recycled
                                // button is shown it is visible.
                                cloudButton.setVisibility(View.GONE);
                                cloudButton.setAlpha(1f);
                                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                                    listener.onMessageLongClick(cloudButton, getAdapterPosition(), CLOUDING_FINISH_EVENT, null);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        hideCloudAnimator = hideCloud;
                        hideCloud.start();

                        // Runs alongside hideCloud with the same 300 ms length, so the play button
                        // fades in while the cloud fades out.
                        ObjectAnimator showPlay = ObjectAnimator.ofFloat(playButton, "alpha", 0f, 1f);
                        showPlay.setDuration(300);
                        showPlay.setInterpolator(new LinearInterpolator());
                        showPlay.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // Made visible only when the fade starts, so the button isn't
                                // drawn at full alpha before the animation sets it to 0.
                                playButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        showPlayAnimator = showPlay;
                        showPlay.start();
                    } else {
                        cloudButton.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                        playButton.setAlpha(1f);
                    }

                } else {
                    cloudButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setAlpha(1f);
                }
                break;

            case 2:
            case 3:
                cloudButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setAlpha(1f);
                break;

            // Status 4 shows an idle, enabled cloud button in place of play; status 5 resets its
            // icon and shows disabled progress.
            case 4:
                cloudButton.setVisibility(View.VISIBLE);
                cloudButton.setAlpha(1f);
                cloudButton.showProgress(false);
                cloudButton.setEnabled(true);
                playButton.setVisibility(View.GONE);
                break;

            case 5:
                cloudButton.setVisibility(View.VISIBLE);
                cloudButton.resetIcon();
                cloudButton.showProgress(true);
                cloudButton.setAlpha(1f);
                cloudButton.setEnabled(false);
                playButton.setVisibility(View.GONE);
                break;

            default:
                break;
        }

        // The seek bar range and position are read from the paging state on each bind.
        seekBar.setMax(state.getCurrentPage());
        seekBar.setProgress(state.getTotalPages());
    }
}
