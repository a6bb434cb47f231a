package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Metadata;
import kotlin.jvm.JvmField;
import kotlin.jvm.internal.DefaultConstructorMarker;

@Metadata(k=1, mv={1, 1, 8}, bv={1, 0, 2}, d1={"\0(\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0004\n\u0002\u0010\b\n\0\n\u0002\u0010\u0002\n\u0002\b\u0004\u0018\0 \u00102\u00020\u0001:\u0001\u0010B\u000f\b\u0016\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0004B\r\u0012\u0006\u0010\u0005\u001a\u00020\u0006\u00a2\u0006\u0002\u0010\u0007J\b\u0010\n\u001a\u00020\u000bH\u0016J\u0018\u0010\f\u001a\u00020\r2\u0006\u0010\u000e\u001a\u00020\u00032\u0006\u0010\u000f\u001a\u00020\u000bH\u0016R\u0011\u0010\u0005\u001a\u00020\u0006\u00a2\u0006\b\n\0\u001a\u0004\b\b\u0010\t\u00a8\u0006\u0011"}, d2={"Lcom/allara/teamwork/ui/module/payment/model/Reference;", "Landroid/os/Parcelable;", "source", "Landroid/os/Parcel;", "(Landroid/os/Parcel;)V", "referenceJO", "Lorg/json/JSONObject;", "(Lorg/json/JSONObject;)V", "getReferenceJO", "()Lorg/json/JSONObject;", "describeContents", "", "writeToParcel", "", "dest", "flags", "Companion", "Teamwork3.0_schoolReleaseSchool"})
public final class Reference implements Parcelable {
  @NotNull
  private final JSONObject referenceJO;
  @JvmField
  @NotNull
  public static final Creator<Reference> CREATOR = new Creator() {
    @NotNull
    public Reference fromParcel(@NotNull Parcel source) {
      try {
        return new Reference(source);
      } catch (JSONException exception) {
        throw rethrowUnchecked(exception);
      }
    }

    @NotNull
    public Reference[] newReferenceArray(int size) {
      return new Reference[size];
    }

    public Object createFromParcel(Parcel parcel) {
      return this.fromParcel(parcel);
    }

    public Object[] newArray(int i) {
      return (Object[])this.newReferenceArray(i);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
    }
  };
  public static final Reference.Companion Companion = new Reference.Companion(null);

  @NotNull
  public final JSONObject getReferenceJO() {
    return this.referenceJO;
  }

  public int describeContents() {
    return 0;
  }
  public void writeToParcel(@NotNull Parcel dest, int flags) {
    dest.writeString(this.referenceJO.toString());
  }
  public Reference(@NotNull JSONObject referenceJO) {
    this.referenceJO = referenceJO;
  }
  public Reference(@NotNull Parcel source) throws JSONException {
    this(new JSONObject(source.readString()));
  }

  @Metadata(k=1, mv={1, 1, 8}, bv={1, 0, 2}, d1={"\0\u0016\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u0016\u0010\u0003\u001a\b\u0012\u0004\u0012\u00020\u00050\u00048\u0006X\u0087\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006\u0006"}, d2={"Lcom/allara/teamwork/ui/module/payment/model/Reference$Companion;", "", "()V", "CREATOR", "Landroid/os/Parcelable$Creator;", "Lcom/allara/teamwork/ui/module/payment/model/Reference;", "Teamwork3.0_schoolReleaseSchool"})
  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker $constructor_marker) {
      this();
    }
  }
}
