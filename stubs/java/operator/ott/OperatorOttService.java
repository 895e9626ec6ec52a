/*
 * Stand-in for the operator app's OTT service that OgOtt binds: not that app. Its binder is a
 * Messenger that answers each message to its replyTo with what=2 and the token it holds under
 * "OTT" in the data bundle, or with what=0 when it holds none.
 */
package operator.ott;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class OperatorOttService extends Handler {
    private final String token;

    public OperatorOttService(String token) {
        super(Looper.getMainLooper());
        this.token = token;
    }

    public IBinder getBinder() {
        return new Messenger(this).getBinder();
    }

    @Override
    public void handleMessage(Message msg) {
        Message reply = Message.obtain(null, token == null ? 0 : 2);
        if (token != null) {
            Bundle data = new Bundle();
            data.putString("OTT", token);
            reply.setData(data);
        }
        try {
            msg.replyTo.send(reply);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
