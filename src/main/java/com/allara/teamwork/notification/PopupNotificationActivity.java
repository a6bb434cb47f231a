package com.allara.teamwork.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.CircularImageView;

import unnamed.Contact;
import unnamed.Group;
import unnamed.SharedInstanceHolder;

/**
 * Shows an incoming message as a banner attached directly to the WindowManager at the top of the
 * screen, not as the activity's own content view. onCreate reads the launch extras, inflates and
 * attaches the banner, loads an avatar by deserializing the sender as a Group or Contact, and
 * makes a tap fire the redirect PendingIntent. onStart slides the banner in, starts the exit
 * animation after 5000 ms and finishes at 5100 ms. onDestroy removes the view that onCreate added,
 * so those two steps must stay paired.
 */
public class PopupNotificationActivity extends Activity {

	/**
	 * Keys callers put into the launching intent; onCreate reads the same strings as literals, so
	 * changing a value here means changing it there too.
	 */
	public static final String EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID";
	public static final String EXTRA_SESSION_TBID = "EXTRA_SESSION_TBID";
	public static final String EXTRA_SENDER = "EXTRA_SENDER";
	public static final String EXTRA_SENDER_IS_GROUP = "EXTRA_SENDER_IS_GROUP";
	public static final String EXTRA_MESSAGE_CONTENT = "EXTRA_MESSAGE_CONTENT";
	public static final String EXTRA_MESSAGE_TIME = "EXTRA_MESSAGE_TIME";
	public static final String EXTRA_REDIRECT_INTENT = "EXTRA_REDIRECT_INTENT";


	/**
	 * mainLayout receives the animations and taps, while popupView is the root attached to the
	 * window and removed in onDestroy.
	 */
	private View mainLayout;
	private View popupView;
	/**
	 * Created with the activity, so it runs the delayed hide and finish on the main thread.
	 */
	private Handler handler = new Handler();
	private Animation enterAnimation;
	private Animation exitAnimation;

	@Override
	public void onCreate( Bundle savedInstanceState){
		super.onCreate( savedInstanceState );

		Intent bundle = getIntent();

		// -1 marks a missing id and turns off notification cancelling on tap.
		final int notificationId = bundle.getIntExtra("EXTRA_NOTIFICATION_ID", -1);
		int sessionTbId = bundle.getIntExtra("EXTRA_SESSION_TBID", -1);
		String sender = bundle.getStringExtra("EXTRA_SENDER");
		boolean isGroup = bundle.getBooleanExtra("EXTRA_SENDER_IS_GROUP", false);
		String messageContent = bundle.getStringExtra("EXTRA_MESSAGE_CONTENT");
		String messageTime = bundle.getStringExtra("EXTRA_MESSAGE_TIME");

		final PendingIntent redirectIntent = bundle.getParcelableExtra("EXTRA_REDIRECT_INTENT");

		WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

		// Full width and content height; FLAG_NOT_FOCUSABLE keeps key input going to the window
		// underneath while the banner shows.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 2002,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE , PixelFormat.TRANSLUCENT);

		params.gravity = Gravity.TOP;
	
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the window manager hosts it; it outlives the activity
		// unless removed in onDestroy.
		View view = layoutInflater.inflate(R.layout.popup_notification, null);
		windowManager.addView(view, params);
		popupView = view;

		enterAnimation = AnimationUtils.loadAnimation(this, R.anim.enter_from_top);
		exitAnimation = AnimationUtils.loadAnimation(this, R.anim.exit_to_top);

		mainLayout = view.findViewById(R.id.popupnotification_main_layout);
		
		CircularImageView ivSender = (CircularImageView) view.findViewById(R.id.popupnotification_avatar);
		TextView tvSender = (TextView) view.findViewById(R.id.popupnotification_displayname);
		TextView tvMessageContent = (TextView) view.findViewById(R.id.popupnotification_message_content);
		TextView tvMessageTime = (TextView) view.findViewById(R.id.popupnotification_message_time);

		// The avatar view keeps its layout default when sender is empty or AvatarLoader returns
		// null.
		Bitmap avatar = null; 
		if (!TextUtils.isEmpty(sender)) {
			if (isGroup) {
				// sender holds a serialized object, and EXTRA_SENDER_IS_GROUP decides whether it
				// is read back as a Group or a Contact.
				Group group = (Group) SharedInstanceHolder.getInstance().deserialize(sender, Group.class);
				avatar = AvatarLoader.load(this, sessionTbId, group);
			} else {
				Contact afrom = (Contact) SharedInstanceHolder.getInstance().deserialize(sender, Contact.class);
				avatar = AvatarLoader.load(this, sessionTbId, afrom);
			}
		}		
		if (avatar != null) {
			ivSender.setImageBitmap(avatar);
		}
		
		// The header shows the app name, not the sender's name.
		tvSender.setText(R.string.app_name);
		tvMessageContent.setText(messageContent);
		tvMessageTime.setText(messageTime);
		
		mainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps do nothing without a redirect intent; a cancelled PendingIntent is only
				// printed, and the cancelling below still runs.
				if(redirectIntent != null){	
  	  	  	      	try {
  	  	  	      	    redirectIntent.send();
  	  	  	      	} catch (PendingIntent.CanceledException e) {
  	  	  	      	    e.printStackTrace();
  	  	  	      	}
  	  	  	      	
  	  	  	      	// When an id was passed, notifications 1 and 2 are cleared.
  	  	  	      	if(notificationId != -1) {
  	  	  	      		NotificationManager notifyManager = (NotificationManager) PopupNotificationActivity.this
  	  	  	      				.getSystemService(Context.NOTIFICATION_SERVICE);
  	  	  	      		notifyManager.cancel(1);
  	  	  	      		notifyManager.cancel(2);
  	  	  	      	}
				}      	
			}
		});
	}
	
  /**
   * Runs each time the activity becomes visible: the exit animation starts at 5000 ms and finish
   * follows 100 ms later.
   */
  @Override
  public void onStart() {
      super.onStart();
      mainLayout.startAnimation(enterAnimation);
      handler.postDelayed(new Runnable() {
          @Override
          public void run() {
              mainLayout.startAnimation(exitAnimation);
          }
      }, 5000);
      handler.postDelayed(new Runnable() {
          @Override
          public void run() {
              finish();
          }
      }, 5100);
  }

  @Override
  protected void onDestroy() {
      ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(popupView);
      super.onDestroy();
  }
}
