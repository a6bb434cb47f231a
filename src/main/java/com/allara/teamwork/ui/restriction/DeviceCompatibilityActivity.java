/*
 * Checks the device with SafetyNet, stores whether it matched the CTS profile and then opens the
 * login screen. onStart builds and connects a GoogleApiClient, but only when GCM is enabled and
 * Play Services are available. Once connected, onConnected asks for an attestation bound to a
 * fresh nonce, and its callback parses and verifies the returned token. Every callback outcome
 * ends in handleResult, including connection suspension or failure, and handleResult saves the
 * flag before starting login.
 */
package com.allara.teamwork.ui.restriction;

import com.allara.teamwork.R;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.allara.teamwork.ui.BaseActivity;

import unnamed.AuthUtils;
import unnamed.AttestationResult;
import unnamed.Connection;
import unnamed.DeviceInfo;
import unnamed.GcmManager;
import unnamed.SessionPreferences;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;

/**
 * Verifies the integrity of the device with SafetyNet,
 * stores the verification result and routes to the login screen.
 */
public class DeviceCompatibilityActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Set only in getProgressDialog. The connection callbacks are registered on this client alone,
     * so onConnected runs only after it has been assigned.
     */
    private GoogleApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_compatibility);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start: when both checks pass it builds and connects a new SafetyNet
        // client.
        getProgressDialog();
    }

    /**
     * Overridden with an empty body, so this screen does nothing when the connection state
     * changes.
     */
    @Override
    protected void showConnectionSnackbar(Connection.ConnectionState mode, Exception cause) {}

    @Override
    public void redirectByAppState() {}

    /**
     * Connects the SafetyNet client only when:
     * 1. GCM service is enabled.
     * 2. Google Play Services is available.
     */
    private void getProgressDialog() {
        //GCM Check
        if (GcmManager.getStatus() == GcmManager.GcmStatus.Enabled){
            //Google Play Services Check
            if (DeviceInfo.isPlayServicesAvailable(getApplicationContext())) {
                apiClient = new GoogleApiClient.Builder(this)
                        .addApi(SafetyNet.API)
                        .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                        .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                        .build();
                apiClient.connect();
            }
        }
    }

    /**
     * Once connected, requests an attestation,
     * verifies the response with {@link AuthUtils} and stores the result.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Kept in a final local so the callback can pass these same bytes to verifyToken, which
        // ties the token to this request.
        final byte[] nonce = AuthUtils.generateNonce();

        SafetyNet.SafetyNetApi.attest(apiClient, nonce).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result safetyNetResult) {
                // attest delivers an AttestationResult, so the cast hands it to the typed handler
                // below.
                onAttestationResult((SafetyNetApi.AttestationResult) safetyNetResult);
            }

            public void onAttestationResult(SafetyNetApi.AttestationResult result) {
                Status status = result.getStatus();
                String jwsResult = result.getJwsResult();

                // A failed status or an empty JWS string stores true, just as a connection failure
                // does.
                if (!status.isSuccess() || TextUtils.isEmpty(jwsResult)) {
                    // response is not valid
                    handleResult(true);
                    return;
                }
                AttestationResult attestationResult = AuthUtils.parseToken(jwsResult);
                // verifyToken checks the parsed token against the nonce, the APK hash, the
                // signatures and the package name. Only when it passes does the token's own CTS
                // match decide the stored value; otherwise false is stored.
                if (AuthUtils.verifyToken(
                        attestationResult,
                        nonce,
                        AuthUtils.getApkHash(getApplicationContext()),
                        AuthUtils.getSignatures(getApplicationContext()),
                        getPackageName())
                        ) {
                    handleResult(attestationResult.isCtsProfileMatch());
                }
                else {
                    // The response failed verification.
                    handleResult(false);
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspension stores true and moves on to login, the same as onConnectionFailed.
        handleResult(true);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        handleResult(true);
    }

    /**
     * Saves the result and routes to login screen.
     *
     * @param   ctsProfileMatch     Indicates whether this device matches the CTS profile
     */
    public void handleResult(boolean ctsProfileMatch){
        // RootDeviceLockActivity reads this flag back through isLastCtsResult to decide whether to
        // show error 100.
        SessionPreferences.setLastCtsResult(getApplicationContext(), ctsProfileMatch);
        startLoginActivity(true, true, null);
    }
}
