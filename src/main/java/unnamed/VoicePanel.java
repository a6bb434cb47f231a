/*
 * Runs a press-and-hold voice recorder. On touch-down, once the permission helper returns true, it
 * restyles the panel, stops recorderController and opens a recording in audioController with the
 * current reply message. Dragging off the button switches to a release-to-cancel look with a color
 * reveal; moving back restores it. Releasing on the button archives the recording and clears the
 * reply, while releasing elsewhere removes it. updateElapsed takes elapsed milliseconds and
 * updates the timer text, the counter and the warning vibrations.
 */
package unnamed;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import at.markushi.ui.RevealColorView;

import org.json.JSONObject;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.chat.MessagePlaybackSession;
import com.allara.teamwork.ui.chat.MusicPlayerController;

public class VoicePanel {
    /**
     * 内部引用
     */
    private ChatHost chatHost;

    /**
     * 消息操作面板
     */
    private View recordOverlay;

    /**
     * 录音控件
     */
    private RevealColorView revealView;
    private FrameLayout recordButton;
    private ImageView recordIcon;
    private TextView timerText;

    //录音区域
    private Rect buttonRect = new Rect();
    /**
     * buttonRect and buttonLocation are scratch buffers reused by every isPointInView check
     * against the record button.
     */
    private int[] buttonLocation = new int[2];

    // Flags
    private boolean cancelled;

    /**
     * The fragment's draft controller. It opens, archives and removes recordings, and its message
     * counter holds the last whole second shown.
     */
    private MessagePlaybackSession audioController;
    private MusicPlayerController recorderController;

    private Vibrator vibrator;

    public VoicePanel(View parent, ChatHost host) {
        chatHost = host;

        // Both controllers come from the fragment, so the fragment must be available when this
        // panel is constructed.
        audioController =  getChatFragment().getDraftController();

        recorderController = getChatFragment().getChatSender();

        // Vibrator
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // 初始化UI控件
        bindViews(parent);
    }

