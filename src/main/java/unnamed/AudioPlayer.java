/*
 * Plays an Opus-encoded audio file through an Android AudioTrack as 16 kHz mono 16-bit PCM. The
 * control methods play, pause, resume and stop run on the caller's thread and change the shared
 * volatile state under the instance lock. run() works on its own thread: it reads each 17-byte
 * record header and its payload from the file, decodes the payload and writes the samples to the
 * track. Both sides coordinate through that state and wait/notifyAll, so pause makes the reader
 * block and resume or stop wakes it. The byte position and played frame count stay in fields
 * between runs, so a later play can pick up where playback stopped.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import com.gtomato.talkbox.audio.codecs.OpusCodec;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A player to playback audio files with buffers control for static audio
 * or stream audio (one-chunk-at-a-time).
 */
public class AudioPlayer implements Runnable {

    /**
     * Audio stream type used when creating audio track.
     */
    public enum StreamType {
        /**
         * Selects STREAM_MUSIC in createTrack; any other value, null included, falls to
         * STREAM_VOICE_CALL.
         */
        MUSIC,
        VOICE_CALL
    }

    /**
     * Play mode controls how the audio is delivered to the audio track object.
     */
    public enum PlayMode {
        /**
         * STATIC maps to AudioTrack.MODE_STATIC and STREAMING to MODE_STREAM; only STREAMING makes
         * play() build a track, and only STREAMING makes run() feed the file to it.
         */
        STATIC,
        STREAMING
    }

    /**
     * State of the player.
     */
    public enum PlayState {
        /**
         * READY is set by play() and consumed by run(), which refuses to start from any other
         * state; STOPPED is both the initial state and the one play() requires.
         */
        READY,
        PLAYING,
        PAUSED,
        STOPPED
    }

    /**
     * Source types.
     */
    public enum SourceType {
        FILE,
        STREAMING
    }

    /**
     * Callback interface when playing audio.
     */
    public interface PlaybackListener {

        /**
         * playedFrames counts decoded samples, 960 per record, and position is the byte offset
         * into the file.
         */
        void onStarted(Message source, int playedFrames, int totalFrames,
                int position);

        void onPaused(Message source, int playedFrames, int totalFrames,
                int position);

        void onStopped(Message source, int playedFrames, int totalFrames,
                int position);

        void onProgress(Message source, int playedFrames, int totalFrames,
                int position);

        void onFinished(Message source);
    }

    /**
     * Added to playedFrames for each record written, and also the upper bound run() accepts for a
     * record header's createdTime.
     */
    private static final int SAMPLES_PER_FRAME = 960;
    private Message source;
    private String filePath;
    private PlaybackListener listener;
    private OpusCodec codec;
    private AudioTrack track;
    private Thread playThread;
    /**
     * Volatile because run() reads it outside the lock on every loop pass while the control
     * methods change it from other threads.
     */
    private volatile PlayState state;
    private StreamType streamType;
    private PlayMode playMode;
    private SourceType sourceType;
    
    /**
     * Byte offset just past the last record run() finished; the next run skips this many bytes
     * before reading, e.g. after two records with 60-byte payloads it is 2 × (17 + 60) = 154.
     */
    private int position;
    /**
     * Loaded from the source's AudioContent in createTrack and compared with playedFrames at the
     * end of run() to choose onFinished or onStopped.
     */
    private int totalFrames;
    private int playedFrames;
    private AudioManager audioManager;
    private int bufferSize;
    /**
     * Registered in createTrack for FILE sources only; when the track reaches its marker it ends
     * playback the same way stop() does, without interrupting the reader thread.
     */
    private AudioTrack.OnPlaybackPositionUpdateListener  positionListener =new AudioTrack.OnPlaybackPositionUpdateListener() {
        
        @Override
        public void onPeriodicNotification(AudioTrack track) {
            
        }
        
        @Override
        public void onMarkerReached(AudioTrack track) {
            // Takes the same lock as stop(), and the STOPPED check means only one of the two stops
            // and releases a given track.
            synchronized (AudioPlayer.this) {
                if (state != PlayState.STOPPED) {
                    state = PlayState.STOPPED;
                    AudioPlayer.this.track.stop();
                    if (playMode == PlayMode.STREAMING) {
                        AudioPlayer.this.track.release();
                        AudioPlayer.this.track = null;
                    }
                    Logger.debug("AudioPlayback", "AudioPlayback Finish");
                }
            }
        }
    };

