/*
 * Holds audio focus for the music stream and reacts to focus changes and headphone unplugging by
 * sending play, pause and volume changes through AudioPlayerAndroid and MjMediaCommands. The
 * context is static and shared, and setContext must provide it before any focus request or
 * receiver registration. Focus is requested lazily in checkAudioFocusGained and kept in
 * hasAudioFocus until a permanent loss or unregisterAudioFocus. mWasPlaying records that a focus
 * loss paused playback, so a later gain can resume it, and isInDuckMode records a lowered volume
 * that must be restored.
 */
package cz.belsalor.mjbb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import cz.belsalor.belsalor.MjMediaCommands;

class MjAudioManagerFocusChange implements AudioManager.OnAudioFocusChangeListener
{
    private static Context mContext = null;
    private boolean hasAudioFocus = false;
    private AudioManager am = null;
    /**
     * True only between a focus loss that paused playback and the next gain, play or resume.
     */
    private boolean mWasPlaying = false;

    //
    // AudioNoisy receiver
    //
    private volatile boolean mAudioNoisyReceiverRegistered = false;
    private final IntentFilter mAudioNoisyIntentFilter =  new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private final BroadcastReceiver mAudioNoisyReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    // Only a track that is actually playing is paused, so unplugging while paused
                    // changes nothing.
                    if (AudioPlayerAndroid.AudioPlayerIsPlaying ()) {
                        Log.e("AUDIOFOCUS", "HEADPHONES DISCONNECTED => PAUSE");
                        // pause
                        MjMediaCommands.MjRaiseMediaCommand( MjMediaCommands.TRACK_PAUSE );
                    }
                }
            }
        };

    private boolean isInDuckMode = false;

    public static void setContext(Context context)
    {
        mContext = context;
    }


    public boolean checkAudioFocusGained ()
    {
        // A play or resume supersedes a resume still pending from an earlier focus loss.
        mWasPlaying = false;
        // Once granted, focus is not requested again until it is lost or given up.
        if (!hasAudioFocus)
        {
            // Without a context focus cannot be requested, so playback is refused.
            if ( mContext == null )
                return false;

            if (am == null )
                am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            int result = am.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            // hasAudioFocus stays false on refusal, so the next call asks again.
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                return false;

            hasAudioFocus = true;
        }

        return true;
    }

    public void unregisterAudioFocus ()
    {
        if (hasAudioFocus) {
            am.abandonAudioFocus(this);
        }
        hasAudioFocus = false;
    }

    public void registerAudioNoisyReceiver() {
        if (!mAudioNoisyReceiverRegistered) {
            mContext.registerReceiver(mAudioNoisyReceiver, mAudioNoisyIntentFilter);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    public void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            mContext.unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }


    @Override
    public void onAudioFocusChange(int focusChange) {

        Log.e("AUDIOFOCUS", "CHANGE: " + focusChange);

        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mWasPlaying) {
                    // mWasPlaying is set only when focus loss paused playback and is cleared by a
                    // later play or resume, so a pause by the user is never undone here.
                    Log.e("AUDIOFOCUS", "RESUME");
                    // play
                    MjMediaCommands.MjRaiseMediaCommand( MjMediaCommands.TRACK_PLAY );
                    mWasPlaying = false;
                }


                // restore volume after ducking
                if (isInDuckMode)
                {
                    Log.e("AUDIOFOCUS", "DUCK ON");
                    // Full volume is 1; the duck cases lower it to 0.2.
                    AudioPlayerAndroid.AudioPlayerSetVolume( 1 );
                    isInDuckMode = false;
                }


                break;


            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss of focus: pause and give up focus

                if (AudioPlayerAndroid.AudioPlayerIsPlaying ())
                {
                    Log.e("AUDIOFOCUS", "PAUSE");
                    mWasPlaying = true;
                    MjMediaCommands.MjRaiseMediaCommand( MjMediaCommands.TRACK_PAUSE );
                }

                // Focus is given up here, so the next play or resume must request it again.
                unregisterAudioFocus();

                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (AudioPlayerAndroid.AudioPlayerIsPlaying ())
                {
                    Log.e("AUDIOFOCUS", "PAUSE");
                    mWasPlaying = true;
                    // Volume is lowered before the pause command is sent, and isInDuckMode lets
                    // the next gain restore full volume.
                    AudioPlayerAndroid.AudioPlayerSetVolume( 0.2f );
                    isInDuckMode = true;
                    MjMediaCommands.MjRaiseMediaCommand( MjMediaCommands.TRACK_PAUSE );
                }
                break;
            // Playback state is left alone, so only the volume changes until focus returns.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lower the volume, keep playing
                Log.e("AUDIOFOCUS", "DUCK");

                // set volume to 0.2
                AudioPlayerAndroid.AudioPlayerSetVolume( 0.2f );
                isInDuckMode = true;
                break;
        }
    }
}
