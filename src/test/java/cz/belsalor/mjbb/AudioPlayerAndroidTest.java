/*
 * Checks the game's audio player. It plays a URL under audio focus, reports progress in seconds,
 * and drives pause, resume, seek and stop on the MediaPlayer. It also covers how focus changes and
 * unplugged headphones pause, duck or resume playback, as seen in the commands sent to the game.
 */
package cz.belsalor.mjbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.cpp.AppStart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerAndroidTest {
    /**
     * AppStart.play registers this URL with a duration first, because Robolectric's MediaPlayer
     * only prepares sources it has been told about.
     */
    private static final String URL = "http://music.test/track.mp3";
    private Application app;
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        AppStart.start();
        app = RuntimeEnvironment.getApplication();
        // The shadow lets tests refuse focus and read both the last focus request and the listener
        // that was abandoned.
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    @After
    public void tearDown() {
        AppStart.stop();
    }

    private ShadowMediaPlayer player() {
        return shadowOf(AudioPlayerAndroid._audioPlayer.playerMedia);
    }

    /** Waits for the progress thread to report this. */
    private void awaitProgress(String progress) throws InterruptedException {
        // Reports come from another thread, so the log is polled up to 200 times at 10 ms, about
        // two seconds.
        for (int i = 0; i < 200 && !AppStart.nativeCalls("APonProgress").contains(progress); i++) {
            Thread.sleep(10);
        }
        assertTrue(AppStart.nativeCalls("APonProgress").contains(progress));
    }

    @Test
    public void playReportsProgressInSecondsAndTheEnd() throws InterruptedException {
        AppStart.play(URL, 2000);
        assertTrue(player().isReallyPlaying());
        // Right after play, the position is 0.000 of 2.000 seconds.
        awaitProgress("APonProgress(0.000, 2.000)");

        // Robolectric's player only advances with the main looper clock, so 1500 ms of idling
        // gives 1.500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        awaitProgress("APonProgress(1.500, 2.000)");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Another 500 ms reaches the 2000 ms end, which is reported as 1.000, 1.000.
        awaitProgress("APonProgress(1.000, 1.000)");
    }

    @Test
    public void pauseResumeSeekAndStopDriveThePlayer() {
        AppStart.play(URL, 2000);
        ShadowMediaPlayer player = player();

        assertTrue(AudioPlayerAndroid.AudioPlayerPause());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertTrue(AudioPlayerAndroid.AudioPlayerResume());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // A quarter of 2000 ms puts the seek at 500.
        assertTrue(AudioPlayerAndroid.AudioPlayerSeek(0.25f));
        // The seek completes on the main looper, so the position is read only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, AudioPlayerAndroid.AudioPlayerGetCurrentPosition());
        assertEquals(2000, AudioPlayerAndroid.AudioPlayerGetDuration());

        assertTrue(AudioPlayerAndroid.AudioPlayerStop());
        // Stop leaves the MediaPlayer in END, and IsPlaying turns false.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(AudioPlayerAndroid.AudioPlayerIsPlaying());
    }

    @Test
    public void playWithoutFocusIsRefused() {
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);

        // When focus is refused, play returns false and no player is kept.
        assertFalse(AudioPlayerAndroid.AudioPlayerPlay(URL));
        assertNull(AudioPlayerAndroid._audioPlayer);
    }

    @Test
    public void aSourceThatCannotBeSetIsRefused() {
        // Setting this URL as the source throws IOException, so play returns false.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreachable"));

        assertFalse(AudioPlayerAndroid.AudioPlayerPlay(URL));
    }

    @Test
    public void seekWithAnUnknownDurationIsRefused() {
        // Duration -1 still prepares, but seek cannot turn 0.25 into milliseconds without a known
        // length.
        AppStart.play(URL, -1);
        assertTrue(AudioPlayerAndroid._audioPlayer.isPrepared);

        assertFalse(AudioPlayerAndroid.AudioPlayerSeek(0.25f));
    }

    @Test
    public void destroyGivesUpFocus() {
        AppStart.play(URL, 2000);
        MjAudioManagerFocusChange focus = AudioPlayerAndroid._audioFocus;
        AudioPlayerAndroid.AudioPlayerDestroy();

        // Destroy gives up focus with the same listener that requested it.
        assertSame(focus, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void transientLossPausesAndGainResumesAtFullVolume() {
        AppStart.play(URL, 2000);
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss lowers the volume to 0.2 and sends pause (1).
        assertEquals(0.2f, player().getLeftVolume(), 0.001f);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

        // Gain restores full volume and sends play (0).
        assertEquals(1f, player().getLeftVolume(), 0.001f);
        assertEquals(List.of("MjRaiseMediaCommandNative(1)", "MjRaiseMediaCommandNative(0)"), AppStart.nativeCalls("MjRaise"));
    }

    @Test
    public void lossOrUnplugWhilePausedDoesNothing() {
        AppStart.play(URL, 2000);
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        AudioPlayerAndroid.AudioPlayerPause();

        // Because the game paused first, the loss, the gain and the noisy broadcast send nothing.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.emptyList(), AppStart.nativeCalls("MjRaise"));
    }

    @Test
    public void gainAfterALossAndAPauseByTheUserDoesNotResume() {
        AppStart.play(URL, 2000);
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        // The loss sends 1; the pause, resume and pause that follow, called directly, send
        // nothing.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        AudioPlayerAndroid.AudioPlayerPause();
        AudioPlayerAndroid.AudioPlayerResume();
        AudioPlayerAndroid.AudioPlayerPause();

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Since the last pause came from the user, a later transient loss and gain leave playback
        // paused.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

        assertEquals(List.of("MjRaiseMediaCommandNative(1)"), AppStart.nativeCalls("MjRaise"));
    }

    @Test
    public void duckingLowersTheVolumeAndKeepsPlaying() {
        AppStart.play(URL, 2000);

        // Ducking keeps playing: the volume drops to 0.2, but no pause is sent.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);

        assertEquals(0.2f, player().getLeftVolume(), 0.001f);
        assertEquals(Collections.emptyList(), AppStart.nativeCalls("MjRaise"));
    }

    @Test
    public void headphonesUnpluggedWhilePlayingPause() {
        AppStart.play(URL, 2000);

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The noisy broadcast reaches the receiver only when the main looper idles; while playing,
        // it sends pause.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("MjRaiseMediaCommandNative(1)"), AppStart.nativeCalls("MjRaise"));
    }
}
