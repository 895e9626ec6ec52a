/*
 * Wraps a support-library MediaSessionCompat so system media controls show the current track and
 * send transport actions back. init must run first: it creates and activates the session and
 * builds the shared SessionMetadataBuilder. resetMetadata, updateMetadata and updateBitmap then
 * add to that builder and republish it, so text and artwork set in separate calls end up in one
 * metadata set. Playback state is rebuilt on each update from a packed bit mask and the player's
 * position. Controls arriving through the session callback or the media-button receiver become
 * MjMediaCommands codes for native code.
 */
package cz.belsalor.belsalor;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import cz.belsalor.mjbb.AudioPlayerAndroid;

public class MjMediaSession {
    /**
     * These are bit positions, not masks, in the packed state int: bit 0 is has-next, bit 1 is
     * playing, bit 2 is has-previous. MjNotification decodes the same layout with its own
     * constants.
     */
    private static final short MASK_HAS_NEXT = 0;
    private static final short MASK_PLAYING = 1;
    private static final short MASK_HAS_PREVIOUS = 2;

    /**
     * Stays null until init creates it; the update and release methods dereference it without a
     * check.
     */
    protected MediaSessionCompat mSession = null;

    /**
     * Reused across calls, so each put replaces only its own key, and earlier values such as album
     * art stay in every later build.
     */
    public MediaMetadataCompat.Builder SessionMetadataBuilder = null;

    private int mTotalTime = 0;
    private int mActualTime = 0;

