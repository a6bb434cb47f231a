/*
 * Hosts one ChatFragment in R.id.container and passes it connection-state changes, gesture
 * callbacks, activity results and back presses. Intent extras decide whether the participant JSON
 * is parsed as a Group or a Contact. Optional extras carry a search message key, a search
 * constraint and share text, and all of these go to the fragment when it is first created. While
 * the activity is started, a proximity listener moves the fragment's audio player between the
 * music and voice-call streams, resuming at the same position, and shows a touch-blocking overlay
 * when the sensor reads near. The earpieceMode flag it sets decides which stream the volume keys
 * adjust.
 */
package com.allara.teamwork.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import com.allara.teamwork.R;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;

import unnamed.AudioPlayer;
import unnamed.ChatEntity;
import unnamed.Connection;
import unnamed.Contact;
import unnamed.Group;
import unnamed.Message;
import unnamed.ServiceLocator;

public class ChatActivity extends BaseActivity implements GestureDetector.OnGestureListener {

  /**
   * Readings at or above this value count as far and play through the music stream; lower readings
   * count as near and play through the voice-call stream. For example, 0.0 selects voice call and
   * 5.0 selects music.
   */
  private static final float PROXIMITY_THRESHOLD = 5.0f;

  public static final String IS_GROUP_KEY = "EXTRA_IS_GROUP";
  public static final String PARTICIPANT_KEY = "EXTRA_PARTICIPANT";
  public static final String SEARCH_MESSAGE_KEY = "EXTRA_SEARCH_MESSAGE_KEY";
  public static final String SEARCH_CONSTRAINT_KEY = "EXTRA_SEARCH_CONSTRAINT";
  public static final String SHARE_TEXT_KEY = "EXTRA_SHARE_TEXT";

