/*
 * When the device finishes booting, replaces any earlier auto-update work with a periodic
 * LoadChapWorker request tagged "auto_update". The request carries no input data, so each run
 * checks all favorites.
 */
package com.obvelor.mangaz.control.downloadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/*
Schedules the periodic chapter update work when the device has booted.
*/

public class SampleBootReceiver extends BroadcastReceiver {

    private WorkManager workManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            workManager = WorkManager.getInstance();
            // Both cancels run before enqueueing so that repeated boots do not stack periodic
            // requests. The request is enqueued by tag, not as unique work, so the tag cancel is
            // the one that removes the previous request.
            workManager.cancelAllWorkByTag("auto_update");
            workManager.cancelUniqueWork("auto_update");

            Log.d("SampleBootReceiver", "Queuing the Periodic Work");

            // 15 minutes is WorkManager's minimum interval for periodic work.
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(LoadChapWorker.class, 15, TimeUnit.MINUTES)
                    .addTag("auto_update")
                    .build();

            workManager.enqueue(request);
        }
    }
}
