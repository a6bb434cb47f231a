/*
 * Fixed settings for 16 kHz mono audio in 60 ms Opus frames, plus one shared OpusCodec opened when
 * the class first loads.
 */
package unnamed;

import com.gtomato.talkbox.audio.codecs.OpusCodec;

public class AudioConfig {
	public static final int sampleRate = 16000;
	public static final int playbackSampleRate = 16000;
	public static final int frameDurationMs = 60;
	public static final int bitDepth = 16;
	public static final int channelCount = 1;
	public static final String fileExtension = ".opus";

	public static final int maxChannelCount = 2;
	public static final int bufferCount = 4;
	/**
	 * Samples per frame: 1 × (60 × 16000) / 1000 = 960.
	 */
	public static final int frameSize = (channelCount * (frameDurationMs * sampleRate) / 1000);
	/**
	 * 16 / 8 = 2 bytes per sample, so one mono frame holds 960 × 2 = 1920 bytes of PCM.
	 */
	public static final int bytesPerSample = (bitDepth / 8);

	// Audio Object
	public static final OpusCodec opusCodec = new OpusCodec();

	static {
		final int bitrate = 11000;
		final float complexity = 60f;
		final int packetLossPercent = 5000;
		final boolean USE_DTX = false;
		final boolean USE_CBR = true;
		final boolean USE_FEC = true;
		// Opened once, using the sample rate and channel count above. A failed open is only
		// logged, and class loading continues.
		boolean success = opusCodec.open(sampleRate, channelCount, bitrate, complexity, packetLossPercent, USE_DTX, USE_CBR, USE_FEC);
		if (!success) {
			Logger.d("AudioConfig", "Fail to open OPUS CODEC");
		}
	}

}
