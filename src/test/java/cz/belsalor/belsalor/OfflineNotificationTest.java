/*
 * Checks the offline notification, which is posted while ServiceForeground is bound. However often
 * it is shown, it appears once; tapping it opens AppActivity; and it is gone after closing.
 */
package cz.belsalor.belsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppStart;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class OfflineNotificationTest {
    @After
    public void tearDown() {
        AppStart.stop();
    }

    @Test
    public void offlineNotificationShowsOnceAndCloses() {
        AppActivity activity = AppStart.start();
        ShadowNotificationManager manager = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

        // Two calls with the same title leave a single notification under id 3001.
        MjNotification.showOfflineNotification("Road trip");
        MjNotification.showOfflineNotification("Road trip");

        assertEquals(1, manager.size());
        Notification notification = manager.getNotification(3001);
        assertEquals("Road trip", notification.extras.getString(Notification.EXTRA_TITLE));
        // The tap intent must name AppActivity's class, so a tap returns the user to the game.
        assertEquals(AppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        MjNotification.closeOfflineNotification();
        // Closing cancels by the same id, so this lookup finds nothing.
        assertNull(manager.getNotification(3001));
    }
}
