/*
 * Records PCM audio with Android's AudioRecord on a dedicated thread and hands it to a
 * RecordListener in fixed-length buffers of intervalMs. prepare() builds the native recorder, with
 * optional effects attached, and moves to READY. start() lets the listener veto, takes a partial
 * wake lock and launches run(). That loop reads one interval at a time and passes each buffer to
 * processBuffer, which advances elapsed time, fires the start and max-time callbacks, delivers the
 * buffer and can compute levels on a background executor. stop() and cancel() end the session
 * through finishRecording, which releases the native objects and reports to the listener, so
 * prepare() must run again before the next start().
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Audio recorder class. Call prepare() before start().
 */
@SuppressLint("NewApi")
public class AudioRecorder implements Runnable {

    /**
     * State of the recorder.
     */
    public static enum RecordState {
        /**
         * Flow is INITIALIZING, then READY after prepare, RECORDING after start, and STOPPED after
         * stop or cancel.
         */
        INITIALIZING,
        READY,
        RECORDING,
        ERROR,
        STOPPED
    }

    /**
     * Listener interface to receive audio data.
     */
    public static interface RecordListener {

        void onBuffer(AudioRecorder recorder, Object tag, int duration, short[] data);

        void onLevel(AudioRecorder recorder, Object tag, float volume);
        
        void onData(AudioRecorder recorder, Object tag, int duration, short[] data);
        
        void onFinished(AudioRecorder recorder, Object tag, int duration,
                ArrayList<short[]> result);

        void onStartThreshold(AudioRecorder recorder, Object tag, int duration);

        void onStopThreshold(AudioRecorder recorder, Object tag, int duration);

        /**
         * @return Whether the recording is successfully started.
         */
        boolean onStart(AudioRecorder recorder, Object tag);

        /**
         * Called when the recording is stopped by stop().
         */
        void onStopped(AudioRecorder recorder, Object tag);
    }

    private Object tag;
    /**
     * Volatile because run(), processBuffer's level tasks and the control methods read it from
     * different threads.
     */
    private volatile RecordState state;
    private Thread recordingThread;
    private AudioRecord recorder;

    /**
     * Despite its name, it accumulates buffer lengths in shorts, not bytes.
     */
    private int bytesWritten;
    private int peakLevel;
    /**
     * Milliseconds of audio delivered so far, advanced by intervalMs for each buffer including the
     * first one from run().
     */
    private int elapsedMs;
    private int intervalMs = 200;

    private int sampleRate;
    /**
     * Milliseconds, not samples: a whole multiple of intervalMs, or -1 when disabled.
     */
    private int startThresholdSamples;
    private int stopThresholdSamples;
    private int audioSource;
    private int channelConfig;
    private short channels;
    private int audioFormat;
    private short bitsPerSample;
    private boolean reachedStartThreshold;
    private boolean reachedStopThreshold;

    private boolean noiseSuppressionEnabled;
    private boolean echoCancelEnabled;
    private boolean gainControlEnabled;
    /**
     * Interval length in frames, as derived in the constructor; it is not read again after the
     * constructor.
     */
    private int samplesPerInterval;

    /**
     * Number of shorts read per buffer, i.e. one interval of interleaved samples for all channels.
     */
    private int readSize;
    private short[] audioBuffer;
    private PowerManager.WakeLock wakeLock;
    
    private NoiseSuppressor noiseSuppressor;
    private AcousticEchoCanceler echoCanceler;
    private AutomaticGainControl gainControl;

    private RecordListener listener;
    private int recorderBufferSize;
    private SimpleDateFormat timeFormat;
    private boolean asyncLevels;
    private ExecutorService levelExecutor;

