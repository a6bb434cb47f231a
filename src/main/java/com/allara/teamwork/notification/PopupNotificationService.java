/*
 * Shows a floating notification bubble over other apps in a TYPE_PHONE window, filled from the
 * extras of the start intent. onCreate sizes the window from the screen width and orientation, and
 * it inflates the views and loads the animations once. Each onStartCommand rebinds the avatar,
 * title, content and date, attaches the window if needed and restarts a five-second dismiss timer.
 * Tapping the bubble, swiping it sideways or touching outside it can stop the service, and the
 * timer slides it out before stopping. onDestroy detaches the window and cancels the timer.
 */
package com.allara.teamwork.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.CircularImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.Contact;
import unnamed.Group;
import unnamed.ServiceLocator;
import unnamed.ViewUtils;

/**
 * 弹窗通知
 */
public class PopupNotificationService extends Service {

    /**
     * Extra keys read by onStartCommand. EXTRA_SENDER carries a Contact or a Group as a JSON
     * string, and EXTRA_SENDER_IS_GROUP says which.
     */
    public static final String EXTRA_ID                 = "EXTRA_ID";
    public static final String EXTRA_TITLE              = "EXTRA_TITLE";
    public static final String EXTRA_CONTENT            = "EXTRA_CONTENT";
    public static final String EXTRA_TIME               = "EXTRA_TIME";
    public static final String EXTRA_ACCOUNT_TBID       = "EXTRA_ACCOUNT_TBID";
    public static final String EXTRA_SENDER             = "EXTRA_SENDER";
    public static final String EXTRA_SENDER_IS_GROUP    = "EXTRA_SENDER_IS_GROUP";
    public static final String EXTRA_CONTENT_INTENT     = "EXTRA_CONTENT_INTENT";

    /**
     * Window width as a share of screen width. A 1920 px landscape screen gives 1152 px, and a
     * 1080 px portrait screen gives 1026 px.
     */
    private static final float LANDSCAPE_WIDTH_RATIO    = 0.6f;
    private static final float PORTRAIT_WIDTH_RATIO     = 0.95f;

    /**
     * Milliseconds from the most recent onStartCommand until the bubble starts sliding out.
     */
    private static final int DISPLAY_DURATION_MS = 5000;

    /**
     * True for every orientation other than portrait, including an undefined one.
     */
    private boolean isLandscape;
    private WindowManager windowManager;
    private int screenWidth;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Set on the first slide-in and cleared only by the timer's delayed stop. While it is set, a
     * new start skips the slide-in animation.
     */
    private boolean isAnimating = false;
    /**
     * Created on the thread that builds the service, which is the main thread for a service.
     * Runnables posted to it therefore touch views there and not on the Timer thread.
     */
    private Handler handler = new Handler();
    private Timer dismissTimer;

    // 布局组件
    private View popupView, bubbleView;
    private CircularImageView avatarView;
    private ImageView avatarPlaceholder;
    private TextView titleText;
    private TextView contentText;
    private TextView dateText;

    private Animation slideInAnimation, slideOutAnimation;

