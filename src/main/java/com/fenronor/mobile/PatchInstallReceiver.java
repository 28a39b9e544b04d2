/*
 * Handles the status broadcast that PackageInstaller sends for a committed session and turns it
 * into PatchInstaller's shared state. A confirmation request is stored for later. Success sets
 * state 2 and relaunches the app. Any other status records its message and code as a failure with
 * state 3.
 */
package com.fenronor.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

// Result sink for the install session commit. It runs some time after commit()
// returns, so it stores the outcome into PatchInstaller's statics.
public final class PatchInstallReceiver extends BroadcastReceiver
{
    public static final String ACTION = "com.fenronor.mobile.PATCH_INSTALL";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing status reads as STATUS_FAILURE, so a broadcast without extras ends as a
        // failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // A missing id reads as -1, which isCurrentSession always accepts.
        int id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        Log.i(PatchInstaller.TAG, "PatchInstallReceiver: session " + id + " status " + status + " " + message);

        // Results of a superseded session are ignored unless they report success.
        if (status != PackageInstaller.STATUS_SUCCESS && !PatchInstaller.isCurrentSession(id))
            return;

        // The system is asking the user to confirm the install, and the screen to show is in
        // EXTRA_INTENT.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
        {
            Intent prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);

            if (prompt != null)
            {
                // Held for PatchInstaller.showConfirm() rather than started from here.
                prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PatchInstaller.pendingConfirm = prompt;
                PatchInstaller.installState = 4; // awaiting user confirmation
            }

            // A pending-action broadcast without a prompt intent leaves every state unchanged.
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS)
        {
            PatchInstaller.installState = 2;

            // Relaunch the app after a successful install.
            Intent relaunch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            if (relaunch != null)
            {
                // CLEAR_TASK replaces the app's existing task, so the relaunch starts fresh.
                relaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                try
                {
                    context.startActivity(relaunch);
                }
                catch (Exception e)
                {
                    // Nothing sensible to do from here.
                }
            }

            return;
        }

        // The fallback text gives the numeric status, for example "status 3" for
        // STATUS_FAILURE_ABORTED.
        if (message == null)
            message = "status " + status;

        PatchInstaller.error = message;
        PatchInstaller.failCode = status;
        // error and failCode are written before installState, so a reader that sees state 3 also
        // sees them filled in.
        PatchInstaller.installState = 3;
    }
}