    /**
     * Initialize new audio recorder instance. Specify source and threshold
     * configurations for initializing the native recorder in Android SDK.
     * <p/>
     * Input startThreshold and maxTime as {@code -1} for unlimited.
     * 
     * @param context Android context for getting system power service.
     * @param audioSource Audio source of the recorder.
     * @param sampleRate Sample rate in Hz.
     * @param channelConfig Channel configuration.
     * @param audioFormat Audio encoding format.
     * @param intervalMs Length of one buffer (milliseconds).
     * @param startThresholdSec Time for start recording (seconds).
     * @param maxTimeSec Max recording time (seconds).
     * @param listener Recording listener.
     */
    public AudioRecorder(Context context,
            int audioSource,
            int sampleRate,
            int channelConfig,
            int audioFormat,
            int intervalMs,
            float startThresholdSec,
            float maxTimeSec,
            RecordListener listener) {

        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.intervalMs=intervalMs;
        this.listener = listener;
       
        // Rounds the start time up to whole intervals, e.g. intervalMs 200 and startThresholdSec
        // 0.5 give 0.5/0.2 ≈ 2.5, ceil 3, stored as 600 ms.
        if (startThresholdSec >= 0) {
            float thresholdDurationSec =  intervalMs / 1e3f;
            int n = Double.valueOf(Math.ceil(startThresholdSec / thresholdDurationSec)).intValue();
            this.startThresholdSamples = n * intervalMs;
        } else {
            this.startThresholdSamples = -1;
        }
        
        // Same rounding for the max time; a negative value stores -1, so processBuffer never
        // raises the stop threshold.
        if (maxTimeSec >= 0) {
            float thresholdDurationSec =  intervalMs / 1e3f;
            int n = Double.valueOf(Math.ceil(maxTimeSec / thresholdDurationSec)).intValue();
            this.stopThresholdSamples = n * intervalMs;
        } else {
            this.stopThresholdSamples = -1;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AudioRecorder.class.getName());

        if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
            this.bitsPerSample = 16;
        } else {
            this.bitsPerSample = 8;
        }

