/*
 * Loads two short chat sounds into a SoundPool on a background AsyncTask and plays them on
 * request. loadSounds must be called first: until its task has assigned the pool, and again after
 * release, the play methods do nothing.
 */
package com.allara.teamwork.ui.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;

import com.allara.teamwork.R;

import unnamed.DeviceInfo;

/**
 * 声音播放管理器
 * 负责加载和播放聊天界面的发送/接收提示音
 */
public class SoundPlayer {

    /**
     * Volatile because it is written on the AsyncTask's worker thread and read by release and the
     * play methods on the caller's thread.
     */
    private volatile SoundPool soundPool;
    private int sendSoundId;
    private int receiveSoundId;
    private Context context;

    public SoundPlayer(Context context) {
        this.context = context;
    }

    /**
     * 加载声音资源
     */
    @SuppressLint("NewApi")
    public void loadSounds() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return loadInBackground();
            }

            protected Void loadInBackground(Void... params) {
                SoundPool pool;
                // API 21 and up build the pool with notification-ringtone sonification attributes.
                // Older versions use the legacy constructor with at most 2 streams on the ring
                // stream.
                if (DeviceInfo.getSdkVersion() >= 21) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();

                    pool = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
                } else {
                    pool = new SoundPool(2, AudioManager.STREAM_RING, 0);
                }
                soundPool = pool;
                sendSoundId = pool.load(context.getApplicationContext(), R.raw.popup_send, 0);
                receiveSoundId = pool.load(context.getApplicationContext(), R.raw.noti_sound, 0);

                return null;
            }
        }.execute();
    }

    /**
     * 释放声音资源
     */
    public void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * 播放发送消息提示音
     */
    public void playSendSound() {
        if (soundPool != null) {
            // Plays at full left and right volume, priority 0, no loop, normal rate.
            soundPool.play(sendSoundId, 1, 1, 0, 0, 1);
        }
    }

    /**
     * 播放接收消息提示音
     */
    public void playReceiveSound() {
        if (soundPool != null) {
            soundPool.play(receiveSoundId, 1, 1, 0, 0, 1);
        }
    }
}
