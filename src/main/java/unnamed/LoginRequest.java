/*
 * Turns a credential into a post and the server's answer into a LoginResult.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;

/**
 * One login attempt against a login URL: posts the credential's parameters with this device's
 * id, client type and app version. Success carries the answer's JSON and the parsed session,
 * failure the server's error as a LoginSession. Null when there was no answer.
 */
public class LoginRequest implements LoginExecutor {
    private Context context;
    private String url;

    public LoginRequest(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public LoginResult execute(AuthCredential credential) {
        // A copy, so the added fields never change the credential; they also overwrite any
        // credential parameter of the same name.
        HashMap<String, String> params = new HashMap<>(credential);
        params.put("clientType", "1");
        params.put("udId", DeviceInfo.getDeviceUuid(context));
        params.put("appVersion", DeviceInfo.getAppVersionName(context));
        HttpResponse response = ApiClient.post(url, params);
        // No response, or one with neither data nor error, counts as no answer.
        if (response == null || (response.getData() == null && response.getError() == null)) {
            return null;
        }
        if (response.isSuccess()) {
            return new LoginResult(true, response.getData(), ApiJsonParser2.parseSession(credential, response.getData()));
        }
        // A failure without an error object still yields a LoginSession, built from a blank
        // ApiError.
        ApiError error = response.getError() != null ? response.getError() : new ApiError("", 0, "", "", null);
        return new LoginResult(false, response.getData(), new LoginSession(error));
    }
}
