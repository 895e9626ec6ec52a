/*
 * Runs on its own thread for one player. It first waits until a duration is known, then reports
 * position and duration in seconds to the native progress callback until the track ends, stop is
 * called or the player is destroyed.
 */
package cz.belsalor.mjbb;

/**
 * Progress in seconds
 */
class ProgressRunnable implements Runnable
{

    volatile boolean isRunning = false;

    ProgressRunnable(MediaPlayerAndroid player)
    {
        playerMediaAndroid = player;
    }

    @Override
    public void run() {

        isRunning = true;
        int duration = -1;

        // getDuration stays -1 until preparation completes, so this polls every 100 ms; a
        // destroyed player ends the thread.
        while (isRunning && duration < 0)
        {
            if (playerMediaAndroid != null ) {
                if (playerMediaAndroid.isDestroyed)
                    return;
                duration = playerMediaAndroid.getDuration();
            }
            if (duration < 0)
            {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }

        while (isRunning && playerMediaAndroid != null && ! playerMediaAndroid.isDestroyed ) {

            int curPos = playerMediaAndroid.getCurrentPosition();
            // Milliseconds become seconds: a position of 1500 ms in a 180000 ms track is reported
            // as 1.5 of 180.0.
            AudioPlayerAndroid.APonProgress(
                    curPos / 1000f,
                    duration / 1000f);

            if ( curPos >= duration ){
                isRunning = false;
                continue;
            }

            try {
                Thread.sleep(25);
            } catch (Exception e){

            }

        }
    }

    public void stop()
    {
        isRunning = false;
    }

    public MediaPlayerAndroid playerMediaAndroid = null;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        playerMediaAndroid = null;
    }
}
