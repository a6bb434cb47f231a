package com.allara.teamwork.ui.setting.security;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.allara.teamwork.R;

import unnamed.SessionPreferences;

/**
 * Fingerprint check before a saved account is used again or the security settings open.
 * isAvailable is false where the device has no sensor or no enrolled finger (and below Android 6);
 * callers then go on without the prompt.
 */
public class FingerprintAuth {

    public static abstract class FingerprintCallback {
        public abstract void onSuccess();

        public abstract void onFailure();

        public void onCancel() {
        }

        public void onError() {
        }
    }

    private final Context context;

    public FingerprintAuth(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    /**
     * The user turned the fingerprint lock on (security settings) and the device can use it.
     */
    public boolean isFingerprintEnabled() {
        return isAvailable() && SessionPreferences.isFingerprintAuthEnabled(context);
    }

    public void authenticate(FragmentManager fragmentManager, FingerprintCallback callback) {
        PromptDialog dialog = new PromptDialog();
        dialog.callback = callback;
        dialog.show(fragmentManager, PromptDialog.class.getSimpleName());
    }

    /**
     * Asks for a finger while the sensor listens; Cancel stops listening.
     */
    public static class PromptDialog extends DialogFragment {
        private FingerprintCallback callback;
        private CancellationSignal cancellationSignal;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(false);
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.fingerprint_prompt)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FingerprintCallback cb = take();
                            if (cb != null) {
                                cb.onCancel();
                            }
                        }
                    })
                    .create();
        }

        @Override
        public void onStart() {
            super.onStart();
            // A prompt re-created with its screen has no caller to tell, so it closes; the screen
            // asks again.
            if (callback == null) {
                dismissAllowingStateLoss();
                return;
            }
            if (cancellationSignal != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }
            cancellationSignal = new CancellationSignal();
            FingerprintManager manager = getActivity().getSystemService(FingerprintManager.class);
            manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    FingerprintCallback cb = take();
                    if (cb != null) {
                        cb.onSuccess();
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    FingerprintCallback cb = take();
                    if (cb != null) {
                        cb.onFailure();
                    }
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    FingerprintCallback cb = take();
                    if (cb != null) {
                        cb.onError();
                    }
                }
            }, null);
        }

        /**
         * Ends the prompt and hands out the callback once, so the cancel that follows a result
         * reports nothing more.
         */
        private FingerprintCallback take() {
            FingerprintCallback cb = callback;
            callback = null;
            if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
                cancellationSignal.cancel();
            }
            dismissAllowingStateLoss();
            return cb;
        }

    }
}