    private boolean mMediaButtonReceiverRegistered = false;
    private final IntentFilter mMediaButtonIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);

    @SuppressWarnings("deprecation")
    public boolean init(Context context) {
        try {
            // Passing this component as the media-button receiver lets button intents that arrive
            // as broadcasts reach MjMediaButtonReceiver.
            ComponentName mediaControlReceiver = new ComponentName(context, MjMediaButtonReceiver.class);
            mSession = new MediaSessionCompat(context, "MjMediaSession", mediaControlReceiver, null);
            // Asks for both media-button and transport-control events so MjMediaSessionCallback is
            // invoked.
            mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            mSession.setCallback(new MjMediaSessionCallback());

            if (mSession.isActive() == false) {
                mSession.setActive(true);
            }
            // Publishes an initial paused state at position 0, with only play/pause and stop
            // allowed, before any track is known.
            setPlaybackState(PlaybackStateCompat.STATE_PAUSED, 0, 0, 0);

            SessionMetadataBuilder = new MediaMetadataCompat.Builder();

            // Publishes an empty metadata set so the session has metadata before the first track
            // update.
            mSession.setMetadata(SessionMetadataBuilder.build());
        }catch(Exception ex){
            Log.d("[MJ-EXCEPTION]", ex.getMessage());
        }
        // Returns true in every case, including after a caught exception, which can leave mSession
        // or SessionMetadataBuilder null.
        return true;
    }

    public void registerMediaButtonReceiver(Context context) {
    }

    /**
     * Same as updateMetadata, except the state mask is ignored: it always publishes paused at
     * position 0 with no skip actions.
     */
    public void resetMetadata(String trackName, String albumName, String artistName, @SuppressWarnings("unused") int playingState_samplingRate_allowNextPrevious ){
        try {
            Log.d("[MJ-INFO]", "MediaSession update metadata");
            SessionMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);
            SessionMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName);
            SessionMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackName);
            // The duration is taken from the player at the moment of the call, not from the
            // caller.
            SessionMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, AudioPlayerAndroid.AudioPlayerGetDuration());
            setPlaybackState(PlaybackStateCompat.STATE_PAUSED, 0, 0, 0);

            mSession.setMetadata(SessionMetadataBuilder.build());
            Log.d("[MJ-INFO]", "MediaSession update metadata done!");

        }catch(Exception ex){
            java.io.StringWriter errors = new java.io.StringWriter();
            ex.printStackTrace(new java.io.PrintWriter(errors));
            Log.d("[MJ-EXCEPTION]", ex.getMessage());
            Log.d("[MJ-EXCEPTION]", errors.toString());
        }
    }

    public void updateMetadata(String trackName, String albumName, String artistName, int playingState_samplingRate_allowNextPrevious ){
        try{
            Log.d("[MJ-INFO]", "MediaSession update metadata");
            SessionMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);
            SessionMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName);
            SessionMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackName);
            SessionMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, AudioPlayerAndroid.AudioPlayerGetDuration());


            // Playback state is refreshed from the caller's mask before the metadata is published,
            // so controllers get the two in that order.
            updatePlaybackState(playingState_samplingRate_allowNextPrevious);

            mSession.setMetadata(SessionMetadataBuilder.build());
            Log.d("[MJ-INFO]", "MediaSession update metadata done!");
        }catch(Exception ex){
            java.io.StringWriter errors = new java.io.StringWriter();
            ex.printStackTrace(new java.io.PrintWriter(errors));
            Log.d("[MJ-EXCEPTION]", ex.getMessage());
            Log.d("[MJ-EXCEPTION]", errors.toString());
        }
    }

    /**
     * Decodes the packed mask. The playing bit selects STATE_PLAYING at speed 1, otherwise paused
     * at speed 0; the previous and next bits add the matching skip actions. Example: mask 6
     * (binary 110) means playing with a previous track and no next track, so actions is
     * ACTION_SKIP_TO_PREVIOUS.
     */
    public void updatePlaybackState(int playingState_samplingRate_allowNextPrevious){
        float speed = 0f;
        int state = PlaybackStateCompat.STATE_PAUSED;

        final int stateMask = playingState_samplingRate_allowNextPrevious;
        // Each flag is isolated by masking its bit and shifting it down to 0 or 1.
        int playing = ((stateMask & (1 << MASK_PLAYING)) >> MASK_PLAYING);
        int hasPrevious = ((stateMask & (1 << MASK_HAS_PREVIOUS)) >> MASK_HAS_PREVIOUS);
        int hasNext = ((stateMask & (1 << MASK_HAS_NEXT)) >> MASK_HAS_NEXT);

        int actions = 0;
        if (playing == 1) {
            speed = 1f;
            state = PlaybackStateCompat.STATE_PLAYING;
        }
        if (hasPrevious == 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (hasNext == 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }

        final int playerPosition = AudioPlayerAndroid.AudioPlayerGetCurrentPosition();
        // For positions under 1000, a paused state at position 0 is published first, and the call
        // below replaces it straight away with the real state.
        if(playerPosition < 1000) {
            setPlaybackState(PlaybackStateCompat.STATE_PAUSED, 0, actions, 0);
        }

        setPlaybackState(state, playerPosition, actions, speed);
    }

    /**
     * Puts the artwork into the shared builder so it persists through later metadata updates until
     * it is replaced, and reactivates the session if it had gone inactive.
     */
    public void updateBitmap(Bitmap bitmap){
        try {
            Log.d("[MJ-INFO]", "MediaSession update bitmap");
            SessionMetadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);

            mSession.setMetadata(SessionMetadataBuilder.build());

            if (mSession.isActive() == false) {
                mSession.setActive(true);
            }
            Log.d("[MJ-INFO]", "MediaSession update bitmap done!");

        }catch(Exception ex){
            java.io.StringWriter errors = new java.io.StringWriter();
            ex.printStackTrace(new java.io.PrintWriter(errors));
            Log.d("[MJ-EXCEPTION]", ex.getMessage());
            Log.d("[MJ-EXCEPTION]", errors.toString());
        }
    }


    @Deprecated
    public void updateTimeDuration(@SuppressWarnings("unused") int currentTime, int totalTime){
        // Only records the total; currentTime is ignored.
        if(mTotalTime != totalTime) {
            mTotalTime = totalTime;
        }
    }

    /**
     * Builds a fresh PlaybackStateCompat on each call. Positions below 1000 are reported as 0, so
     * 999 becomes 0 while 1000 stays 1000. Play/pause and stop are always allowed, ORed with the
     * caller's skip actions.
     */
    private void setPlaybackState(int state, int position, int actions, float speed) {
        Log.d("[MJ-INFO]", "MediaSession update playback state " + state+", "+position+", "+speed);

        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
        if (position < 1000) {
            playbackStateBuilder.setState(state, 0, speed);
        }else{
            playbackStateBuilder.setState(state, position, speed);
        }
        playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | actions);
        mSession.setPlaybackState(playbackStateBuilder.build());
    }


    /**
     * Maps each transport control from the session to the matching MjMediaCommands code, running
     * the base implementation first.
     */
    class MjMediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPause() {
            super.onPause();
            MjMediaCommands.MjRaiseMediaCommand(MjMediaCommands.TRACK_PAUSE);
        }

        @Override
        public void onPlay() {
            super.onPlay();
            MjMediaCommands.MjRaiseMediaCommand(MjMediaCommands.TRACK_PLAY);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            MjMediaCommands.MjRaiseMediaCommand(MjMediaCommands.TRACK_NEXT);
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            MjMediaCommands.MjRaiseMediaCommand(MjMediaCommands.TRACK_PREVIOUS);
        }

        @Override
        public void onStop() {
            super.onStop();
            MjMediaCommands.MjRaiseMediaCommand(MjMediaCommands.TRACK_STOP);
        }
    }

    /**
     * Requires init to have run, because mSession is otherwise null.
     */
    public void release() {
        mSession.release();
    }

    @Override
    protected void finalize() throws Throwable {

        // Only logs on collection; the session is released only through release().
        Log.d("[MJ-INFO]", "MediaSession finalize!!");

        super.finalize();
    }

    /**
     * Static, so the system can instantiate it without an outer instance. It acts only on key-up,
     * so one press raises one command. Headset-hook and play/pause keys ask the player whether it
     * is playing and send the opposite command; other key codes are ignored.
     */
    public static class MjMediaButtonReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())){
                final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if(event.getAction() == KeyEvent.ACTION_UP){
                    final int keycode = event.getKeyCode();
                    if (keycode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                        MjMediaCommands.MjRaiseMediaCommand(MjMediaCommands.TRACK_NEXT);
                    } else if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        MjMediaCommands.MjRaiseMediaCommand(MjMediaCommands.TRACK_PREVIOUS);
                    } else if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        MjMediaCommands.MjRaiseMediaCommand(MjMediaCommands.TRACK_PLAY);
                    } else if (keycode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        MjMediaCommands.MjRaiseMediaCommand(MjMediaCommands.TRACK_PAUSE);
                    } else if (keycode == KeyEvent.KEYCODE_HEADSETHOOK || keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        if(AudioPlayerAndroid.AudioPlayerIsPlaying()) {
                            MjMediaCommands.MjRaiseMediaCommand(MjMediaCommands.TRACK_PAUSE);
                        }
                        else {
                            MjMediaCommands.MjRaiseMediaCommand(MjMediaCommands.TRACK_PLAY);
                        }
                    }
                }
            }
        }
    }
}
