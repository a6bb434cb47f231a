/*
 * Turns attestation payload text into an immutable value: parse reads four keys from a JSON object
 * and the getters return them as read.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload of a SafetyNet attestation (the middle part of its JWS): the nonce that was sent,
 * the package name and APK digest it vouches for, and whether the device matches the CTS profile.
 */
public class AttestationResult {
    private final String nonce;
    private final String packageName;
    private final String apkDigest;
    /**
     * Final like the other fields, so a parsed result cannot change afterwards.
     */
    private final boolean ctsProfileMatch;

    public AttestationResult(String nonce, String packageName, String apkDigest, boolean ctsProfileMatch) {
        this.nonce = nonce;
        this.packageName = packageName;
        this.apkDigest = apkDigest;
        this.ctsProfileMatch = ctsProfileMatch;
    }

    /**
     * Returns null when the payload is not JSON.
     */
    public static AttestationResult parse(String json) {
        try {
            JSONObject payload = new JSONObject(json);
            // Absent keys do not fail: the strings come back empty and ctsProfileMatch false, so a
            // payload lacking that key reads as no match; only text that does not parse as a JSON
            // object reaches the catch.
            return new AttestationResult(payload.optString("nonce"), payload.optString("apkPackageName"),
                    payload.optString("apkDigestSha256"), payload.optBoolean("ctsProfileMatch"));
        } catch (JSONException e) {
            return null;
        }
    }

    public String getNonce() {
        return nonce;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApkDigest() {
        return apkDigest;
    }

    public boolean isCtsProfileMatch() {
        return ctsProfileMatch;
    }
}
