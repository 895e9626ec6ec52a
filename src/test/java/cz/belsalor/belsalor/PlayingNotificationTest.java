/*
 * Drives ServicePlayingNotification through MjNotification's calls and checks what it shows. That
 * covers the notification text, the expanded view's lines, buttons and cover, the media session's
 * state and metadata, and the numbered commands that buttons, session callbacks and media keys
 * send to the game. Robolectric does not run started services, so deliver() hands each started
 * intent to one controller, which keeps a single service instance across calls.
 */
package cz.belsalor.belsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cz.belsalor.core.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.cpp.AppStart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayingNotificationTest {
    private Application app;
    /**
     * Created once in setUp, so every delivered intent reaches the same service object that
     * session() reads.
     */
    private ServiceController<ServicePlayingNotification> controller;
    /**
     * Counts start ids so that each startCommand gets a new one.
     */
    private int startId = 0;

    @Before
    public void setUp() {
        AppStart.start();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(ServicePlayingNotification.class).create();
    }

    @After
    public void tearDown() {
        AppStart.stop();
    }

    /** Plays the host's part: hands each intent started for the service to it. */
    private void deliver() {
        Intent intent;
        // Drains every intent queued since the last call, in order; a show followed by a cover
        // call gives two intents, handled in turn.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private Notification shown() {
        // Returns null once the service has cancelled the notification, which the close tests rely
        // on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ServicePlayingNotification.NOTIFICATION_ID);
    }

    private View expanded() {
        // Inflates the expanded RemoteViews into a throwaway parent so its child views can be
        // found by id.
        return shown().bigContentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void showPutsTheTrackInBothViewsAndTheSession() throws Exception {
        MjNotification.showPlayingNotification("Song", "Album", "Artist", 3);
        deliver();

        Notification notification = shown();
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
        // The second line joins artist and album with " - ", artist first.
        assertEquals("Artist - Album", notification.extras.getString(Notification.EXTRA_TEXT));
        View view = expanded();
        assertEquals("Song", ((TextView) view.findViewById(R.id.firstLine)).getText().toString());
        assertEquals("Artist - Album", ((TextView) view.findViewById(R.id.secondLine)).getText().toString());

        MjMediaSession session = session();
        PlaybackStateCompat state = session.mSession.getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        // Builds from the session's metadata builder, so it shows what the service last put there.
        MediaMetadataCompat metadata = session.SessionMetadataBuilder.build();
        assertEquals("Song", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    private MjMediaSession session() throws Exception {
        // Reads the private field by name, so renaming the field breaks this lookup at run time.
        Field field = ServicePlayingNotification.class.getDeclaredField("mMediaSession");
        field.setAccessible(true);
        return (MjMediaSession) field.get(controller.get());
    }

    private void assertShown(View view, int... ids) {
        // All six button views are checked: the listed ids must be VISIBLE and every other one
        // GONE.
        for (int id : new int[] {R.id.playBtn, R.id.pauseBtn, R.id.previousBtn, R.id.previousBtnDisabled,
                R.id.nextBtn, R.id.nextBtnDisabled}) {
            boolean shown = Arrays.binarySearch(ids, id) >= 0;
            assertEquals(shown ? View.VISIBLE : View.GONE, view.findViewById(id).getVisibility());
        }
    }

    @Test
    public void stateMaskPicksTheButtonsAndUpdateChangesTheTrack() {
        MjNotification.showPlayingNotification("Song", "Album", "Artist", 3);
        deliver();
        // With state 3 the expanded view shows a disabled previous, pause, and an enabled next.
        assertShown(expanded(), R.id.previousBtnDisabled, R.id.pauseBtn, R.id.nextBtn);

        MjNotification.updatePlayingNotification("Next song", "Other album", "Other artist", 4);
        deliver();
        assertEquals("Next song", shown().extras.getString(Notification.EXTRA_TITLE));
        View view = expanded();
        // State 4 flips all three (previous enabled, play, next disabled), and the same update
        // changes the track text.
        assertShown(view, R.id.previousBtn, R.id.playBtn, R.id.nextBtnDisabled);
        assertEquals("Next song", ((TextView) view.findViewById(R.id.firstLine)).getText().toString());
        assertEquals("Other artist - Other album", ((TextView) view.findViewById(R.id.secondLine)).getText().toString());
    }

    @Test
    public void coverFileBecomesTheLargeIconAndAnEmptyPathTheAppIcon() throws Exception {
        File file = new File(app.getCacheDir(), "cover.png");
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MjNotification.showPlayingNotification("Song", "Album", "Artist", 3);
        // The show and the cover call each queue an intent before deliver runs both in order.
        MjNotification.setPlayingNotificationCover(file.getPath());
        deliver();

        // The PNG's red pixel turns up both in the large icon and in the cover art view.
        Bitmap icon = shown().getLargeIcon().getBitmap();
        assertEquals(Color.RED, icon.getPixel(0, 0));
        ImageView cover = expanded().findViewById(R.id.coverart);
        assertEquals(Color.RED, ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(0, 0));
        // the session's album art comes from a decoder thread
        Bitmap art = null;
        // Polls up to 100 times at 50 ms, about five seconds, for the decoder to fill in the art.
        for (int i = 0; i < 100 && art == null; i++) {
            Thread.sleep(50);
            art = session().SessionMetadataBuilder.build().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
        }
        assertEquals(Color.RED, art.getPixel(0, 0));

        // An empty path brings back the app icon decoded from R.drawable.icon.
        MjNotification.setPlayingNotificationCover("");
        deliver();
        Bitmap appIcon = BitmapFactory.decodeResource(app.getResources(), R.drawable.icon);
        assertTrue(appIcon.sameAs(shown().getLargeIcon().getBitmap()));
    }

    @Test
    public void buttonsRaiseTheirCommandsAndCloseStopsTheService() {
        MjNotification.showPlayingNotification("Song", "Album", "Artist", 7);
        deliver();
        // Drops everything logged so far, so only the buttons' commands are counted.
        ShadowLog.clear();
        // The intents the buttons' PendingIntents carry. Robolectric keeps the one Intent object
        // that getExpandedView reuses, not a copy per PendingIntent, so a click can't tell them apart.
        for (String action : new String[] {ServicePlayingNotification.ACTION_NOTIFICATION_PLAY,
                ServicePlayingNotification.ACTION_NOTIFICATION_PAUSE, ServicePlayingNotification.ACTION_NOTIFICATION_NEXT,
                ServicePlayingNotification.ACTION_NOTIFICATION_PREVIOUS, ServicePlayingNotification.ACTION_NOTIFICATION_CLOSE}) {
            // Each action is started as its own intent, as a click would start it.
            app.startService(new Intent(app, ServicePlayingNotification.class).setAction(action));
            deliver();
        }

        // Play, pause, next, previous and close give commands 0 to 4 in that order.
        assertEquals(Arrays.asList("MjRaiseMediaCommandNative(0)", "MjRaiseMediaCommandNative(1)",
                "MjRaiseMediaCommandNative(2)", "MjRaiseMediaCommandNative(3)", "MjRaiseMediaCommandNative(4)"),
                AppStart.nativeCalls());
        assertNull(shown());
        // Close cancels the notification and the service stops itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void closeFromTheGameStopsTheServiceWithoutACommand() {
        MjNotification.showPlayingNotification("Song", "Album", "Artist", 3);
        deliver();
        // Close from the game goes through the same service but raises no command. The log is not
        // cleared here, so the show itself must log nothing either.
        MjNotification.closePlayingNotification();
        deliver();

        assertNull(shown());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(Collections.emptyList(), AppStart.nativeCalls());
    }

    @Test
    public void sessionCallbackAndMediaKeysRaiseCommands() throws Exception {
        MjNotification.showPlayingNotification("Song", "Album", "Artist", 3);
        deliver();
        // The callback is built on the service's own session object.
        MjMediaSession.MjMediaSessionCallback callback = session().new MjMediaSessionCallback();
        callback.onPlay();
        callback.onPause();
        callback.onSkipToNext();
        callback.onSkipToPrevious();
        callback.onStop();

        MjMediaSession.MjMediaButtonReceiver receiver = new MjMediaSession.MjMediaButtonReceiver();
        // Five key-up presses: next and previous give 2 and 3, play and pause give 0 and 1, and
        // play-pause gives 0 because nothing is playing yet.
        int[] keys = {KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE};
        for (int key : keys) {
            pressKey(receiver, KeyEvent.ACTION_UP, key);
        }
        // A key-down gives no command, so the expected list has no entry for it.
        pressKey(receiver, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        // With playback started, the next toggle key, the headset hook, sends pause (1).
        AppStart.play("http://music.test/song.mp3", 2000);
        pressKey(receiver, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);

        List<String> commands = new ArrayList<String>();
        // First the five session callbacks (play 0, pause 1, next 2, previous 3, stop 4), then the
        // six key results 2, 3, 0, 1, 0, 1.
        for (int command : new int[] {0, 1, 2, 3, 4, 2, 3, 0, 1, 0, 1}) {
            commands.add("MjRaiseMediaCommandNative(" + command + ")");
        }
        assertEquals(commands, AppStart.nativeCalls("MjRaise"));
    }

    private void pressKey(MjMediaSession.MjMediaButtonReceiver receiver, int action, int key) {
        receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
    }
}
