// Stand-in for the native Opus codec (proprietary JNI, not served). Pure Java and lossless: a frame
// is its 16-bit samples written little-endian, so decode gives back exactly what encode was given.
// open checks the parameters the way Opus does (sample rate, channel count).
package com.gtomato.talkbox.audio.codecs;

public class OpusCodec {

    private static final int FRAME_DURATION_MS = 60;

    private int channels;
    private int frameSize;
    private byte[] encodeBuffer = new byte[0];
    private short[] decodeBuffer = new short[0];

    public boolean open(int sampleRate, int channels, int bitrate, float complexity, int packetLossPercent,
            boolean useDtx, boolean useCbr, boolean useFec) {
        if ((sampleRate != 8000 && sampleRate != 12000 && sampleRate != 16000 && sampleRate != 24000
                && sampleRate != 48000) || channels < 1 || channels > 2) {
            return false;
        }
        // The bitrate, complexity, packet loss, DTX, CBR and FEC settings are ignored here,
        // whereas an Opus encoder applies them to its output.
        this.channels = channels;
        frameSize = sampleRate * FRAME_DURATION_MS / 1000;
        encodeBuffer = new byte[frameSize * channels * 2];
        decodeBuffer = new short[frameSize * channels];
        return true;
    }

    /** Samples per channel in one frame. */
    public int getFrameSize() {
        return frameSize;
    }

    public byte[] getEncodeBuffer() {
        return encodeBuffer;
    }

    public short[] getDecodeBuffer() {
        return decodeBuffer;
    }

    /** Encodes frameSize samples per channel of pcm from offset; returns the byte count, or -1. */
    public int encode(byte[] out, int outCapacity, short[] pcm, int offset, int frameSize) {
        int samples = frameSize * Math.max(channels, 1);
        if (channels == 0 || offset < 0 || offset + samples > pcm.length || samples * 2 > Math.min(outCapacity, out.length)) {
            return -1;
        }
        for (int i = 0; i < samples; i++) {
            short s = pcm[offset + i];
            out[2 * i] = (byte) s;
            out[2 * i + 1] = (byte) (s >> 8);
        }
        return samples * 2;
    }

    /** Decodes one frame of data into out; returns the samples per channel, or -1. */
    public int decode(short[] out, int frameSize, byte[] data, int length, boolean decodeFec) {
        // decodeFec is ignored here, whereas Opus would rebuild the previous, lost frame from this
        // packet's FEC data.
        if (channels == 0 || length < 0 || length % 2 != 0 || length > data.length) {
            return -1;
        }
        int samples = Math.min(length / 2, Math.min(out.length, frameSize * channels));
        for (int i = 0; i < samples; i++) {
            out[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        }
        return samples / channels;
    }
}
