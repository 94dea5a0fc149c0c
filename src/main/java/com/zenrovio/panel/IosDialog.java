/*
 * A plain two-button question: the yes button runs its action, the no button only closes.
 */
package com.zenrovio.panel;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/** The app's two-button dialog. */
final class IosDialog {

    private IosDialog() { }

    static void show(Activity activity, String title, String message,
                     String yesLabel, Runnable onYes, String noLabel) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yesLabel, (dialog, which) -> onYes.run())
                .setNegativeButton(noLabel, null)
                .show();
    }
}
