package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload of a SafetyNet attestation (the middle part of its JWS): the nonce that was sent,
 * the package name, APK digest and signing certificate digests it vouches for, and whether the
 * device matches the CTS profile.
 */
public class AttestationResult {
    private final String nonce;
    private final String packageName;
    private final String apkDigest;
    private final String[] certificateDigests;
    private final boolean ctsProfileMatch;

    public AttestationResult(String nonce, String packageName, String apkDigest, String[] certificateDigests, boolean ctsProfileMatch) {
        this.nonce = nonce;
        this.packageName = packageName;
        this.apkDigest = apkDigest;
        this.certificateDigests = certificateDigests;
        this.ctsProfileMatch = ctsProfileMatch;
    }

    /**
     * Returns null when the payload is not JSON.
     */
    public static AttestationResult parse(String json) {
        try {
            JSONObject payload = new JSONObject(json);
            JSONArray certificates = payload.optJSONArray("apkCertificateDigestSha256");
            String[] certificateDigests = new String[certificates != null ? certificates.length() : 0];
            for (int i = 0; i < certificateDigests.length; i++) {
                certificateDigests[i] = certificates.optString(i);
            }
            return new AttestationResult(payload.optString("nonce"), payload.optString("apkPackageName"),
                    payload.optString("apkDigestSha256"), certificateDigests, payload.optBoolean("ctsProfileMatch"));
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

    public String[] getCertificateDigests() {
        return certificateDigests;
    }

    public boolean isCtsProfileMatch() {
        return ctsProfileMatch;
    }
}
