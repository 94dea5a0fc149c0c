/*
 * Raises the system biometric prompt through androidx.biometric. Success unlocks; the negative
 * button, worded as the lock screen's "use password", leads to the password; an error that no
 * retry mends (no hardware, nothing enrolled, locked out for good) is a permanent refusal, any
 * other error one the unlock button can try again.
 */
package com.zenrovio.panel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/** The biometric check in front of the saved sign-in. */
final class BiometricGate {

    /** How a prompt ended; called on the main thread. */
    interface Callback {
        void onUnlocked();
        void onRefused(boolean permanent);
        void onUsePassword();
    }

    private static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK;

    private BiometricGate() { }

    static boolean available(Context context) {
        return BiometricManager.from(context).canAuthenticate(AUTHENTICATORS)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    static void prompt(FragmentActivity activity, String title, String subtitle, Callback callback) {
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText(activity.getString(R.string.use_password))
                .setAllowedAuthenticators(AUTHENTICATORS)
                .build();
        new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result) {
                        callback.onUnlocked();
                    }

                    @Override
                    public void onAuthenticationError(int code, @NonNull CharSequence message) {
                        if (code == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            callback.onUsePassword();
                        } else {
                            callback.onRefused(permanent(code));
                        }
                    }
                }).authenticate(info);
    }

    /** Errors that no retry mends. */
    static boolean permanent(int code) {
        return code == BiometricPrompt.ERROR_HW_NOT_PRESENT
                || code == BiometricPrompt.ERROR_HW_UNAVAILABLE
                || code == BiometricPrompt.ERROR_NO_BIOMETRICS
                || code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT
                || code == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL
                || code == BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED;
    }
}
