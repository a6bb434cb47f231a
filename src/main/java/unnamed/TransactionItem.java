package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import kotlin.Metadata;
import kotlin.jvm.JvmField;
import kotlin.jvm.internal.DefaultConstructorMarker;

@Metadata(k=1, mv={1, 1, 8}, bv={1, 0, 2}, d1={"\u00004\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\t\n\0\n\u0002\u0010\u000e\n\0\n\u0002\u0010\u0006\n\u0002\b\n\n\u0002\u0010\b\n\0\n\u0002\u0010\u0002\n\u0002\b\u0004\u0018\0 \u001a2\u00020\u0001:\u0001\u001aB\u000f\b\u0016\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u00a2\u0006\u0002\u0010\u0004B%\u0012\u0006\u0010\u0005\u001a\u00020\u0006\u0012\u0006\u0010\u0007\u001a\u00020\b\u0012\u0006\u0010\t\u001a\u00020\n\u0012\u0006\u0010\u000b\u001a\u00020\b\u00a2\u0006\u0002\u0010\fJ\b\u0010\u0014\u001a\u00020\u0015H\u0016J\u0018\u0010\u0016\u001a\u00020\u00172\u0006\u0010\u0018\u001a\u00020\u00032\u0006\u0010\u0019\u001a\u00020\u0015H\u0016R\u0011\u0010\t\u001a\u00020\n\u00a2\u0006\b\n\0\u001a\u0004\b\r\u0010\u000eR\u0011\u0010\u000b\u001a\u00020\b\u00a2\u0006\b\n\0\u001a\u0004\b\u000f\u0010\u0010R\u0011\u0010\u0005\u001a\u00020\u0006\u00a2\u0006\b\n\0\u001a\u0004\b\u0011\u0010\u0012R\u0011\u0010\u0007\u001a\u00020\b\u00a2\u0006\b\n\0\u001a\u0004\b\u0013\u0010\u0010\u00a8\u0006\u001b"}, d2={"Lcom/allara/teamwork/ui/module/payment/model/TransactionItem;", "Landroid/os/Parcelable;", "source", "Landroid/os/Parcel;", "(Landroid/os/Parcel;)V", "itemId", "", "name", "", "amount", "", "description", "(JLjava/lang/String;DLjava/lang/String;)V", "getAmount", "()D", "getDescription", "()Ljava/lang/String;", "getItemId", "()J", "getName", "describeContents", "", "writeToParcel", "", "dest", "flags", "Companion", "Teamwork3.0_schoolReleaseSchool"})
public final class TransactionItem implements Parcelable {
  private final long itemId;
  @NotNull
  private final String name;
  private final double amount;
  @NotNull
  private final String description;
  @JvmField
  @NotNull
  public static final Creator<TransactionItem> CREATOR = new Creator() {
    @NotNull
    public TransactionItem fromParcel(@NotNull Parcel source) {
      return new TransactionItem(source);
    }

    @NotNull
    public TransactionItem[] newTransactionItemArray(int size) {
      return new TransactionItem[size];
    }

    public Object createFromParcel(Parcel parcel) {
      return this.fromParcel(parcel);
    }

    public Object[] newArray(int i) {
      return (Object[])this.newTransactionItemArray(i);
    }
  };
  public static final TransactionItem.Companion Companion = new TransactionItem.Companion(null);

  public final long getItemId() {
    return this.itemId;
  }

  @NotNull
  public final String getName() {
    return this.name;
  }

  public final double getAmount() {
    return this.amount;
  }

  @NotNull
  public final String getDescription() {
    return this.description;
  }

  public int describeContents() {
    return 0;
  }
  public void writeToParcel(@NotNull Parcel dest, int flags) {
    dest.writeLong(this.itemId);
    dest.writeString(this.name);
    dest.writeDouble(this.amount);
    dest.writeString(this.description);
  }
  public TransactionItem(long itemId, @NotNull String name, double amount, @NotNull String description) {
    this.itemId = itemId;
    this.name = name;
    this.amount = amount;
    this.description = description;
  }
  public TransactionItem(@NotNull Parcel source) {
    this(source.readLong(), source.readString(), source.readDouble(), source.readString());
  }

  @Metadata(k=1, mv={1, 1, 8}, bv={1, 0, 2}, d1={"\0\u001e\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u0012\u0010\u0006\u001a\u0004\u0018\u00010\u00052\b\u0010\u0007\u001a\u0004\u0018\u00010\bR\u0016\u0010\u0003\u001a\b\u0012\u0004\u0012\u00020\u00050\u00048\u0006X\u0087\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006\t"}, d2={"Lcom/allara/teamwork/ui/module/payment/model/TransactionItem$Companion;", "", "()V", "CREATOR", "Landroid/os/Parcelable$Creator;", "Lcom/allara/teamwork/ui/module/payment/model/TransactionItem;", "fromJSON", "itemJO", "Lorg/json/JSONObject;", "Teamwork3.0_schoolReleaseSchool"})
  public static final class Companion {
    @Nullable
    public final TransactionItem fromJSON(@Nullable JSONObject itemJO) {
      return itemJO == null ? null : new TransactionItem(itemJO.optLong("itemId"), itemJO.optString("name"), itemJO.optDouble("amount"), itemJO.optString("description"));
    }

    private Companion() {
    }

    public Companion(DefaultConstructorMarker $constructor_marker) {
      this();
    }
  }
}