        // Any config other than CHANNEL_IN_MONO counts as two channels.
        if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
            this.channels = 1;
        } else {
            this.channels = 2;
        }

        peakLevel = 0;
        bytesWritten = 0;
        elapsedMs = 0;
        reachedStartThreshold = false;
        reachedStopThreshold = false;
        // E.g. 16000 Hz and 200 ms give 3200 samples; recorderBufferSize is then 3200 × 2 bytes ×
        // 8 = 51200 bytes for 16-bit mono, eight intervals' worth, and readSize is 3200 shorts.
        samplesPerInterval = sampleRate * intervalMs / 1000;
        this.recorderBufferSize = samplesPerInterval * 8 * bitsPerSample * channels / 8;
        readSize = samplesPerInterval * bitsPerSample / 8 * channels / 2;
        
        // Raised to the platform minimum if needed; samplesPerInterval is then recomputed from the
        // new size, but readSize keeps the value from the line above.
        if ((recorderBufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig,
                audioFormat))) {
            recorderBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
                    audioFormat);
            samplesPerInterval = recorderBufferSize / (bitsPerSample * 2 * channels / 8);
        }
        
        // UTC keeps the formatter from adding a zone offset, so formatting elapsedMs as a date
        // prints a duration, e.g. 75000 ms as 00:01:15.
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        state = RecordState.INITIALIZING;
    }

    /**
     * Get recorder's current state.
     */
    public RecordState getState() {
        return state;
    }

    /**
     * @return Whether the recorder has started.
     */
    public boolean isStarted() {
        return reachedStartThreshold;
    }

    /**
     * @return Whether the max recording time has been reached.
     */
    public boolean isMaxReached() {
        return reachedStopThreshold;
    }

    /**
     * @return Start threshold time.
     */
    public int getStartThreshold() {
        return startThresholdSamples;
    }

    /**
     * @return Max recording time.
     */
    public int getStopThreshold() {
        return stopThresholdSamples;
    }

    public int getIntervalMs(){
        return intervalMs;
    }
    
    /**
     * Initialize native audio recorder with the input config.
     * 
     * @throws Exception
     */
    private void initRecorder() throws Exception {
        if (recorder == null) {
            recorder = new AudioRecord(audioSource, sampleRate, channelConfig,
                    audioFormat, recorderBufferSize);

            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                recorder.release();
                recorder = null;
                throw new Exception("AudioRecord initialization failed");
            } else if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
	            // Each effect is attached only when its flag is set and the device reports it
	            // available; create may return null, hence the null checks.
	            if (noiseSuppressionEnabled && NoiseSuppressor.isAvailable()) {
	                noiseSuppressor = NoiseSuppressor.create(recorder
	                        .getAudioSessionId());
	                if (noiseSuppressor != null) {
	                    noiseSuppressor.setEnabled(true);
	                }
	                Logger.debug("SoundRecorder", "NoiseSuppressor enabled");
	            }
	
	            if (echoCancelEnabled && AcousticEchoCanceler.isAvailable()) {
	                echoCanceler = AcousticEchoCanceler.create(recorder
	                        .getAudioSessionId());
	                if (echoCanceler != null) {
	                    echoCanceler.setEnabled(true);
	                }
	
	                Logger.debug("SoundRecorder", "AcousticEchoCanceler enabled");
	            }
	
	            if (gainControlEnabled && AutomaticGainControl.isAvailable()) {
	                gainControl = AutomaticGainControl.create(recorder
	                        .getAudioSessionId());
	                if (gainControl != null) {
	                    gainControl.setEnabled(true);
	                }
	
	                Logger.debug("SoundRecorder", "AutomaticGainControl enabled");
	            }
            }
        }
    }

    /**
     * @return Latest peak audio level in current buffer
     */
    public int getPeakLevel() {
        // peakLevel is updated only by computePeak, which runs only in asyncLevels mode, so
        // without it this returns 0 even while recording.
        return state == RecordState.RECORDING ? peakLevel : 0;
    }

    @Override
    public void run() {
        // Runs on the thread started by start(), which has already set RECORDING.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Local reference, the field is cleared when the recording is finished
        AudioRecord activeRecorder;
        long now = 0;
        long consumed = 0;
        long consuming;
        long delay;
        
        synchronized (this) {
            if(state != RecordState.RECORDING || recorder == null){
                Logger.error("SoundRecorder", "Recording stop with error: not prepared");
                return;
            }
            
            // stop() and cancel() clear the recorder field from another thread, so reads go
            // through this local reference.
            activeRecorder = recorder;
            activeRecorder.startRecording();
            
            audioBuffer = new short[readSize];
            // The first buffer is read under the lock and sent through onData rather than
            // processBuffer, so it skips threshold checks and onBuffer.
            activeRecorder.read(audioBuffer, 0, readSize);
            elapsedMs += intervalMs;
            listener.onData(this, tag, elapsedMs, audioBuffer);
        }

        while (!Thread.interrupted() && state == RecordState.RECORDING) {
            int read = 0;
            now = System.currentTimeMillis();
            // consumed holds the scheduled time of the previous read, e.g. intervalMs 200,
            // previous slot at 1000 and now 1050 give a 150 ms sleep and a new slot at 1200; on
            // the first pass consumed is 0, so the delay is negative and the read happens at once.
            delay = intervalMs - (now - consumed);
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // The catch clears the interrupt flag, so the state check below is what stops
                    // the loop after stop() or cancel().
                    e.printStackTrace();
                }
                consuming = now + delay;
            } else {
                consuming = now;
            }
            consumed = consuming;
            
            if(state != RecordState.RECORDING){
                break;
            }
            
            // A fresh array each pass lets processBuffer's background level task keep a reference
            // to this buffer without it being overwritten.
            audioBuffer = new short[readSize];
            while (read < readSize && state == RecordState.RECORDING) {
                int count = activeRecorder.read(audioBuffer, read,readSize - read);
                // A negative count is an AudioRecord error code; the thread exits without changing
                // state or releasing the recorder.
                if (count < 0) {
                    Logger.error("SoundRecorder", "Recording stop with error: read returned " + count);
                    return;
                }
                read += count;
            }
            
            // The result is ignored, so the loop keeps reading until stop() or cancel() changes
            // the state; buffers after the max time are dropped inside processBuffer.
            processBuffer(audioBuffer);
        }
    }
    
    /**
     * Process buffer after it's read from audio recorder.
     * 
     * @param buffer
     * @return Whether the recording should continue.
     */
    private boolean processBuffer(short[] buffer) {
        synchronized (this) {
            if(state != RecordState.RECORDING){
                Logger.error("SoundRecorder", "Recording stop with error: State != RECORDING");
                return false;
            }
            
            // Once the max time has been reached, every later buffer is discarded without elapsed
            // time or callbacks.
            if(reachedStopThreshold){
                Logger.debug("SoundRecorder", "Recording stop: max time recorded");
                return false;
            }
            
            elapsedMs += intervalMs;
            // if not receive start trigger yet
            if (!reachedStartThreshold) {
                // A disabled start threshold (-1) is met on the first buffer with no callback;
                // e.g. with 200 ms intervals and a 600 ms threshold, run's first read gives 200
                // and the next two buffers here reach 400 and 600.
                if (elapsedMs >= startThresholdSamples) {
                    reachedStartThreshold = true;
                    if(startThresholdSamples > 0){
                        listener.onStartThreshold(this, tag, elapsedMs);
                    }
                }
            } else if (stopThresholdSamples > 0) {
                if (elapsedMs >= stopThresholdSamples) {
                    reachedStopThreshold = true;
                    listener.onStopThreshold(this, tag, elapsedMs);
                }
            }
            
            bytesWritten += buffer.length;
            listener.onBuffer(this, tag, elapsedMs, buffer);
            
            if (asyncLevels && levelExecutor != null) {
                // The task reads state again on the executor thread because recording may have
                // stopped before it runs.
                levelExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        if(state == RecordState.RECORDING){
                            float peak = computePeak(buffer);
                            listener.onLevel(AudioRecorder.this, tag, peak);
                        }
                    }
                });
            }

            return true;
        }
    }

    /**
     * Compute the max peak amplitude of the audio signal.
     * 
     * @param data
     * @return
     */
    private float computePeak(short[] data) {
        short peak = 0;
        if (bitsPerSample == 16) {
            for (int j = 0; j < data.length; j++) {
                short value = data[j];
                if (value > peak)
                    peak = value;
            }
        } else { // bitsPerSample == 8
            for (int j = 0; j < data.length; j++) {
                if (data[j] > peak)
                    peak = data[j];
            }
        }

        // Only positive samples are considered, so a buffer of negative values gives 0; a peak of
        // 16384 gives about 0.5.
        float level = peak / 32767f;
        // Written from the level executor thread and read by getPeakLevel on others.
        peakLevel = peak;
        return level;
    }

    /**
     * Finish recording and send notification to listener.
     */
    private void finishRecording(boolean trigger) {
        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop();
        }
        recorder.release();
        recorder = null;

        if (noiseSuppressor != null) {
            noiseSuppressor.release();
        }
        if (echoCanceler != null) {
            echoCanceler.release();
        }
        if (gainControl != null) {
            gainControl.release();
        }
        
        if(levelExecutor != null){
            // shutdownNow drops queued level tasks and interrupts a running one, so no onLevel
            // call is queued after this point.
            levelExecutor.shutdownNow();
            levelExecutor = null;
        }
        
        // cancel() passes false and gets onFinished with a null result list; stop() passes true
        // and gets onStopped.
        if (!trigger) {
            listener.onFinished(this, tag, elapsedMs, (ArrayList<short[]>)null);
        } else {
            listener.onStopped(this, tag);
        }

        Logger.debug("SoundRecorder", "Finish recording with time: " + timeFormat.format(elapsedMs));
        tag = null;
    }
    
    /**
     * Prepare the recorder.
     * 
     * @param asyncLevels Compute audio levels in background and report them to the listener.
     * @return Whether the recorder is ready.
     */
    public synchronized boolean prepare(boolean asyncLevels) {
        boolean result = false;

        if (state != RecordState.READY) {
            peakLevel = 0;
            tag = null;
            bytesWritten = 0;
            elapsedMs = 0;
            reachedStartThreshold = false;
            reachedStopThreshold = false;
            this.asyncLevels = asyncLevels;
            if(asyncLevels){
                levelExecutor = Executors.newSingleThreadExecutor();
            }

            try {
                initRecorder();

                if (recorder == null) {
                    return result;
                } else {
                    state = RecordState.READY;
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Start recording.
     * 
     * @param tag
     * @return Whether the recording started.
     */
    public synchronized boolean start(Object tag) {
        boolean result = false;
        if (state == RecordState.READY) {
            this.tag = tag;
            if (listener.onStart(this, tag)) {
                // Held for the whole session and released by stop(), cancel() or release().
                wakeLock.acquire();
                state = RecordState.RECORDING;
                recordingThread = new Thread(this);
                recordingThread.start();
                result = true;
            }
        }
        return result;
    }

    /**
     * Stop recording and notify the listener with onFinished.
     */
    public synchronized boolean cancel() {
        boolean result = false;
        
        if (state == RecordState.RECORDING) {
            state = RecordState.STOPPED;
            // Interrupting only signals the reader; the state change above is what makes run() and
            // processBuffer stop.
            recordingThread.interrupt();
            recordingThread = null;
            finishRecording(false);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            
            result = true;
        }
        
        return result;
    }

    /**
     * Stop recording and notify the listener with onStopped.
     */
    public synchronized boolean stop() {
        boolean result = true;
        if (state == RecordState.RECORDING) {
            state = RecordState.STOPPED;
            recordingThread.interrupt();
            recordingThread = null;
            finishRecording(true);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Release native recorder instance.
     */
    public void release() {
        cancel();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

}