    @Override
    public void onCreate() {
        super.onCreate();

        // get configuration
        isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? false
                : true;

        // create the layout parameters
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Orientation and width are read once here, so the window keeps its first width if the
        // screen rotates while the service runs.
        Display display = windowManager.getDefaultDisplay();
        Point windowsSize = new Point();
        display.getSize(windowsSize);
        screenWidth = windowsSize.x;
        // TYPE_PHONE places the window above apps. FLAG_NOT_FOCUSABLE leaves key input to the app
        // beneath, and FLAG_WATCH_OUTSIDE_TOUCH lets the window receive an ACTION_OUTSIDE event
        // for touches elsewhere.
        layoutParams = new WindowManager.LayoutParams(
                isLandscape ? (int) (screenWidth * LANDSCAPE_WIDTH_RATIO)
                        : (int) (screenWidth * PORTRAIT_WIDTH_RATIO),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // Pins the window to the top edge, matching the slide-in-from-top and slide-out-to-top
        // animations.
        layoutParams.gravity = Gravity.TOP;

        // create the view
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the window manager becomes its container in showPopup.
        popupView = inflater.inflate(R.layout.popup_notification, null);
        bubbleView = (View) popupView
                .findViewById(R.id.popup_notification_bubble);
        avatarView = (CircularImageView) popupView
                .findViewById(R.id.popup_notification_avatar);
        avatarPlaceholder = (ImageView) popupView
                .findViewById(R.id.popup_notification_avatar_placeholder);
        titleText = (TextView) popupView
                .findViewById(R.id.popup_notification_title);
        contentText = (TextView) popupView
                .findViewById(R.id.popup_notification_content);
        dateText = (TextView) popupView
                .findViewById(R.id.popup_notification_date);

        // load the animations
        slideInAnimation = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_from_top);
        slideOutAnimation = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_to_top);
    }

    /**
     * The service is only started, never bound; returning null refuses any bind request.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Tracks whether popupView is in the window manager, so showPopup adds it once and onDestroy
     * removes it only when present.
     */
    private boolean isAttached = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // extract data out of the extras
        final int notificationId = intent.getIntExtra(EXTRA_ID, 4001);
        // If the extras are missing, the notification id defaults to 4001, the time to now and the
        // account id to -1. Only that id is cancelled on tap or swipe.
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        long time = intent.getLongExtra(EXTRA_TIME, (new Date()).getTime());
        int accountTbId = intent.getIntExtra(EXTRA_ACCOUNT_TBID, -1);
        String sender = intent.getStringExtra(EXTRA_SENDER);
        boolean isSenderGroup = intent.getBooleanExtra(EXTRA_SENDER_IS_GROUP,
                false);
        final PendingIntent contentIntent = intent
                .getParcelableExtra(EXTRA_CONTENT_INTENT);

        // prepare the avatar
        if (sender != null) {

            Bitmap avatarBitmap = null;
            // The sender JSON is parsed as a Group or a Contact according to the flag. The avatar
            // cache lookup, including any file read or fetch, runs synchronously on this thread.
            if (isSenderGroup) {
                Group group = (Group) ServiceLocator.getJsonHelper()
                        .fromJson(sender, Group.class);
                avatarBitmap = NotificationAvatarCache.getAvatarBitmap(this,
                        accountTbId, group);
            } else {
                Contact contact = (Contact) ServiceLocator.getJsonHelper().fromJson(sender,
                        Contact.class);
                avatarBitmap = NotificationAvatarCache.getAvatarBitmap(this,
                        accountTbId, contact);
            }

            // A null bitmap, or a null sender below, hides the circular view. The placeholder is
            // then sized to the avatar_list_item dimension with 8 dp of padding on each side.
            if (avatarBitmap != null) {

                avatarView.setImageBitmap(avatarBitmap);
                avatarView
                        .setScaleType(ImageView.ScaleType.CENTER_CROP);

            } else {

                avatarView.setVisibility(View.GONE);

                // set the image dimensions
                int dimension = getResources().getDimensionPixelSize(
                        R.dimen.avatar_list_item);
                avatarPlaceholder.setLayoutParams(new FrameLayout.LayoutParams(
                        dimension, dimension));

                // set the image padding
                int padding = (int) ViewUtils.dpToPx(getApplicationContext(),
                        8f);
                avatarPlaceholder.setPadding(padding, padding, padding,
                        padding);
            }
        } else {

            avatarView.setVisibility(View.GONE);

            // set the image dimensions
            int dimension = getResources().getDimensionPixelSize(
                    R.dimen.avatar_list_item);
            avatarPlaceholder.setLayoutParams(new FrameLayout.LayoutParams(
                    dimension, dimension));

            // set the image padding
            int padding = (int) ViewUtils.dpToPx(getApplicationContext(), 8f);
            avatarPlaceholder.setPadding(padding, padding, padding, padding);
        }

        // prepare the title
        titleText.setText(title);

        // prepare the content
        contentText.setText(content);

        // prepare the date
        SimpleDateFormat smpFormat = new SimpleDateFormat("dd/MM/yyyy",
                Locale.getDefault());
        // The day/month/year pattern shows the date only, without the time of day.
        String date = smpFormat.format(new Date(time));
        dateText.setText(date);

        // show the popup
        showPopup();

        // prepare the click listeners
        bubbleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // With no content intent, a tap does nothing. Otherwise the intent is sent, the
                // status-bar notification with the same id is cancelled and the service stops,
                // which detaches the window in onDestroy.
                if (contentIntent != null) {
                    try {
                        contentIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }

                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(notificationId);

                    stopSelf();
                }
            }
        });
        SwipeDismissTouchListener bubbleDismissListener = new SwipeDismissTouchListener(
                bubbleView, true, new SwipeDismissTouchListener.DismissCallback() {

                    @Override
                    public boolean canSwipe() {
                        return true;
                    }

                    @Override
                    public boolean canSwipeVertically() {
                        return false;
                    }

                    @Override
                    public void onDismiss(View view, Object token,
                            int direction) {
                        // Directions 0, 1 and 2 cancel the notification and stop the service, then
                        // fall through into default and hide the view as well. Direction 3 does
                        // nothing. Any other value only hides the view. The meaning of each number
                        // is set by SwipeDismissTouchListener.
                        switch (direction) {
                        case 0:
                        case 1:
                        case 2:

                            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            manager.cancel(notificationId);

                            stopSelf();

                        default:
                            view.setVisibility(View.GONE);
                            break;
                        case 3:
                            break;
                        }
                    }

                    @Override
                    public void onOutsideTouch() {

                        // A touch outside stops the service but leaves the status-bar notification
                        // in place.
                        stopSelf();
                    }
                });
        // A view holds a single touch listener, so this replaces the listener set by an earlier
        // start, together with its captured notification id.
        bubbleView.setOnTouchListener(bubbleDismissListener);

        // appear and disappear from the top
        if (!isAnimating) {
            // Only the first show slides in. A later start while the flag is still set reapplies
            // the window layout if the view is attached.
            isAnimating = true;
            bubbleView.startAnimation(slideInAnimation);

        } else if (isAttached) {

            windowManager.updateViewLayout(popupView, layoutParams);
        }

        // schedule the next timer
        resetDismissTimer();

        // If the process is killed, the service is not recreated without a new intent, so the
        // popup never reappears with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Cancels any pending timer and starts a fresh one, so each new notification restarts the full
     * five seconds.
     */
    private void resetDismissTimer() {

        // schedule the next timer
        if (dismissTimer == null) {
            scheduleDismiss(DISPLAY_DURATION_MS);
        } else {
            dismissTimer.cancel();
            dismissTimer = null;
            scheduleDismiss(DISPLAY_DURATION_MS);
        }
    }

    private void showPopup() {
        // Guarded so that repeated starts never add the same view twice, which the window manager
        // would reject.
        if (isAttached == false) {

            windowManager.addView(popupView, layoutParams);
            isAttached = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (isAttached) {
            // Detaches synchronously, so the window is removed before destruction finishes.
            windowManager.removeViewImmediate(popupView);
            isAttached = false;
        }

        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer = null;
        }

        System.gc();
    }

    /**
     * Synchronized on the service. Puts a new Timer in dismissTimer whose single task runs once,
     * on that Timer's own thread, after timeout ms.
     */
    public synchronized void scheduleDismiss(int timeout) {
        dismissTimer = new Timer();
        dismissTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                // stop the timer
                dismissTimer.cancel();
                // Cancelling from inside the task only stops further runs of that timer. Clearing
                // the field makes the next resetDismissTimer create a new timer directly.
                dismissTimer = null;

                // View work is posted to the main-thread handler because this code runs on the
                // Timer thread.
                handler.post(new Runnable() {
                    public void run() {
                        bubbleView.startAnimation(slideOutAnimation);
                    }
                });

                // stop the service shortly after the slide-out starts
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Runs 100 ms after the task fires, so onDestroy removes the window about
                        // 100 ms into the slide-out, whatever the animation's own length.
                        isAnimating = false;
                        stopSelf();
                    }
                }, 100);
            }
        }, timeout);
    }

}
