/*
 * Static entry points drive one audio track at a time. AudioPlayerPlay stops any earlier track,
 * gets audio focus through a lazily created MjAudioManagerFocusChange, registers the
 * headphone-unplug receiver and starts a new MediaPlayerAndroid. Pause, stop and destroy
 * unregister that receiver, while resume checks focus again and re-registers it. The two static
 * fields are the only shared state. setContext must run before the first play, because focus
 * requests and receiver registration need the context.
 */
package cz.belsalor.mjbb;

import android.content.Context;

public class AudioPlayerAndroid {

    static MediaPlayerAndroid _audioPlayer = null;
    static MjAudioManagerFocusChange _audioFocus = null;

    public static void setContext(Context context)
    {
        MjAudioManagerFocusChange.setContext(context);
    }

    public static boolean AudioPlayerPlay(String url)
    {
        // Releasing the previous player first keeps at most one MediaPlayerAndroid on the output;
        // the returned flag is ignored because there may be no player yet.
        AudioPlayerStop();

        // request audio focus
        if (_audioFocus == null)
            _audioFocus = new MjAudioManagerFocusChange();

        // When focus is denied no player is created and the caller gets false; the old player was
        // already destroyed above.
        if (!_audioFocus.checkAudioFocusGained())
            return false;
        _audioFocus.registerAudioNoisyReceiver();

        _audioPlayer = new MediaPlayerAndroid(url);
        // True only means that asynchronous preparation started; playback begins in the prepared
        // callback.
        return _audioPlayer.prepareAndPlay();
    }

    public static boolean AudioPlayerPause()
    {
        if (_audioPlayer == null)
            return false;

        if (_audioFocus != null)
            _audioFocus.unregisterAudioNoisyReceiver();

        return _audioPlayer.pause();
    }

    public static boolean AudioPlayerSeek(float progress0to1)
    {
        if (_audioPlayer == null)
            return false;
        return _audioPlayer.seekTo(progress0to1);
    }

    public static boolean AudioPlayerResume()
    {
        if (_audioPlayer == null || _audioPlayer.isDestroyed || !_audioFocus.checkAudioFocusGained())
            return false;

        _audioFocus.registerAudioNoisyReceiver();

        // restore full volume (it may have been lowered while ducking)
        AudioPlayerSetVolume(1);

        return _audioPlayer.resume();
    }

    public static boolean AudioPlayerStop()
    {
        if (_audioPlayer == null)
            return false;

        if (_audioFocus != null)
            _audioFocus.unregisterAudioNoisyReceiver();

        // The destroyed player stays referenced, so resume fails on its isDestroyed check until
        // the next play.
        _audioPlayer.destroy();
        return true;
    }

    public static boolean AudioPlayerIsPlaying()
    {
        return _audioPlayer != null && _audioPlayer.isPlaying();
    }

    public static void AudioPlayerDestroy()
    {
        if (_audioFocus != null)
        {
            _audioFocus.unregisterAudioFocus();
            _audioFocus.unregisterAudioNoisyReceiver();
            _audioFocus = null;
        }

        if (_audioPlayer != null)
        {
            _audioPlayer.destroy();
            _audioPlayer = null;
        }
    }

    public static void AudioPlayerSetVolume(float volume)
    {
        if (_audioPlayer != null)
        {
            _audioPlayer.setVolume(volume, volume);
        }
    }

    public static int AudioPlayerGetCurrentPosition()
    {
        if (_audioPlayer != null)
            return _audioPlayer.getCurrentPosition();
        return 0;
    }

    public static int AudioPlayerGetDuration()
    {
        if (_audioPlayer != null)
        {
            int duration = _audioPlayer.getDuration();
            // getDuration reports -1 before preparation, and callers see that as 0.
            return duration > -1 ? duration : 0;
        }
        return 0;

    }

    public static native void APonTrackLoadedAndPlay(int secondsAct, int secondsTotal);
    public static native void APonProgress(float secondsAct, float secondsTotal);
    public static native void APonBuffering(int percent);
    public static void AudioPlayerOnTrackLoadedAndPlay(int secondsAct, int secondsTotal){
        APonTrackLoadedAndPlay(secondsAct, secondsTotal);
    }
}
