/*
 * Forwards PackageInstaller status broadcasts to UpdateInstaller.receiveStatus, ignoring a null
 * intent.
 */
package dz.gsa.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateStatusReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null) UpdateInstaller.receiveStatus(context, intent);
  }
}
