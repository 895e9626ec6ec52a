/*
 * Checks that media broadcasts reach the game as numbered commands, in the order they were sent.
 */
package cz.belsalor.belsalor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.cocos2dx.cpp.AppStart;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MjNotificationReceiverTest {
    @After
    public void tearDown() {
        AppStart.stop();
    }

    @Test
    public void broadcastsGiveTheirCommands() {
        AppStart.start();
        Application app = RuntimeEnvironment.getApplication();
        for (String action : new String[] {"play", "pause", "previous", "next", "stop"}) {
            app.sendBroadcast(new Intent(action));
        }
        // Broadcasts are delivered on the main looper, so none reaches the receiver until the
        // looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        // This call comes last, yet the expected list ends with stop, so an unknown action gives
        // no command.
        new MjNotificationReceiver().onReceive(app, new Intent("rewind"));

        // Previous maps to 3 and next to 2, so the five actions give 0, 1, 3, 2, 4.
        assertEquals(Arrays.asList("MjRaiseMediaCommand(0)", "MjRaiseMediaCommand(1)", "MjRaiseMediaCommand(3)",
                "MjRaiseMediaCommand(2)", "MjRaiseMediaCommand(4)"), AppStart.nativeCalls());
    }
}
