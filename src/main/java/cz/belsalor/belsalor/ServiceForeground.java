package cz.belsalor.belsalor;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by MjNotification; while the binding holds, the offline notification may be posted.
 */
public class ServiceForeground extends Service {
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        ServiceForeground getService() {
            return ServiceForeground.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
