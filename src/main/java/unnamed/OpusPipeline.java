/*
 * Encodes recorded PCM into Opus records and builds control results on one background thread,
 * handing each result list to a caller callback. A single-thread executor runs the tasks in
 * submission order, and callbacks are invoked on that thread. Encoding splits the samples into
 * codec frames, wraps each frame in a DataRecord header and turns it into a CloudAck via
 * MessageResultFactory. Decode, seek and flush requests each yield one CloudAck. Tasks whose tag
 * is not a StarredMessage produce no callback.
 */
package unnamed;

import com.gtomato.talkbox.audio.codecs.OpusCodec;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Encode audio buffers to single custom-format chunks in background thread.
 */
public class OpusPipeline {

    public interface ResultCallback {
        void onResult(ArrayList<CloudAck> ops, StarredMessage message);
    }

    public OpusPipeline() {
        this.codec = AudioConfig.opusCodec;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Queued tasks still run; tasks submitted after this are rejected by the executor with
     * RejectedExecutionException.
     */
    public void shutdown() {
        executor.shutdown();
    }

    public void encodeAsync(Object tag, short[] data, int sequence, ResultCallback callback) {
        EncodeTask task = new EncodeTask(tag, data, sequence, callback);
        executor.submit(task);
    }

    public void decodeAsync(Object tag, int position, ResultCallback callback) {
        ControlTask task = new ControlTask(OP_DECODE, tag, position, callback);
        executor.submit(task);
    }

    public void seekAsync(Object tag, int position, ResultCallback callback) {
        ControlTask task = new ControlTask(OP_SEEK, tag, position, callback);
        executor.submit(task);
    }

    public void flushAsync(Object tag, ResultCallback callback) {
        // The position argument is not read for OP_FLUSH.
        ControlTask task = new ControlTask(OP_FLUSH, tag, 1, callback);
        executor.submit(task);
    }

    /**
     * Every record from one call shares the same startTime, the caller's sequence; createdTime is
     * 960 and modifiedTime is the payload length, the fields AudioPlayer reads back as decode size
     * and payload length.
     */
    private ArrayList<CloudAck> encodeFrames(StarredMessage tag,
            short[] samples, int startTime) {
        ArrayList<CloudAck> records = new ArrayList<>();
        ArrayList<byte[]> codecChunks = encodeChunks(samples);
        for (byte[] chunk : codecChunks) {
            DataRecord dataRecord = new DataRecord();
            dataRecord.setStartTime(startTime);
            dataRecord.setCreatedTime(SAMPLES_PER_FRAME);
            // startTime times 960, e.g. sequence 5 gives 4800.
            dataRecord.setEndTime(dataRecord.getStartTime() * SAMPLES_PER_FRAME);
            dataRecord.setModifiedTime(chunk.length);
            dataRecord.setPayload(chunk);
            CloudAck op = MessageResultFactory.createDataResult(tag,
                    dataRecord.toBytes(), startTime);
            records.add(op);
        }
        return records;
    }

    private ExecutorService executor;
    private OpusCodec codec;

    private ArrayList<byte[]> encodeChunks(short[] audio) {
        byte[] buf = this.codec.getEncodeBuffer();
        int length = audio.length;
        int stepSize = codec.getFrameSize();
        ArrayList<byte[]> out = new ArrayList<>();
        // Samples beyond the last whole frame are not encoded, e.g. 3200 samples with a 960-sample
        // frame give three frames and leave 320 samples unencoded.
        for (int i = 0; i + stepSize <= length; i += stepSize) {
            int encoded = this.codec.encode(buf, buf.length, audio, i, stepSize);
            if (encoded > 0) {
                // Copied out because the next encode call overwrites the shared buffer; frames
                // that encode to zero or fewer bytes are skipped.
                byte[] save = new byte[encoded];
                System.arraycopy(buf, 0, save, 0, encoded);
                out.add(save);
            }
        }
        return out;
    }

    private static final int OP_DECODE = 0;
    private static final int OP_SEEK = 1;
    private static final int OP_FLUSH = 2;
    private static final long SAMPLES_PER_FRAME = 960L;

    class EncodeTask implements Runnable {
        private Object tag;
        private short[] data;
        private int sequence;
        private ResultCallback callback;

        public EncodeTask(Object tag, short[] data, int sequence, ResultCallback callback) {
            this.tag = tag;
            this.data = data;
            this.sequence = sequence;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (this.tag instanceof StarredMessage) {
                StarredMessage tag = (StarredMessage) this.tag;
                ArrayList<CloudAck> records = encodeFrames(tag, this.data, this.sequence);
                if (this.callback != null) {
                    this.callback.onResult(records, tag);
                }
            }
        }
    }

    class ControlTask implements Runnable {
        private int operation;
        private Object tag;
        private int position;
        private ResultCallback callback;

        public ControlTask(int operation, Object tag, int position, ResultCallback callback) {
            this.operation = operation;
            this.tag = tag;
            this.position = position;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (this.tag instanceof StarredMessage) {
                StarredMessage tag = (StarredMessage) this.tag;
                CloudAck op = null;
                // An unknown operation leaves op null, and no callback is made.
                switch (this.operation) {
                    case OpusPipeline.OP_DECODE:
                        op = MessageResultFactory.createDecodeResult(tag, this.position);
                        break;
                    case OpusPipeline.OP_SEEK:
                        op = MessageResultFactory.createSeekResult(tag, this.position);
                        break;
                    case OpusPipeline.OP_FLUSH:
                        op = MessageResultFactory.createFlushResult(tag);
                        break;
                }
                if (op != null) {
                    ArrayList<CloudAck> ops = new ArrayList<>();
                    ops.add(op);
                    if (this.callback != null) {
                        this.callback.onResult(ops, tag);
                    }
                }
            }
        }
    }
}