  /**
   * Written only by the proximity listener and read by onKeyDown. It starts false, so the volume
   * keys adjust music until the first near reading.
   */
  private boolean earpieceMode;
  /**
   * Found in getProgressDialog, which makes it consume every touch. It is visible only while the
   * sensor reads near and audio is playing.
   */
  private View overlayView;
  private SensorEventListener sensorListener = new SensorEventListener() {
    @Override
    public void onSensorChanged(SensorEvent event) {
      float value = event.values[0];

      // Readings are ignored unless the container holds a ChatFragment.
      Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
      if (fragment != null && fragment instanceof ChatFragment) {
        AudioPlayer player = ((ChatFragment) fragment).getChatSender().getPlayer();

        if (value >= PROXIMITY_THRESHOLD) {
          earpieceMode = false;

          // With nothing playing, only the overlay is hidden, and the stream is left as it was.
          if (player != null && player.isPlaying()) {
            if (overlayView.getVisibility() != View.GONE) {
              overlayView.setVisibility(View.GONE);
            }

            // The stream type can change only through stop and replay. Position and played frames
            // are saved before stop() and restored before play(), so playback resumes where it was
            // instead of starting over.
            if (player.getStreamType() != AudioPlayer.StreamType.MUSIC) {
              int lastPosition = player.getPosition();
              int lastFrame = player.getPlayedFrames();
              player.stop();
              player.setPosition(lastPosition);
              player.setPlayedFrames(lastFrame);
              player.play(AudioPlayer.StreamType.MUSIC);
            }
          } else {
            if (overlayView.getVisibility() != View.GONE) {
              overlayView.setVisibility(View.GONE);
            }
          }
        } else {
          // Set even when nothing is playing, so the volume keys switch to the voice-call stream
          // as soon as the device is near.
          earpieceMode = true;

          if (player != null && player.isPlaying()) {
            if (overlayView.getVisibility() != View.VISIBLE) overlayView.setVisibility(View.VISIBLE);

            // Uses the same save, stop, restore and replay order as the far branch, here moving
            // playback to the earpiece stream.
            if (player.getStreamType() != AudioPlayer.StreamType.VOICE_CALL) {
              int lastPosition = player.getPosition();
              int lastFrame = player.getPlayedFrames();
              player.stop();
              player.setPosition(lastPosition);
              player.setPlayedFrames(lastFrame);
              player.play(AudioPlayer.StreamType.VOICE_CALL);
            }
          }
        }
      }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
  };

  private SensorManager sensorManager;
  private Sensor proximitySensor;

  private AudioManager audioManager;

  private ChatEntity chat;
  private String searchConstraint;
  private String shareText;

  private Message.MessageId searchMessageKey;
  private GestureDetectorCompat gestureDetector;

  @Override
  public void onStateChanged(Connection connection, Connection.ConnectionState state, Exception ex) {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);

    if (fragment != null && fragment instanceof ChatFragment) {
      ((ChatFragment) fragment).onConnectionStateChanged(state, ex);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
    // Results go to whatever fragment is in the container, not only to a ChatFragment.
    if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onDown(MotionEvent event) {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
    return fragment != null && fragment instanceof ChatFragment ? ((ChatFragment) fragment).onDown(event) : false;
  }

  @Override
  public void onShowPress(MotionEvent event) {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
    if (fragment != null && fragment instanceof ChatFragment) ((ChatFragment) fragment).onShowPress(event);
  }

  @Override
  public boolean onSingleTapUp(MotionEvent event) {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
    return fragment != null && fragment instanceof ChatFragment ?
      ((ChatFragment) fragment).onSingleTapUp(event) : false;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
    return fragment != null && fragment instanceof ChatFragment ?
      ((ChatFragment) fragment).onScroll(e1, e2, distanceX, distanceY) : false;
  }

  @Override
  public void onLongPress(MotionEvent event) {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
    if (fragment != null && fragment instanceof ChatFragment) ((ChatFragment) fragment).onLongPress(event);
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
    return fragment != null && fragment instanceof ChatFragment ?
      ((ChatFragment) fragment).onFling(e1, e2, velocityX, velocityY) : false;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = true;

    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
      if (!earpieceMode) {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
      } else {
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
      }
    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      if (!earpieceMode) {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
      } else {
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
      }
    } else result = super.onKeyDown(keyCode, event);

    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returns true without inflating any items.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean result = true;

    if (id == android.R.id.home) {
      finish();
    } else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // All setup is skipped if the activity is already finishing after super.onCreate, so the
    // fields stay null.
    if (!isFinishing()) {
      sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
      gestureDetector = new GestureDetectorCompat(this, this);

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      Intent intent = getIntent();
      boolean isGroup = intent.getBooleanExtra(IS_GROUP_KEY, false);
      String participant = intent.getStringExtra(PARTICIPANT_KEY);

      // The same participant string is parsed as a Group or a Contact depending on IS_GROUP_KEY,
      // which defaults to false (Contact).
      if (isGroup) chat = ServiceLocator.getJsonHelper().fetch(participant, Group.class);
      else chat = ServiceLocator.getJsonHelper().fetch(participant, Contact.class);

      String messageKey = intent.getStringExtra(SEARCH_MESSAGE_KEY);
      // The key is parsed only when the extra is non-empty; otherwise searchMessageKey stays null.
      if (!TextUtils.isEmpty(messageKey)) searchMessageKey = ServiceLocator.getJsonHelper().fetch(messageKey, Message.MessageId.class);

      searchConstraint = intent.getStringExtra(SEARCH_CONSTRAINT_KEY);
      shareText = intent.getStringExtra(SHARE_TEXT_KEY);

      setContentView(R.layout.activity_chat);

      // Must run after setContentView because it looks up the overlay view that the sensor
      // listener later toggles.
      getProgressDialog();
      initToolbar2();

      // The fragment is added only on first creation. On recreation, the fragment manager restores
      // it, and only its toolbar is set up again; the cast assumes it is a ChatFragment.
      if (savedInstanceState == null) {
        getSupportFragmentManager()
          .beginTransaction()
          .add(R.id.container, ChatFragment.newInstance(chat, searchMessageKey, searchConstraint, shareText))
          .commit();
      } else {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) ((ChatFragment) fragment).initToolbar();
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    try {
      // Registered in onStart and unregistered in onStop, so readings arrive only while the
      // activity is visible. If onCreate skipped setup, the resulting exception is caught and
      // printed.
      sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    try {
      sensorManager.unregisterListener(sensorListener);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void getProgressDialog() {
    overlayView = findViewById(R.id.chat_overlay);
    overlayView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
      }
    });
  }

  @Override
  public void onBackPressed() {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);

    // The fragment is cast to BaseFragment. When handleBackPress returns true, the activity stays
    // open.
    if (fragment != null && (((BaseFragment) fragment).handleBackPress())) {
      // event handled by fragment
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Every touch is fed to the gesture detector first and then dispatched normally, so the
    // detector sees events even when child views consume them.
    gestureDetector.onTouchEvent(event);
    return super.dispatchTouchEvent(event);
  }

  private void initToolbar2() {
    Toolbar toolbar = initToolbar();
    // The navigation arrow closes the activity, the same as the home menu item.
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }
}
