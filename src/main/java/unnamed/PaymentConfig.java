/*
 * Holds payment settings: a gateway table whose values are JSON text, an optional OfflinePayment,
 * and string and CustomField maps. Callers ask isStripeEnabled or isOfflinePaymentEnabled and then
 * call getStripeConfig. getStripeConfig parses the stripe entry of the gateway table into a
 * StripeConfig on each call.
 */
package unnamed;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.annotations.SerializedName;

public class PaymentConfig {
    @SerializedName("gatewayMapping")
    private HashMap<String, String> gatewayMapping;

    @SerializedName("offlinePayment")
    private OfflinePayment offlinePayment;

    @SerializedName("configMapping")
    private ConcurrentHashMap<String, String> configMapping;

    @SerializedName("customFieldsMapping")
    private ConcurrentHashMap<String, CustomField> customFieldsMapping;

    /**
     * Starts with empty configMapping and customFieldsMapping; the gateway table and offline
     * payment are stored as given.
     */
    public PaymentConfig(HashMap<String, String> gatewayMapping, OfflinePayment offlinePayment) {
        this.gatewayMapping = gatewayMapping;
        this.offlinePayment = offlinePayment;
        this.configMapping = new ConcurrentHashMap<>();
        this.customFieldsMapping = new ConcurrentHashMap<>();
    }

    public PaymentConfig(HashMap<String, String> gatewayMapping, OfflinePayment offlinePayment, ConcurrentHashMap<String, String> configMapping, ConcurrentHashMap<String, CustomField> customFieldsMapping) {
        this.gatewayMapping = gatewayMapping;
        this.offlinePayment = offlinePayment;
        this.configMapping = configMapping;
        this.customFieldsMapping = customFieldsMapping;
    }

    /**
     * Returns true only when the gateway table has a stripe key; an empty table gives false.
     */
    public boolean isStripeEnabled() {
        boolean isEnabled = false;
        if (gatewayMapping.size() == 0) {
            isEnabled = false;
        } else {
            isEnabled = gatewayMapping.containsKey("stripe");
        }
        return isEnabled;
    }

    public boolean isOfflinePaymentEnabled() {
        // A missing offline payment counts as disabled.
        return null == offlinePayment ?  false : offlinePayment.isEnabled();
    }

    /**
     * Parses afresh on every call, so the result is a new object each time. If the stripe text is
     * not valid JSON, the stack trace is printed, jsonObject stays null and fromJson returns null.
     * The method also returns null when stripe is not enabled.
     */
    public StripeConfig getStripeConfig() {
        StripeConfig stripeConfig = null;
        if (isStripeEnabled()) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(gatewayMapping.get("stripe"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            stripeConfig = StripeConfig.fromJson(jsonObject);
        }
        return stripeConfig;
    }

    public OfflinePayment getOfflinePayment() {
        return offlinePayment;
    }

    public ConcurrentHashMap<String, String> getConfigMapping() {
        return configMapping;
    }

    public ConcurrentHashMap<String, CustomField> getCustomFieldsMapping() {
        return customFieldsMapping;
    }
}
