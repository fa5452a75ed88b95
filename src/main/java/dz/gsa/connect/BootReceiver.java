/*
 * After boot completes or this app is replaced, runs startup recovery, update reconciliation and
 * job scheduling on a background thread, while goAsync keeps the broadcast open.
 */
package dz.gsa.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Resumes the app after a reboot or an app update. */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        // Never block the receiver callback itself.
        final PendingResult pending = goAsync();
        final Context app = context.getApplicationContext();
        // The nested finally blocks run reconciliation and scheduling even if afterBoot throws,
        // and finish the pending result in every case.
        new Thread(() -> {
            try {
                StartupSupport.afterBoot(app);
            } finally {
                try {
                    UpdateInstaller.reconcileAfterUpdate(app);
                    UpdateJobService.ensureScheduled(app);
                } finally {
                    pending.finish();
                }
            }
        }, "GSA boot resume").start();
    }
}
