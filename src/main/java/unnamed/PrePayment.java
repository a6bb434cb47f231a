package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import kotlin.Metadata;
import kotlin.jvm.JvmField;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

@Metadata(k = 1, mv = {1, 1, 8}, bv = {1, 0, 2}, d1 = "\0T\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\b\n\u0002\b\u0002\n\u0002\u0010\u000e\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\t\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\f\n\u0002\u0010\u0002\n\u0002\b\u0004\u0018\0 '2\u00020\u00012\u00020\u0002:\u0001'B\u000f\b\u0016\u0012\u0006\u0010\u0003\u001a\u00020\u0004\u00a2\u0006\u0002\u0010\u0005B_\u0012\u0006\u0010\u0006\u001a\u00020\u0007\u0012\u0006\u0010\b\u001a\u00020\u0007\u0012\u0006\u0010\t\u001a\u00020\n\u0012\u0006\u0010\u000b\u001a\u00020\f\u0012\f\u0010\r\u001a\b\u0012\u0004\u0012\u00020\u000f0\u000e\u0012\u0006\u0010\u0010\u001a\u00020\u0007\u0012\u0006\u0010\u0011\u001a\u00020\u0012\u0012\u0006\u0010\u0013\u001a\u00020\u0014\u0012\b\u0010\u0015\u001a\u0004\u0018\u00010\u0014\u0012\b\u0010\u0016\u001a\u0004\u0018\u00010\u0017\u00a2\u0006\u0002\u0010\u0018J\b\u0010\"\u001a\u00020\u0007H\u0016J\u0018\u0010#\u001a\u00020$2\u0006\u0010%\u001a\u00020\u00042\u0006\u0010&\u001a\u00020\u0007H\u0016R\u0013\u0010\u0016\u001a\u0004\u0018\u00010\u0017\u00a2\u0006\b\n\0\u001a\u0004\b\u0019\u0010\u001aR\u0011\u0010\u0011\u001a\u00020\u0012\u00a2\u0006\b\n\0\u001a\u0004\b\u001b\u0010\u001cR\u0013\u0010\u0015\u001a\u0004\u0018\u00010\u0014\u00a2\u0006\b\n\0\u001a\u0004\b\u001d\u0010\u001eR\u0011\u0010\u0013\u001a\u00020\u0014\u00a2\u0006\b\n\0\u001a\u0004\b\u001f\u0010\u001eR\u0011\u0010\u0010\u001a\u00020\u0007\u00a2\u0006\b\n\0\u001a\u0004\b \u0010!\u00a8\u0006(", d2 = {
        "Lcom/allara/teamwork/ui/module/payment/model/PrePayment;",
        "Lcom/allara/teamwork/ui/module/payment/model/Payment;",
        "Landroid/os/Parcelable;", "source",
        "Landroid/os/Parcel;", "(Landroid/os/Parcel;)V", "purchaseId", "",
        "tbId", "eventCode", "", "reference", "Lcom/allara/teamwork/ui/module/payment/model/Reference;",
        "items", "Ljava/util/ArrayList;", "Lcom/allara/teamwork/ui/module/payment/model/TransactionItem;",
        "status", "lastUpdateTime", "", "onlineAmount",
        "Lcom/allara/teamwork/ui/module/payment/model/Amount;", "offlineAmount",
        "lastTransaction", "Lcom/allara/teamwork/ui/module/payment/model/LastTransaction;", "(IILjava/lang/String;Lcom/allara/teamwork/ui/module/payment/model/Reference;Ljava/util/ArrayList;IJLcom/allara/teamwork/ui/module/payment/model/Amount;Lcom/allara/teamwork/ui/module/payment/model/Amount;Lcom/allara/teamwork/ui/module/payment/model/LastTransaction;)V", "getLastTransaction", "()Lcom/allara/teamwork/ui/module/payment/model/LastTransaction;", "getLastUpdateTime", "()J", "getOfflineAmount", "()Lcom/allara/teamwork/ui/module/payment/model/Amount;", "getOnlineAmount", "getStatus", "()I", "describeContents", "writeToParcel", "", "dest", "flags", "Companion", "Teamwork3.0_schoolReleaseSchool"}
)
public final class PrePayment extends Payment implements Parcelable {
  private final int status;
  private final long lastUpdateTime;
  @NotNull
  private final Amount onlineAmount;
  @Nullable
  private final Amount offlineAmount;
  @Nullable
  private final LastTransaction lastTransaction;
  @JvmField
  @NotNull
  public static final Creator<PrePayment> CREATOR;
  public static final PrePayment.Companion Companion;

  public final int getStatus() {
    return this.status;
  }

  public final long getLastUpdateTime() {
    return this.lastUpdateTime;
  }

  @NotNull
  public final Amount getOnlineAmount() {
    return this.onlineAmount;
  }

