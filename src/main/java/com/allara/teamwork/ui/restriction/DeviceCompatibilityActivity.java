package com.allara.teamwork.ui.restriction;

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
import unnamed.iy;
import unnamed.iz;

/**
 * Verifies the integrity of the device with SafetyNet,
 * stores the verification result and routes to the login screen.
 */
public class DeviceCompatibilityActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903083);
        getApp().setHomeButtonEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        getProgressDialog();
    }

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
                        .a(iy.a)
                        .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                        .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                        .c();
                apiClient.e();
            }
        }
    }

    /**
     * Once connected, requests an attestation,
     * verifies the response with {@link AuthUtils} and stores the result.
     */
    @Override
    public void onConnected(Bundle bundle) {
        final byte[] nonce = AuthUtils.generateNonce();

        iy.b.a(apiClient, nonce).a(new ResultCallback() {
            @Override
            public void onResult(Result safetyNetResult) {
                onAttestationResult((iz.b) safetyNetResult);
            }

            public void onAttestationResult(iz.b result) {
                Status status = result.a();
                String jwsResult = result.b();

                if (!status.d() || TextUtils.isEmpty(jwsResult)) {
                    // response is not valid
                    handleResult(true);
                    return;
                }
                AttestationResult attestationResult = AuthUtils.parseToken(jwsResult);
                if (AuthUtils.verifyToken(
                        attestationResult,
                        nonce,
                        getPackageName(),
                        AuthUtils.getSignatures(getApplicationContext()),
                        AuthUtils.getApkHash(getApplicationContext()))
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
        SessionPreferences.setLastCtsResult(getApplicationContext(), ctsProfileMatch);
        startLoginActivity(true, true, null);
    }
}
