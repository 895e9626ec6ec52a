/*
 * Wraps one android MediaPlayer bound to a single URL for its whole life. The constructor sets the
 * source and listeners, prepareAndPlay begins asynchronous preparation, and the prepared callback
 * starts playback and a ProgressRunnable thread. Buffering and completion events are forwarded to
 * the native callbacks in AudioPlayerAndroid. Two flags gate every operation: isPrepared becomes
 * true only in onPrepared, and once destroy sets isDestroyed, every later call does nothing or
 * returns a default value. A destroyed instance is not reused; a new one is built for each track.
 */
package cz.belsalor.mjbb;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

class MediaPlayerAndroid {


    MediaPlayer               playerMedia     = null;
    ProgressRunnable          runnableProgress= null;
    public boolean            isDestroyed     = false;
    boolean                   isPrepared      = false;

    MediaPlayerAndroid(String url)
    {
        Log.d("[MJ-INFO]", "AndroidPlayer start play.");

        if ( playerMedia != null ) {
            if ( isPrepared )
                playerMedia.stop();
            playerMedia.reset();
            playerMedia.release();
            playerMedia = null;
        }
        playerMedia = new MediaPlayer();
        playerMedia.setAudioStreamType(AudioManager.STREAM_MUSIC);
        runnableProgress = new ProgressRunnable(this);
        // Exceptions here are logged and destroy the player, so the constructor never throws and
        // prepareAndPlay returns false.
        try {
            playerMedia.setDataSource(url);
            playerMedia.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Preparation may finish after destroy was called; the isDestroyed check keeps
                    // a released player from being started.
                    if ( playerMedia != null && ! isDestroyed ) {
                        playerMedia.start();
                        isPrepared = true;
                        // Progress polling runs on its own thread, so the callback returns at
                        // once.
                        new Thread(runnableProgress).start();
                        Log.d("[MJ-INFO]","AndroidPlayer prepared.");
                    }
                }
            });
            playerMedia.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    if ( ! isDestroyed )
                        AudioPlayerAndroid.APonBuffering(percent);
                }
            });
            playerMedia.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if ( ! isDestroyed )
                        AudioPlayerAndroid.APonProgress(1f, 1f);
                }
            });

            playerMedia.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d("[MJ-EXCEPTION]","MediaPlayer.Error(" + what + ", " + extra + ")");
                    // Returning false makes MediaPlayer call the completion listener, so an error
                    // reaches the upper layer as progress 1 of 1.
                    return false;
                }
            });
        } catch (Exception ex){
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));

            Log.d("[MJ-EXCEPTION]", String.valueOf(ex.getMessage()));
            Log.d("[MJ-EXCEPTION]", errors.toString());
            destroy();
        }
    }

    public void setWakeMode(Context context)
    {
        playerMedia.setWakeMode(context,PowerManager.PARTIAL_WAKE_LOCK);
    }

    public boolean prepareAndPlay()
    {
        if ( playerMedia != null && ! isDestroyed ) {
            playerMedia.prepareAsync();
            return true;
        }
        return false;
    }

    public boolean pause()
    {
        if ( playerMedia != null && ! isDestroyed && isPrepared ) {
            playerMedia.pause();
            return true;
        }
        return false;
    }

    public boolean resume()
    {
        if ( playerMedia != null && ! isDestroyed && isPrepared ) {
            playerMedia.start();
            return true;
        }
        return false;
    }

    public boolean stop()
    {
        if ( playerMedia != null && ! isDestroyed && isPrepared ) {
            // Stopping is done with pause, so the player stays prepared and can still be resumed.
            playerMedia.pause();
            return true;
        }
        return false;
    }

    public boolean seekTo(float progress0to1)
    {
        if ( playerMedia != null && ! isDestroyed && isPrepared )
        {
            int duration = getDuration();
            // A duration of 0 or less leaves the position unchanged and returns false.
            if (duration > 0) {
                // The fraction is scaled by the duration in milliseconds: 0.25 of a 200000 ms
                // track seeks to 50000 ms.
                playerMedia.seekTo((int) (duration * progress0to1));
                return true;
            }
        }
        return false;
    }

    public int getCurrentPosition()
    {
        if ( playerMedia == null || isDestroyed ||! isPrepared )
            return 0;
        return playerMedia.getCurrentPosition();
    }

    public int getDuration()
    {
        try {
            if ( playerMedia != null && ! isDestroyed &&  isPrepared ) {
                return playerMedia.getDuration();
            }
        } catch (Exception e){

        }
        // -1 means not prepared or a failed query; ProgressRunnable waits until this value is no
        // longer negative.
        return -1;
    }

    public boolean isPlaying()
    {
        try {
            if ( playerMedia != null && ! isDestroyed && isPrepared ) {
                return playerMedia.isPlaying();
            }
        } catch (Exception e){

        }
        return false;
    }

    public void destroy() {

        // Set before any release so that listeners and the progress thread stop acting on this
        // instance as early as possible.
        isDestroyed = true;

        if ( playerMedia != null ) {
            if ( runnableProgress != null )
            {
                // The progress thread is not joined; its loop exits the next time it checks
                // isRunning or isDestroyed.
                runnableProgress.stop();
                runnableProgress = null;
            }
            // stop is only issued after preparation finished; reset and release then free the
            // native player in every case.
            if ( isPrepared )
                playerMedia.stop();
            playerMedia.reset();
            playerMedia.release();
            playerMedia = null;
        }
    }

    public void setVolume(float vol1, float vol2)
    {
        if ( playerMedia != null && ! isDestroyed && isPrepared ) {
            playerMedia.setVolume(vol1, vol2);
        }
    }

    public void getVolume()
    {
        if ( playerMedia != null && ! isDestroyed && isPrepared ) {

        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

}
