package com.alnerel.tattoodesigns.u;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.alnerel.tattoodesigns.R;
import com.alnerel.tattoodesigns.aa.Logger;

/**
 * Shows the app's alerts, one dialog at a time (a new one closes the previous), and toasts.
 * Built in activity constructors, so it keeps no context of its own.
 */
public class AlertHelper {
    /** Request code of the network settings screen; SplashActivity re-runs its start-up on return. */
    private static final int NETWORK_SETTINGS_REQUEST = 222;
    /**
     * The one dialog this helper has open. show() closes it before putting up the next, and
     * dismiss() sets it back to null.
     */
    private Dialog dialog;

    /** Storage permission was refused for good: OK opens this app's settings page. */
    public void showPermissionSettingsAlert(final Context context) {
        show(new AlertDialog.Builder(context)
                .setTitle(R.string.alert_permission_title)
                .setMessage(R.string.alert_permission_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Opens this app's own details page, where the refused permission can be
                        // granted by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        // -1 starts the screen without asking for a result, because nothing is
                        // done when the user comes back.
                        start(context, intent, -1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null));
    }

    /**
     * Title, message and OK. With openNetworkSettings the dialog also offers the device's network
     * settings, opened for result 222 so that the activity can try again on return.
     */
    public void showAlert(final Context context, String title, String msg, boolean openNetworkSettings) {
        // OK only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title).setMessage(msg)
                .setPositiveButton(android.R.string.ok, null);
        if (openNetworkSettings) {
            // Only offered on request. The result returns to the activity under request code 222.
            builder.setNeutralButton(R.string.alert_network_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    start(context, new Intent(Settings.ACTION_WIRELESS_SETTINGS), NETWORK_SETTINGS_REQUEST);
                }
            });
        }
        show(builder);
    }

    /**
     * Same as showAlert with a title.
     */
    public void showDialog(Context context, String title, String msg, boolean openNetworkSettings) {
        showAlert(context, title, msg, openNetworkSettings);
    }

    /** A message with an OK button. */
    public void showMessage(Context context, String msg) {
        show(new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(android.R.string.ok, null));
    }

    /**
     * Same as showMessage.
     */
    public void showAlert(Context context, String msg) {
        showMessage(context, msg);
    }

    public void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * updateMode 1: optional update (Update or Later). 2: forced, the dialog cannot be closed.
     * Update opens the given url.
     */
    public void showUpdateDialog(final Context context, int updateMode, final String url) {
        // Any mode other than 2 counts as optional, so the Later button appears and back can close
        // the dialog.
        final boolean forced = updateMode == 2;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.alert_update_title)
                .setMessage(forced ? R.string.alert_update_forced_message : R.string.alert_update_message)
                .setCancelable(!forced)
                .setPositiveButton(R.string.alert_update_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), -1);
                    }
                });
        if (!forced) {
            builder.setNegativeButton(R.string.alert_later, null);
        }
        show(builder);
    }

    /** Closes the dialog this helper shows, if any. */
    public void dismiss() {
        // Can be called when nothing is open. A dialog the user already closed is only forgotten.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * reset, hide, hideAll and dismissDialog all just call dismiss().
     */
    public void reset() {
        dismiss();
    }

    public void hide() {
        dismiss();
    }

    public void hideAll() {
        dismiss();
    }

    public void dismissDialog() {
        dismiss();
    }

    private void show(AlertDialog.Builder builder) {
        // Closing first keeps at most one dialog per helper on screen.
        dismiss();
        dialog = builder.create();
        dialog.show();
    }

    /** Starts the intent, for result when a request code is given and the context is an Activity. */
    private static void start(Context context, Intent intent, int requestCode) {
        try {
            // Only an Activity can get a result back. Starting from any other context needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e) {
            // A failure such as no app handling the intent is only logged, so the button then does
            // nothing visible.
            Logger.logException(e);
        }
    }
}