    private void bindViews(View root) {
        // 绑定UI控件
        recordOverlay = root.findViewById(R.id.fragment_chat_record_layout);
        revealView = (RevealColorView) root.findViewById(R.id.reveal);
        // Hide RevealView When Layout Instantiated
        revealView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
                    revealView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    revealView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Hide
                revealView.setVisibility(View.GONE);
            }
        });
        timerText = (TextView) root.findViewById(R.id.fragment_chat_record_hint2);
        recordButton = (FrameLayout) root.findViewById(R.id.fragment_chat_record);
        recordIcon = (ImageView) root.findViewById(R.id.fragment_chat_record_icon);

        // Starts in the same normal style that resetRecording restores.
        recordButton.setBackgroundResource(R.drawable.chat_btn_tool_normal);
        recordIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_recording, R.color.btn_tool_icon_normal));

        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every action returns true, so the button keeps receiving the rest of the gesture
                // after ACTION_DOWN.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Recording starts only when the permission helper returns true for the
                        // audio permissions, with request code 1.
                        if (PermissionHelper.requestPermissions(getChatFragment(), PermissionHelper.getAudioPermissions(), 1, true)) {
                            // 按下时显示录音样式
                            showRecording();

                            // recorderController is stopped before the draft recording opens.
                            recorderController.stop();

                            // The reply message, if any, is turned into JSON with Message.toJson
                            // and read back with fromJson(…, 0); with no reply, null is passed to
                            // open.
                            JSONObject replyData = chatHost.getReplyPanel().getReplyMessage() != null
                                    ? Message.fromJson(Message.toJson(chatHost.getReplyPanel().getReplyMessage()), 0) : null;
                            audioController.open(replyData);
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 更新取消状态
                        final int rawX1 = (int) event.getRawX();
                        // Raw screen coordinates are used, the same as in the release check below,
                        // so the bounds test stays consistent during the drag.
                        final int rawY1 = (int) event.getRawY();

                        updateCancelState(rawX1, rawY1);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture always discards the recording and resets the
                        // styling.
                        audioController.remove();
                        resetRecording();
                        break;
                    case MotionEvent.ACTION_UP:
                        final int rawX2 = (int) event.getRawX();
                        final int rawY2 = (int) event.getRawY();

                        // Releasing within the button archives the recording, then clears and
                        // dismisses the reply panel so the reply goes with this voice message.
                        // Releasing outside removes the unfinished recording. Both paths reset the
                        // styling afterward.
                        if (ViewUtils.isPointInView(recordButton, buttonRect, buttonLocation, rawX2, rawY2)) {
                            // 松开时发送录音数据
                            audioController.archive();

                            chatHost.getReplyPanel().clearReplyMessage();
                            chatHost.getReplyPanel().dismiss();
                        } else {
                            // Remove Unfinished Recording
                            audioController.remove();
                        }

                        // 重置录音样式
                        resetRecording();
                        break;
                }

                return true;
            }
        });
    }

    public void show() {
        recordOverlay.setVisibility(View.VISIBLE);
    }

    public void hide() {
        recordOverlay.setVisibility(View.GONE);
    }

    /**
     * Disabling dims the button and, if a message counter exists, removes the recording in
     * progress. Enabling only restores alpha and input.
     */
    public void setRecordEnabled(boolean enabled) {
        if (enabled) {
            ViewCompat.setAlpha(recordButton, 1.0f);
            recordButton.setEnabled(true);
        } else {
            ViewCompat.setAlpha(recordButton, 0.5f);
            recordButton.setEnabled(false);

            if (audioController.getMessageCounter() != null) {
                audioController.remove();
            }
        }
    }

    public void showRecording() {
        recordButton.setBackgroundResource(R.drawable.chat_btn_tool_pressed);
        recordIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_recording, R.color.btn_tool_send));

        // Formats 0 and 0 as "0:00", so each recording starts its display from zero.
        String time = String.format("%01d:%02d", 0, 0);
        timerText.setText(time);
        timerText.setTextColor(ContextCompat.getColor(getContext(), R.color.chat_text));

        timerText.setVisibility(View.VISIBLE);

        chatHost.setHint(getContext().getString(R.string.voice_hint));
        chatHost.setHintColor(ContextCompat.getColor(getContext(), R.color.chat_text_opposite));
    }

    /**
     * Restores the idle styling and hint. The conceal animation runs only if the reveal view is
     * showing.
     */
    public void resetRecording() {
        // 录音控件样式变化
        recordButton.setBackgroundResource(R.drawable.chat_btn_tool_normal);
        recordIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_recording, R.color.btn_tool_icon_normal));

        // 隐藏蒙板
        animateConceal();

        // 录音控件计数器样式变化
        timerText.setVisibility(View.GONE);
        timerText.setTextColor(ContextCompat.getColor(getContext(), R.color.chat_text));

        // 输入框 -- 重置
        chatHost.setHint(getContext().getString(R.string.chat_panel_hint));
        chatHost.setHintColor(ContextCompat.getColor(getContext(), R.color.chat_text_opposite));
    }

    public void updateElapsed(int timeMs) {
        // Elapsed time is floored to whole seconds; for example, 59999 ms gives 59.
        int timeS = (int) Math.floor(timeMs / 1000F);

        if (audioController.getMessageCounter() != null) {
            // Work happens only when the whole second changes. For example, 75 s is shown as
            // "1:15". With 10 or fewer seconds left before getMaxLevel(), the text switches to the
            // remind string with the seconds left. For example, with a max of 60 and 50 elapsed,
            // it shows the remind text with "10" and vibrates for 100 ms.
            if (audioController.getMessageCounter().getCount() != timeS) {
                audioController.getMessageCounter().setCount(timeS);

                int timeSD = (timeS / 60);
                int timeSM = (timeS % 60);
                String time = String.format("%01d:%02d", timeSD, timeSM);
                String time2 = ((float) TeamworkMessageSender.getMaxLevel() - (float) timeS) <= 10 ? getContext().getString(R.string.chat_voice_number_record_remind, Integer.toString((int) ((float) TeamworkMessageSender.getMaxLevel() - (float) timeS))) : time;

                timerText.setText(time2);

                // The 100 ms and 200 ms pulses sit inside the changed-second branch, so each fires
                // once per recording second, at 10 and 5 seconds left.
                if ((float) TeamworkMessageSender.getMaxLevel() - (float) timeS == 10) {
                    vibrator.vibrate(100L);
                }

                if ((float) TeamworkMessageSender.getMaxLevel() - (float) timeS == 5) {
                    vibrator.vibrate(200L);
                }
            }
        }

        // The 300 ms pulse is outside the counter checks. It fires on every call while exactly
        // zero seconds remain, even when no counter exists.
        if ((float) TeamworkMessageSender.getMaxLevel() - (float) timeS == 0) {
            vibrator.vibrate(300L);
        }
    }

    /**
     * The cancelled flag flips only when the touch crosses the button's edge, so the hint, colors
     * and animation change once per crossing rather than on every move event.
     */
    private void updateCancelState(int x, int y) {
        // 判断触点x,y是否在有效范围之外
        if (!ViewUtils.isPointInView(recordButton, buttonRect, buttonLocation, x, y)) {
            Logger.debug("CancelVoice", "Not in Record Button");

            if (!cancelled) {
                Logger.debug("CancelVoice", "Update UI to Release to Cancel");

                chatHost.setHint(getContext().getString(R.string.voice_hint_2));
                chatHost.setHintColor(Color.WHITE);
                timerText.setTextColor(Color.WHITE);
                animateReveal();

                cancelled = true;
            }

        } else {
            Logger.debug("CancelVoice", "In Record Button");

            if (cancelled) {
                Logger.debug("CancelVoice", "Update UI to Drag off to Cancel");

                chatHost.setHint(getContext().getString(R.string.voice_hint));
                chatHost.setHintColor(ContextCompat.getColor(getContext(), R.color.chat_text_opposite));
                timerText.setTextColor(ContextCompat.getColor(getContext(), R.color.chat_text));
                animateConceal();

                cancelled = false;
            }
        }
    }

    /**
     * Runs a color reveal centered on the reveal view's center, relative to the content view and
     * shifted down by half the toolbar height dimension. The record button's width and 250 are
     * passed along with the color, and the view is made visible when the animation starts.
     */
    private void animateReveal() {
        int revealCenterOffset = recordButton.getWidth();
        Point centerOnScreen = getCenterOnScreen(chatHost.getContentView(), revealView);

        revealView.reveal(centerOnScreen.x, centerOnScreen.y + getContext().getResources().getDimensionPixelSize(R.dimen.toolbar_height) / 2, ContextCompat.getColor(getContext(), R.color.btn_tool_send), revealCenterOffset, 250, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                revealView.setVisibility(View.VISIBLE);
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
    }

    private void animateConceal() {
        // Does nothing while the reveal view is GONE, so resetting without a prior reveal skips
        // the animation. The view is set GONE when the conceal ends.
        if (revealView.getVisibility() != View.GONE) {
            Point centerOnScreen = getCenterOnScreen(chatHost.getContentView(), revealView);

            revealView.hide(centerOnScreen.x, centerOnScreen.y + getContext().getResources().getDimensionPixelSize(R.dimen.toolbar_height) / 2, ContextCompat.getColor(getContext(), R.color.chat_background), 0, 250, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    revealView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * Returns the child's center relative to the parent's top-left on screen. For example, a
     * parent at (0,200) and an 80x40 child at (100,500) give (140,320).
     */
    private Point getCenterOnScreen(View parent, View child) {
        int[] parentRect = new int[2];
        parent.getLocationOnScreen(parentRect);

        int[] childRect = new int[2];
        child.getLocationOnScreen(childRect);
        childRect[0] = childRect[0] - parentRect[0] + child.getWidth() / 2;
        childRect[1] = childRect[1] - parentRect[1] + child.getHeight() / 2;

        return new Point(childRect[0], childRect[1]);
    }
    private ChatFragment getChatFragment() {
        return chatHost.getChatFragment();
    }

    private Context getContext() {
        return chatHost.getChatFragment().getContext();
    }
}
