// Stand-in for Google Play Services' SafetyNet. There is no attestation service here, so every
// attestation is refused: a failed status and no JWS result.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SafetyNet {

    private static final int API_NOT_CONNECTED = 17;

    public static final Api API = new Api("SafetyNet.API");

    public static final SafetyNetApi SafetyNetApi = new SafetyNetApi() {
        @Override
        public PendingResult<AttestationResult> attest(GoogleApiClient client, byte[] nonce) {
            return new PendingResult<AttestationResult>(new AttestationResult() {
                @Override
                public Status getStatus() {
                    return new Status(API_NOT_CONNECTED);
                }

                @Override
                public String getJwsResult() {
                    return null;
                }
            });
        }
    };

    private SafetyNet() {
    }
}
