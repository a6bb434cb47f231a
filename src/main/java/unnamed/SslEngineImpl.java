/*
 * Runs a two-message handshake. One wrap writes the hello and asks for an answer. One unwrap then
 * reads that answer and either finishes, ends unfinished, or throws the server's refusal code. The
 * latest step's result is kept, so getResult reports it between calls.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The handshake of TcpPacket's format: wrap writes the hello (type 1, the HandshakeInfo JSON),
 * unwrap reads the server's answer (type 2, {"status": n}). Status 0 finishes the handshake; any
 * other status is the ApiException2 code the server refused with.
 */
public class SslEngineImpl implements SslEngine {

    private static final int HELLO = 1;
    private static final int ANSWER = 2;

    private final HandshakeInfo info;
    /**
     * Starts at NEED_WRAP, so the first step is always sending the hello.
     */
    private SslEngineResult result = new SslEngineResult(SslEngineResult.HandshakeStatus.NEED_WRAP, 0);

    public SslEngineImpl(HandshakeInfo info) {
        this.info = info;
    }

    @Override
    public SslEngineResult getResult() {
        return result;
    }

    @Override
    public SslEngineResult wrap(ByteBuffer out) {
        // The whole framed packet, header included, is written. out must have room for it, or
        // ByteBuffer.put throws.
        byte[] hello = new TcpPacket(HELLO, info.toJson().toString().getBytes(StandardCharsets.UTF_8)).toBytes();
        out.put(hello);
        result = new SslEngineResult(SslEngineResult.HandshakeStatus.NEED_UNWRAP, hello.length);
        return result;
    }

    /**
     * Reads one answer from the start of in; bytes after it are left alone. An answer that is
     * not there whole, or not an answer, ends the handshake unfinished.
     */
    @Override
    public SslEngineResult unwrap(ByteBuffer in) throws ApiException2 {
        // Set first, so every early return below leaves the handshake unfinished.
        result = new SslEngineResult(SslEngineResult.HandshakeStatus.NOT_HANDSHAKING, 0);
        if (in.remaining() < TcpPacket.HEADER_LENGTH) {
            return result;
        }
        byte[] header = new byte[TcpPacket.HEADER_LENGTH];
        // The header is consumed even when the checks below reject it, so in's position moves on
        // failure too.
        in.get(header);
        TcpPacket packet = TcpPacket.parseHeader(header);
        if (packet == null || packet.getType() != ANSWER || packet.getBodyLength() < 0
                || packet.getBodyLength() > in.remaining()) {
            return result;
        }
        byte[] body = new byte[packet.getBodyLength()];
        in.get(body);
        int status;
        try {
            status = new JSONObject(new String(body, StandardCharsets.UTF_8)).getInt("status");
        } catch (Exception e) {
            // Unreadable JSON, or a missing or non-integer status, ends the handshake unfinished
            // instead of throwing.
            return result;
        }
        if (status != 0) {
            // The result stays NOT_HANDSHAKING when this throws.
            throw new ApiException2(status);
        }
        result = new SslEngineResult(SslEngineResult.HandshakeStatus.FINISHED, 0);
        return result;
    }
}