  @Nullable
  public final Amount getOfflineAmount() {
    return this.offlineAmount;
  }

  @Nullable
  public final LastTransaction getLastTransaction() {
    return this.lastTransaction;
  }

  public PrePayment(int purchaseId, int tbId, @NotNull String eventCode, @NotNull Reference reference, @NotNull ArrayList<TransactionItem> items, int status, long lastUpdateTime, @NotNull Amount onlineAmount, @Nullable Amount offlineAmount, @Nullable LastTransaction lastTransaction) {
    super(purchaseId, tbId, eventCode, reference, items);
    this.status = status;
    this.lastUpdateTime = lastUpdateTime;
    this.onlineAmount = onlineAmount;
    this.offlineAmount = offlineAmount;
    this.lastTransaction = lastTransaction;
  }

  public PrePayment(@NotNull Parcel source) {
    this(source.readInt(), source.readInt(), source.readString(), (Reference)source.readParcelable(Reference.class.getClassLoader()), (ArrayList<TransactionItem>)source.createTypedArrayList(TransactionItem.CREATOR), source.readInt(), source.readLong(), (Amount)source.readParcelable(Amount.class.getClassLoader()), (Amount)source.readParcelable(Amount.class.getClassLoader()), (LastTransaction)source.readParcelable(LastTransaction.class.getClassLoader()));
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(@NotNull Parcel dest, int flags) {
    Intrinsics.checkParameterIsNotNull(dest, "dest");
    dest.writeInt(this.getPurchaseId());
    dest.writeInt(this.getTbId());
    dest.writeString(this.getEventCode());
    dest.writeParcelable((Parcelable)this.getReference(), 0);
    dest.writeTypedList(this.getItems());
    dest.writeInt(this.status);
    dest.writeLong(this.lastUpdateTime);
    dest.writeParcelable((Parcelable)this.onlineAmount, 0);
    dest.writeParcelable((Parcelable)this.offlineAmount, 0);
    dest.writeParcelable((Parcelable)this.lastTransaction, 0);
  }

  static {
    CREATOR = new Creator() {
      @NotNull
      public PrePayment fromParcel(@NotNull Parcel source) {
        Intrinsics.checkParameterIsNotNull(source, "source");
        return new PrePayment(source);
      }

      @NotNull
      public PrePayment[] newPrePaymentArray(int size) {
        return new PrePayment[size];
      }
      public Object createFromParcel(Parcel parcel) {
        return this.fromParcel(parcel);
      }

      public Object[] newArray(int i) {
        return (Object[])this.newPrePaymentArray(i);
      }
    };
    Companion = new PrePayment.Companion((DefaultConstructorMarker)null);
  }

  @Metadata(k = 1, mv = {1, 1, 8}, bv = {1, 0, 2}, d1 = "\0\u001e\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u0012\u0010\u0006\u001a\u0004\u0018\u00010\u00052\b\u0010\u0007\u001a\u0004\u0018\u00010\bR\u0016\u0010\u0003\u001a\b\u0012\u0004\u0012\u00020\u00050\u00048\u0006X\u0087\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006\t",
      d2 = {"Lcom/allara/teamwork/ui/module/payment/model/PrePayment$Companion;", "", "()V", "CREATOR", "Landroid/os/Parcelable$Creator;", "Lcom/allara/teamwork/ui/module/payment/model/PrePayment;", "fromJSON", "paymentJO", "Lorg/json/JSONObject;", "Teamwork3.0_schoolReleaseSchool"}
  )
  public static final class Companion {
    @Nullable
    public static PrePayment fromJSON(@Nullable JSONObject paymentJO) {
      if (paymentJO == null) {
        return null;
      }
      // Entries that cannot be parsed are skipped
      ArrayList<TransactionItem> items = new ArrayList<>();
      JSONArray itemJA = paymentJO.optJSONArray("item");
      if (itemJA != null) {
        for (int index = 0; index < itemJA.length(); index++) {
          TransactionItem item = TransactionItem.Companion.fromJSON(itemJA.optJSONObject(index));
          if (item != null) {
            items.add(item);
          }
        }
      }
      return new PrePayment(paymentJO.optInt("purchaseId"), paymentJO.optInt("tbId"), paymentJO.optString("eventCode"), new Reference(paymentJO.optJSONObject("reference")), items, paymentJO.optInt("status"), paymentJO.optLong("lastUpdateTime"), Amount.Companion.fromJSON(paymentJO.optJSONObject("amountPreview").optJSONObject("online")), Amount.Companion.fromJSON(paymentJO.optJSONObject("amountPreview").optJSONObject("offline")), LastTransaction.Companion.fromJSON(paymentJO.optJSONObject("lastTransaction")));
    }

    private Companion() {
    }

    public Companion(DefaultConstructorMarker $constructor_marker) {
      this();
    }
  }
}