    /**
     * @param context the context using the audio player.
     * @param source source of the audio.
     * @param filePath path of the audio file.
     * @param codec codec of the audio.
     * @param mode static or streaming.
     * @param listener listener for events.
     */
    public AudioPlayer(Context context, Message source, String filePath,OpusCodec codec,
            PlayMode mode,
            PlaybackListener listener) {
        // Java assertions are skipped unless enabled, so this check does not run by default.
        assert source.getMetaType() == 2;
        
        this.source = source;
        // The constructor always sets FILE, so computeBufferSize and run() take their FILE
        // branches.
        this.sourceType = SourceType.FILE;
        this.filePath = filePath;
        this.codec=codec;
        this.playMode = mode;
        this.listener = listener;
        this.state = PlayState.STOPPED;
       
       
        audioManager =  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Building a player sets the alarm stream's volume to zero, with the flag that also
        // removes sound and vibration, as a side effect.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM , 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        
        // Must follow the field assignments above, since the size depends on sourceType.
        computeBufferSize();
    }

    /**
     * Sets bufferSize, which createTrack later passes to the AudioTrack constructor as its buffer
     * size in bytes.
     */
    private void computeBufferSize() {
        assert codec != null;
        if (sourceType == SourceType.FILE) {
            assert filePath != null;
        }
        switch (this.sourceType) {
            case FILE:{
                // Four times the length of the shared codec's decode buffer.
                bufferSize = AudioConfig.opusCodec.getDecodeBuffer().length * 4;
                break;
            }
            case STREAMING:
                bufferSize = AudioTrack.getMinBufferSize(16000,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                break;
        }
    }

    /**
     * Builds the track for the current playMode and streamType; for FILE sources it also sets an
     * end marker and the listener that finishes playback there.
     */
    private void createTrack() {
        if (playMode == PlayMode.STREAMING) {
            if (streamType == StreamType.MUSIC) {
                track = new AudioTrack(AudioManager.STREAM_MUSIC,
                        16000,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize,
                        AudioTrack.MODE_STREAM);
            } else {// VOICE_CALL
                track = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                        16000,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize,
                        AudioTrack.MODE_STREAM);
            }
        } else {// STATIC
            if (streamType == StreamType.MUSIC) {
                track = new AudioTrack(AudioManager.STREAM_MUSIC,
                        16000,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize,
                        AudioTrack.MODE_STATIC);
            } else {// VOICE_CALL
                track = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                        16000,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize,
                        AudioTrack.MODE_STATIC);
            }
        }
           
