/*
 * Supports a token-based check of the running app. generateNonce makes a random value, parseToken
 * decodes the middle part of a dot-separated token into an AttestationResult, and verifyToken
 * compares that result with the nonce, an APK hash, certificate digests and the package name.
 * getApkHash and getSignatures read the app's own installed package and hash it with SHA-256,
 * encoding the result as Base64 without line wraps. verifyToken needs the same nonce bytes that
 * were generated earlier.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;

public class AuthUtils {
    public static final int BUFFER_SIZE = 2048;

    /**
     * Returns 32 bytes from SecureRandom; the caller must keep them so they can be passed to
     * verifyToken later.
     */
    public static byte[] generateNonce() {
        SecureRandom sr = new SecureRandom();
        byte[] nonce = new byte[32];
        sr.nextBytes(nonce);
        return nonce;
    }

    public static AttestationResult parseToken(String token) {
        // Expects the header.payload.signature form. Only the payload is decoded, with the
        // URL-safe Base64 alphabet, and any other number of parts yields null.
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            String raw = new String(Base64.decode(parts[1], Base64.URL_SAFE));
            return AttestationResult.parse(raw);
        }
        return null;
    }

    public static boolean verifyToken(AttestationResult result, byte[] nonce, String apkHash, String[] signatures, String packageName)  {

        // A null result, such as one from a malformed token, fails. Otherwise all checks must
        // pass: the nonce (Base64 with DEFAULT flags, trimmed of its trailing newline), the APK
        // hash ignoring case, the package name, and the certificate digests compared as sets, so
        // order and duplicates don't matter.
        if (result == null)
            return false;

        // Validate
        return (Base64.encodeToString(nonce, Base64.DEFAULT).trim().equals(result.getNonce())
                && apkHash.equalsIgnoreCase(result.getApkDigest())
                && packageName.equals(result.getPackageName())
                && signatures != null
                && new HashSet<String>(Arrays.asList(signatures)).equals(new HashSet<String>(Arrays.asList(result.getCertificateDigests()))));
    }

    public static String[] getSignatures(Context context) {
        String[] encodedSignatures = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Holds one Base64 SHA-256 digest per signing certificate, in the order the platform
            // returns them. Any exception makes the whole result null.
            encodedSignatures = new String[info.signatures.length];
            for (int i = 0; i < info.signatures.length; i ++) {
                byte[] signature = info.signatures[i].toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(signature, 0, signature.length);
                encodedSignatures[i] = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            encodedSignatures = null;
        }
        return encodedSignatures;
    }

    public static String getApkHash(Context context) {
        byte[] apkDigest;
        String encodedDigest = null;
        apkDigest = computeApkDigest(context);
        encodedDigest = Base64.encodeToString(apkDigest, Base64.NO_WRAP);
        return encodedDigest;
    }

    private static byte[] computeApkDigest(Context mContext) {
        // Path of the installed APK file, which is hashed in full.
        String apkPath = mContext.getPackageCodePath();
        byte[] apkDigest = null;
        try {
            apkDigest = digest(new FileInputStream(apkPath), "SHA-256");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return apkDigest;
    }

    public static byte[] digest(InputStream in, String algorithm) throws IOException, NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance(algorithm);
        try {
            DigestInputStream    digestIn= new DigestInputStream(in, digester);
            byte[]               buf= new byte[BUFFER_SIZE];
            // Each read passes the bytes through the DigestInputStream into digester, so the loop
            // only has to drain the stream.
            while (digestIn.read(buf) != -1) {/* Intentional block */;}
            digestIn.close();
        } finally {
            // Closes the caller's stream even when reading throws.
            in.close();
        }
        return digester.digest();
    }
}
