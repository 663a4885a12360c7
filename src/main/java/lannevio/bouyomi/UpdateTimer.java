/*
 * Sets and cancels a repeating alarm that broadcasts back to this receiver, and each broadcast
 * prunes recent chapters and then refreshes the whole catalog. Both schedule and unschedule build
 * the same broadcast intent from the main activity, so the cancel matches the alarm that was set.
 * The scheduled flag belongs to each instance, so both calls must go through the same object.
 */
package lannevio.bouyomi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

// Periodically triggers a catalog refresh
public class UpdateTimer extends BroadcastReceiver {

  private boolean scheduled = false;   // Track whether timer is currently set


  // Schedule the refresh timer to fire every 15 minutes
  void schedule() {
    // The main activity is needed as the context for the intent and the alarm service.
    if (scheduled || CatalogManager.getInstance().mainActivity == null) { return; }
    Intent intent = new Intent(CatalogManager.getInstance().mainActivity, UpdateTimer.class);
    PendingIntent timerIntent = PendingIntent.getBroadcast(CatalogManager.getInstance().mainActivity, 0, intent, 0);
    AlarmManager manager = (AlarmManager)CatalogManager.getInstance().mainActivity.getSystemService(Context.ALARM_SERVICE);
    if (manager != null) {
      // First fire comes ten seconds from now on the elapsed-realtime clock, which wakes the
      // device.
      manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (10 * 1000), AlarmManager.INTERVAL_FIFTEEN_MINUTES, timerIntent);
      scheduled = true;
    }
  }

  // Cancel the refresh timer
  void unschedule() {
    if (!scheduled || CatalogManager.getInstance().mainActivity == null) { return; }
    Intent intent = new Intent(CatalogManager.getInstance().mainActivity, UpdateTimer.class);
    PendingIntent timerIntent = PendingIntent.getBroadcast(CatalogManager.getInstance().mainActivity, 0, intent, 0);
    AlarmManager manager = (AlarmManager)CatalogManager.getInstance().mainActivity.getSystemService(Context.ALARM_SERVICE);
    if (manager != null) {
      manager.cancel(timerIntent);
      scheduled = false;
    }
  }

  /* LISTENER OVERRIDES */

  @Override
  public void onReceive(Context context, Intent intent) {
    // Pruning runs before the refresh.
    CatalogManager.getInstance().pruneRecentChapters();
    CatalogManager.getInstance().refreshAll();
  }
}
