/*
 * Carries the second-step details between screens: Creator.fromJson reads them from the error's
 * JSON, and writeToParcel with createFromParcel passes them through a Parcel. All six values are
 * fixed once built, and the getters only read them.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The second login step that the server asks for with error 242, read from the error's extra info:
 * the verification token, the service (Duo or the default one), the methods it offers, whether a
 * request already went out, whether a passcode must be typed, and how long a waiting call may block.
 */
public class TwoStepVerification implements Parcelable {

    /**
     * Parceled by name and read back with valueOf, so the name must match a constant exactly; any
     * other string throws IllegalArgumentException.
     */
    public enum ModeType {
        duo,
        standard
    }

    private String verificationToken;
    private ModeType modeType;
    private ArrayList<String> availableMethods;
    private boolean requestSent;
    private boolean passcodeRequired;
    private long waitSeconds;

    public TwoStepVerification(String verificationToken, ModeType modeType, ArrayList<String> availableMethods,
                               boolean requestSent, boolean passcodeRequired, long waitSeconds) {
        this.verificationToken = verificationToken;
        this.modeType = modeType;
        this.availableMethods = availableMethods;
        this.requestSent = requestSent;
        this.passcodeRequired = passcodeRequired;
        this.waitSeconds = waitSeconds;
    }

    public String getVerificationToken() {
        return verificationToken;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public ArrayList<String> getAvailableMethods() {
        return availableMethods;
    }

    public boolean getRequestSent() {
        return requestSent;
    }

    public boolean isPasscodeRequired() {
        return passcodeRequired;
    }

    public long getWaitSeconds() {
        return waitSeconds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(verificationToken);
        dest.writeString(modeType.name());
        dest.writeStringList(availableMethods);
        // These writes are read back by createFromParcel in the same order, so both must change
        // together; booleans go as 1 or 0.
        dest.writeInt(requestSent ? 1 : 0);
        dest.writeInt(passcodeRequired ? 1 : 0);
        dest.writeLong(waitSeconds);
    }

    /**
     * Android finds a Parcelable's reader through a public static field with exactly this name.
     */
    public static final Creator CREATOR = new Creator();

    public static final class Creator implements Parcelable.Creator<TwoStepVerification> {

        /**
         * Reads {verificationToken, type, availableMethods[], requestSent, passcodeRequired,
         * waitSeconds}. A type other than "duo" is the default service.
         */
        public TwoStepVerification fromJson(JSONObject json) {
            // Only the exact string "duo" selects duo; a missing type or any other value, such as
            // "sms", gives standard.
            ModeType modeType = "duo".equals(json.optString("type")) ? ModeType.duo : ModeType.standard;
            ArrayList<String> methods = new ArrayList<>();
            JSONArray array = json.optJSONArray("availableMethods");
            // A missing array gives an empty list, never null; entries keep their order.
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    methods.add(array.optString(i));
                }
            }
            // Missing flags read as false, a missing token as an empty string and a missing
            // waitSeconds as 60.
            return new TwoStepVerification(json.optString("verificationToken"), modeType, methods,
                    json.optBoolean("requestSent"), json.optBoolean("passcodeRequired"),
                    json.optLong("waitSeconds", 60));
        }

        @Override
        public TwoStepVerification createFromParcel(Parcel source) {
            String token = source.readString();
            ModeType modeType = ModeType.valueOf(source.readString());
            ArrayList<String> methods = source.createStringArrayList();
            // Any value other than 1 reads as false, matching the 1 or 0 that writeToParcel
            // writes.
            boolean requestSent = source.readInt() == 1;
            boolean passcodeRequired = source.readInt() == 1;
            long waitSeconds = source.readLong();
            return new TwoStepVerification(token, modeType, methods, requestSent, passcodeRequired, waitSeconds);
        }

        @Override
        public TwoStepVerification[] newArray(int size) {
            return new TwoStepVerification[size];
        }
    }
}
