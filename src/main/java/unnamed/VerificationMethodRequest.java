/*
 * Runs one blocking POST on whichever thread subscribes and turns the outcome into a single RxJava
 * result: one HttpResponse followed by completion, or one error. Both constructor values go out
 * unchanged as form parameters.
 */
package unnamed;

import java.util.HashMap;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Tells the server which second-step method the user picked (push, code, sms or phone):
 * POST api/login/verificationMethod {verificationToken, verificationMethod}. A failed or missing
 * answer ends in an ApiException carrying the server's error, if any.
 */
public class VerificationMethodRequest implements ObservableOnSubscribe<HttpResponse> {
    private final String verificationToken;
    private final String verificationMethod;

    public VerificationMethodRequest(String verificationToken, String verificationMethod) {
        this.verificationToken = verificationToken;
        this.verificationMethod = verificationMethod;
    }

    @Override
    public void subscribe(ObservableEmitter<HttpResponse> emitter) {
        HashMap<String, String> params = new HashMap<>();
        params.put("verificationToken", verificationToken);
        params.put("verificationMethod", verificationMethod);

        HttpResponse response = ApiClient.post(ApiEndpoints.buildUrl("api/login/verificationMethod"), params);
        // A null response (no answer at all) and an unsuccessful one both take the error path.
        if (response != null && response.isSuccess()) {
            emitter.onNext(response);
            emitter.onComplete();
        } else if (!emitter.isDisposed()) {
            // The error goes out only while the subscriber is still attached. In RxJava 2, an
            // error sent to a disposed emitter is passed to the global error handler instead.
            emitter.onError(new ApiException(response != null ? response.getError() : null));
        }
    }
}
