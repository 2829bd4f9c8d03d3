/*
 * Background service whose onTaskRemoved hook runs when the app's task is swiped away. It closes
 * Room_Activity's shared socket on a new thread and stops itself only when closeSocket returns 0.
 */
package net.dralevo.aioha.aiohome;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

public class ExitService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ClearFromRecentService", "Service Started");
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start request arrives.
        return START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ClearFromRecentService", "Service Destroyed");
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i("ClearFromRecentService ","Task remove called");
        // The socket is closed off the main thread. A nonzero result leaves the service running.
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                if (Room_Activity.comm.closeSocket(Room_Activity.socket_id) == 0)
                {
                    stopSelf();
                    Log.i("ExitService ","service stopped");
                }
            }
        });
        t.start();

    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
