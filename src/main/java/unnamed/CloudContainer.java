/*
 * Adds no state: its getters and setter rename the payload held by CloudAck, so setData and
 * setPayload change the same array.
 */
package unnamed;

/**
 * A packet with a payload: a message's meta JSON (types 50, 51, 54, 52, 55), voice frames (53),
 * a JSON container (40, 45, 57, 58) or the packet a 48 carries. data and audioData are the
 * payload under the names their readers use.
 */
public class CloudContainer extends CloudAck {

    public byte[] getData() {
        return getPayload();
    }

    public void setData(byte[] data) {
        setPayload(data);
    }

    public byte[] getAudioData() {
        return getPayload();
    }
}
