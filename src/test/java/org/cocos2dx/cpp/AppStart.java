package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cz.belsalor.belsalor.MjNotification;
import cz.belsalor.belsalor.ServiceForeground;
import cz.belsalor.mjbb.AudioPlayerAndroid;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as the launcher does, with the host's part done here: Robolectric binds no
 * service by itself, so ServiceForeground's binder is handed to it first.
 */
public final class AppStart {
    private AppStart() {
    }

    public static AppActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static AppActivity start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName foreground = new ComponentName(app, ServiceForeground.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, ServiceForeground.class), foreground,
                Robolectric.setupService(ServiceForeground.class).onBind(null));
        intent.setComponent(new ComponentName(app, AppActivity.class));
        return Robolectric.buildActivity(AppActivity.class, intent).setup().get();
    }

    /** Plays a URL that Robolectric's MediaPlayer knows, lasting the given time, at once. */
    public static void play(String url, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        AudioPlayerAndroid.AudioPlayerPlay(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What reached the game's native stand-in, in order. */
    public static List<String> nativeCalls() {
        return nativeCalls("");
    }

    /** The calls to the game's native stand-in that start with this prefix, in order. */
    public static List<String> nativeCalls(String prefix) {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameNative")) {
            if (item.msg.startsWith(prefix)) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    /** Ends what the statics keep across tests: the notification helper and the player. */
    public static void stop() {
        MjNotification.destroyInstance();
        AudioPlayerAndroid.AudioPlayerDestroy();
    }
}
