/*
 * Fetches the payment configuration for an account from the API, writes it to a per-account JSON
 * file, and reads it back on request. handleSync checks the extras and session, then calls
 * fetchPaymentConfig and savePaymentConfig in that order. The full-sync flag only changes the
 * fullConfig parameter sent to the API. configSaved keeps the outcome of the last save attempt for
 * isConfigSaved.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class PaymentModuleManager extends BaseSyncModule {

    public static final String ACTION_CONFIG_UPDATE = "CONFIG_UPDATE_ACTION";

    private static final String PAYMENT_CONFIG_FILE = "paymentConfig.json";

    /**
     * Updated only when a fetch returns a config. If the fetch fails, the previous value stays.
     */
    private boolean configSaved = false;

    public PaymentModuleManager(Context context) {
        super(context);
    }

    /**
     * Returns null rather than a module name.
     */
    @Override
    public String getModuleName() {
        return null;
    }

    /**
     * Returns the action bundle when extras are missing, the session does not deserialize, or the
     * save fails. When the fetch returns nothing it returns null instead.
     */
    @Override
    public Bundle handleSync(Bundle extras) {
        Bundle res = null;

        if (extras == null) {
            Logger.debug("PaymentModuleManager", "Sync Error: extras null.");
            res = createActionBundle(ACTION_CONFIG_UPDATE);
            return res;
        }

        String sessionInfoJSON = extras.getString("EXTRA_SESSION_INFO");
        AccountInfo accountInfo = SharedInstanceHolder.getInstance().fromJson(sessionInfoJSON, AccountInfo.class);
        if (accountInfo == null) {
            Logger.debug("PaymentModuleManager", "Sync Error: SessionInfo null.");
            res = createActionBundle(ACTION_CONFIG_UPDATE);
            return res;
        }

        // whether it is a full sync
        final boolean isFullSync = extras
                .getBoolean("EXTRA_IS_FULL_SYNC");
        // Both branches request the config and then save the result. They differ only
        // in the fullConfig flag and log text.
        if (isFullSync) {
            PaymentConfig receivedModuleConfig =
                    fetchPaymentConfig(accountInfo, true);
            // res is still null here, so the caller receives null rather than a bundle.
            if (receivedModuleConfig == null) {
                Logger.debug("PaymentModuleManager", "Sync Error: PaymentModuleConfig null.");
                return res;
            }

            // The file is written only after a successful fetch, so a failed request never
            // overwrites the stored config.
            configSaved = savePaymentConfig(accountInfo, receivedModuleConfig);

            if (!configSaved) {
                Logger.error("PaymentModuleManager", "Sync Finish: Save PaymentModuleConfig errors");
                res = createActionBundle(ACTION_CONFIG_UPDATE);
                return res;
            }

            Logger.info("PaymentModuleManager", "Sync Success: Full Sync");
            res = new Bundle();

            res.putString("REALTIME_PROVISIONING_INTENT_ACTION", ACTION_CONFIG_UPDATE);
            res.putBoolean("UPDATE_SUCCESS", true);
        } else {
            PaymentConfig receivedModuleConfig =
                    fetchPaymentConfig(accountInfo, false);
            if (receivedModuleConfig == null) {
                Logger.debug("PaymentModuleManager", "Sync Error: TBConfiguration null.");
                return res;
            }

            configSaved = savePaymentConfig(accountInfo, receivedModuleConfig);

            if (!configSaved) {
                Logger.debug("PaymentModuleManager", "Sync Finish: Save PaymentModuleConfig errors");
                res = createActionBundle(ACTION_CONFIG_UPDATE);
                return res;
            }

            Logger.info("PaymentModuleManager", "Sync Success: Full Sync");
            res = new Bundle();

            res.putString("REALTIME_PROVISIONING_INTENT_ACTION", ACTION_CONFIG_UPDATE);
            res.putBoolean("UPDATE_SUCCESS", true);
        }

        return res;
    }

    /**
     * Returns the parsed config, or null when there is no response, the response is unsuccessful,
     * or it has no data.
     */
    private PaymentConfig fetchPaymentConfig(AccountInfo accountInfo, boolean fullConfig) {
        PaymentConfig receivedModuleConfig = null;

        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("appKey", accountInfo.getAppKey());
        reqParams.put("clientType", "1");
        reqParams.put("token", accountInfo.getAccessTokenValue());
        // Sent as the string "true" or "false".
        reqParams.put("fullConfig", Boolean.toString(fullConfig));

        HttpResponse resp = ApiClient.post(ApiEndpoints.buildUrl("payment/api/app/application/config"),
                reqParams);
        if (resp != null && resp.isSuccess() && resp.getData() != null) {
            receivedModuleConfig = ApiJsonParser.parsePaymentConfig(resp.getData());
        } else {
            Logger.debug("PaymentModuleManager", "Sync Error: response null/data null/not success.");
        }

        return receivedModuleConfig;
    }

    /**
     * Returns true only when a non-null config was written to PAYMENT_CONFIG_FILE under the
     * account's tbId.
     */
    private boolean savePaymentConfig(AccountInfo accountInfo, PaymentConfig paymentConfig) {
        boolean isSaved = false;
        if (paymentConfig != null) {
            isSaved = writeObjectToFile(context, accountInfo.getTbId(), paymentConfig, PAYMENT_CONFIG_FILE);
            if (!isSaved) {
                Logger.debug("PaymentModuleManager", "Sync Error: Write PaymentModuleConfig error.");
            }

        } else {
            Logger.debug("PaymentModuleManager", "Sync Error: PaymentModuleConfig null when write.");
        }

        return isSaved;
    }

    /**
     * Reads the file written by savePaymentConfig for the given account, with no in-memory
     * caching.
     */
    public PaymentConfig getPaymentConfig(int tbId) {
        return (PaymentConfig) readObjectFromFile(context, tbId, PAYMENT_CONFIG_FILE, PaymentConfig.class);
    }

    public boolean isConfigSaved() {
        return configSaved;
    }
}
