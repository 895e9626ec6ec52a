/*
 * Forwards an integer media command, one of the TRACK_ codes 0 to 4, to native code. Any Exception
 * thrown by the native call is caught and logged with its stack trace instead of being rethrown.
 */
package cz.belsalor.belsalor;

import android.util.Log;

public class MjMediaCommands {
    public static final int TRACK_PLAY = 0;
    public static final int TRACK_PAUSE = 1;
    public static final int TRACK_NEXT = 2;
    public static final int TRACK_PREVIOUS = 3;
    public static final int TRACK_STOP = 4;

    public static void MjRaiseMediaCommand(int command) {
        try {
            MjRaiseMediaCommandNative(command);
        } catch (Exception ex) {
            java.io.StringWriter errors = new java.io.StringWriter();
            ex.printStackTrace(new java.io.PrintWriter(errors));
            Log.d("[MJ-EXCEPTION]", ex.getMessage());
            Log.d("[MJ-EXCEPTION]", errors.toString());
        }
    }

    private static native void MjRaiseMediaCommandNative(int command);
}
