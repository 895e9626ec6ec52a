/*
 * Turns notification button broadcasts into media commands. The intent's action string (play,
 * pause, previous, next or stop) selects one of the codes 0 to 4, which goes to a native method;
 * any other action is ignored.
 */
package cz.belsalor.belsalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MjNotificationReceiver extends BroadcastReceiver  {
    /**
     * Same values as MjMediaCommands, so native code gets identical codes from either path.
     */
    public static final int TRACK_PLAY = 0;
    public static final int TRACK_PAUSE = 1;
    public static final int TRACK_NEXT = 2;
    public static final int TRACK_PREVIOUS = 3;
    public static final int TRACK_STOP = 4;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals("play")){
            MjRaiseMediaCommand(TRACK_PLAY);
        }else if(action.equals("pause")) {
            MjRaiseMediaCommand(TRACK_PAUSE);
        }else if(action.equals("previous")) {
            MjRaiseMediaCommand(TRACK_PREVIOUS);
        }else if(action.equals("next")) {
            MjRaiseMediaCommand(TRACK_NEXT);
        }else if(action.equals("stop")) {
            MjRaiseMediaCommand(TRACK_STOP);
        }
    }

    private static native void MjRaiseMediaCommand(int state);
}
