/*
 * Carries one scanned string between activities as a Parcelable. The parcel holds only that
 * string, and CREATOR is what the platform calls to rebuild the object on the other side.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A scanned code, returned by BarcodeCaptureActivity under the extra "Barcode".
 */
public class BarcodeResult implements Parcelable {

    /**
     * Public and mutable; a null value survives parceling as null.
     */
    public String contents;

    public BarcodeResult(String contents) {
        this.contents = contents;
    }

    protected BarcodeResult(Parcel in) {
        contents = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contents);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BarcodeResult> CREATOR = new Creator<BarcodeResult>() {
        @Override
        public BarcodeResult createFromParcel(Parcel in) {
            return new BarcodeResult(in);
        }

        @Override
        public BarcodeResult[] newArray(int size) {
            return new BarcodeResult[size];
        }
    };
}
