// Stand-in for Google Play Services' SafetyNet API: device attestation.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface SafetyNetApi {

    interface AttestationResult extends Result {
        String getJwsResult();
    }

    PendingResult<AttestationResult> attest(GoogleApiClient client, byte[] nonce);
}
