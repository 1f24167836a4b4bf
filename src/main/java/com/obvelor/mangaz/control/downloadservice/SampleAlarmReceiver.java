/*
 * On its broadcast, starts SampleSchedulingService while holding a wake lock, with TYPE "full". No
 * MANGA_ID is passed, so the service checks all favorites and then releases the lock.
 */
package com.obvelor.mangaz.control.downloadservice;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class SampleAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, SampleSchedulingService.class);
        Log.d("MANGAZ", "SampleAlarmReceiver onReceive()");
        service.putExtra("TYPE", "full");
        startWakefulService(context, service);
    }

}