        if(sourceType == SourceType.FILE){
            
            // The marker counts frames from the new track's start, so it covers only what is left:
            // with totalFrames 48000 and playedFrames 9600 restored for a resume, the marker lands
            // at 38400.
            totalFrames = ((AudioContent) source.getMeta()).getTotalFrames();
            track.setNotificationMarkerPosition(totalFrames - playedFrames);
            track.setPlaybackPositionUpdateListener(positionListener);
        }
    }

    /**
     * Source of the audio.
     */
    public Message getSource() {
        return source;
    }

    /**
     * Set source.
     */
    public void setSource(Message source) {
        this.source = source;
    }
    
    public void setFilePath(String filePath){
        this.filePath=filePath;
    }

    /**
     * Whether the player is playing an audio source.
     * 
     * @return true if playing, false otherwise.
     */
    public boolean isPlaying() {
        return state == PlayState.PLAYING;
    }

    /**
     * Get reading position in bytes.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Set reading position for next playback.
     */
    public void setPosition(int position) {
        // Only read when run() starts, so it must be set before play() to take effect.
        this.position = position;
    }

    public int getPlayedFrames() {
        return playedFrames;
    }
    
    public void setPlayedFrames(int playedFrames){
        // Set this before play() as well, because createTrack uses it to place the end marker.
        this.playedFrames=playedFrames;
    }
   

    /**
     * Current state.
     */
    public PlayState getState() {
        return state;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    /**
     * Start playing the audio.
     * 
     * @param streamType stream type of the audio.
     */
    public synchronized boolean play(StreamType streamType) {
        boolean result = false;
        assert playThread == null;

        if (state == PlayState.STOPPED) {
            try {
                if (playMode == PlayMode.STREAMING) {
                    this.streamType = streamType;
                    createTrack();
                }
                // READY hands off to run(), which switches to PLAYING and starts the track on the
                // new thread.
                state = PlayState.READY;
                playThread = new Thread(this);
                playThread.start();

                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.error("AudioPlayback", "AudioPlayback error: play with error state");
        }
        return result;
    }

    /**
     * Stop playing the audio.
     */
    public synchronized void stop() {
        // PLAYING or PAUSED only; calling stop in any other state just logs an error.
        if (state == PlayState.PLAYING || state == PlayState.PAUSED) {
            track.stop();
            state = PlayState.STOPPED;
            // Interrupting ends the reader loop at its next check or during its 20 ms sleep.
            playThread.interrupt();
            if (playMode == PlayMode.STREAMING) {
                track.release();
                track = null;
            }

            // Wakes the reader if it is blocked in the pause wait, so it can see STOPPED and leave
            // the loop.
            notifyAll();
            playThread = null;
        } else {
            Logger.error("AudioPlayback", "AudioPlayback error: stop with error state");
        }
    }

    /**
     * Pause the playing audio.
     */
    public synchronized void pause() {
        // The track pauses at once; the reader notices PAUSED only at the top of its next loop
        // pass, after reading one more header.
        if (state == PlayState.PLAYING) {
            state = PlayState.PAUSED;
            track.pause();
        } else {
            Logger.error("AudioPlayback", "AudioPlayback error: pause with error state");
        }
    }

    /**
     * Resume the paused audio.
     */
    public synchronized void resume() {
        if (state == PlayState.PAUSED) {
            state = PlayState.PLAYING;
            track.play();
            // Releases the reader from its wait loop in run().
            notifyAll();
        } else {
            Logger.error("AudioPlayback", "Playback error: resume with error state");
        }
    }

    /**
     * Continuously send data read from the audio file to the audio track for
     * playback.
     */
    @Override
    public void run() {
        // Runs on the thread started by play(); the state check and track.play() happen under the
        // lock so a concurrent stop cannot slip between them.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        synchronized (this) {
            if (state != PlayState.READY) {
                Logger.error("AudioPlayback", "AudioPlayback error: Play fail, state != Ready");
                return;
            }

            state = PlayState.PLAYING;
            if (listener != null) {
                listener.onStarted(source, playedFrames, totalFrames, position);
            }
            track.play();
        }

        switch (sourceType) {
            case FILE: {
                // Playback is driven only by the FILE branch; the outer STREAMING case does
                // nothing.
                File sourceFile = new File(filePath);
                BufferedInputStream inputStream = null;
                try {
                    inputStream = new BufferedInputStream(new FileInputStream(
                            sourceFile));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // A missing file leaves the state PLAYING and calls no listener.
                if (inputStream == null) {
                    Logger.error("AudioPlayback", "AudioPlayback error: Play fail, inputStream == null");
                    return;
                }
                
                if (playMode == PlayMode.STREAMING) {
                    // Each record starts with a 17-byte header that DataRecord.parse reads; its
                    // payload follows directly.
                    byte[] bytes = new byte[17];
                    try {
                        
                        if(position > 0){
                            inputStream.skip(position);
                        }
                        
                        // The header is read before the state is checked, so a header consumed
                        // just before a pause is still decoded and played after resume.
                        while (!Thread.currentThread().isInterrupted()
                                && (inputStream.read(bytes) != -1)) {
                            if (state == PlayState.PAUSED) {
                                synchronized (this) {
                                    if (listener != null) {
                                        listener.onPaused(source, playedFrames, totalFrames, position);
                                    }
                                    
                                    try {
                                        while (state == PlayState.PAUSED) {
                                            wait();
                                        }
                                    } catch (InterruptedException e) {
                                        // Restoring the interrupt flag makes the loop condition
                                        // end playback.
                                        Thread.currentThread().interrupt();
                                    }
                                }
                            }
                            if (state == PlayState.STOPPED) {
                                break;
                            } else if (state == PlayState.PLAYING) {
                                // A null result from parse ends the loop as though the file had
                                // ended, and onStopped or onFinished then follows from the frame
                                // count.
                                DataRecord record = DataRecord.parse(bytes);
                                if(record == null){
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                                
                                // modifiedTime is used as the payload length and must fit the
                                // shared encode buffer; createdTime is the decode size and must
                                // lie in 1..960.
                                if (record.getModifiedTime() < 0
                                        || record.getModifiedTime() > AudioConfig.opusCodec.getEncodeBuffer().length
                                        || record.getCreatedTime() <= 0
                                        || record.getCreatedTime() > SAMPLES_PER_FRAME) {
                                    Logger.error("AudioPlayback", "AudioPlayback error: invalid record header");
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                                
                                int dataLength = (int) record.getModifiedTime();
                                Logger.debug(
                                        "AudioPlayback",
                                        "AudioPlayback Read: " + record.getStartTime()
                                                + "/" + record.getCreatedTime() + "/"
                                                + record.getEndTime() + "/"
                                                + record.getModifiedTime());
                                
                                // One read may return fewer bytes than asked for; only -1 ends the
                                // loop, and position advances by the count actually read.
                                byte[] data = new byte[dataLength];
                                int dataRead = inputStream.read(data);
                                if(dataRead == -1){
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                                
                                // Sized at twice createdTime, while decode is given half of that
                                // as its frame size, e.g. createdTime 960 gives a 1920-short array
                                // decoded with frame size 960.
                                short[] output = new short[(int) (record.getCreatedTime() * 2L)];
                                int samples = AudioConfig.opusCodec.decode(output, output.length / 2, data, data.length, false);
                                Logger.debug("AudioPlayback", "Opus decode: " + samples + "/"
                                        + output.length + "/" + data.length);
                                
                                // Counts a full 960 for every record, whatever createdTime or the
                                // decoded sample count was.
                                playedFrames += SAMPLES_PER_FRAME;
                                if (listener != null) {
                                    listener.onProgress(source, playedFrames, totalFrames, position);
                                }
                                
                                // Rechecked under the lock because stop() or the marker listener
                                // may have released and cleared the track since the state was last
                                // read.
                                synchronized (this) {
                                    if (state == PlayState.PLAYING) {
                                       track.write(output, 0, samples);
                                    }
                                }
                                
                                // Header plus payload bytes, e.g. 17 + 60 = 77 for a 60-byte
                                // payload.
                                position += bytes.length + dataRead;
                                
                                if (!Thread.currentThread().isInterrupted()) {
                                    try {
                                        Thread.sleep(20L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        // Catching InterruptedException clears the flag, so it is
                                        // set again to make the while condition end the loop.
                                        Thread.currentThread().interrupt();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error("AudioPlayback", "AudioPlayback error: Play fail, exception caught during playback");
                    } finally {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    // Counters reset to 0 only when the whole file played, so the next play starts
                    // from the beginning; otherwise they keep their values for a later resume.
                    if (playedFrames >= totalFrames) {
                        position = 0;
                        playedFrames = 0;
                        if (listener != null) {
                            listener.onFinished(source);
                        }
                    }else{
                        if (listener != null) {
                            listener.onStopped(source, playedFrames, totalFrames, position);
                        }
                    }
                }

                break;
            }
            case STREAMING:
                break;
        }

    }
}
