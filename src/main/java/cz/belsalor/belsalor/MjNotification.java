/*
 * Manages app notifications through one static instance created by createInstance from an
 * Activity. init binds to ServiceForeground, and mConnection records the service and the bound
 * flag; destroy closes both notifications and unbinds. The playing-notification methods draw
 * nothing here: they pack track text and the state mask into intents with action strings and start
 * ServicePlayingNotification. The offline-download notification is built and posted directly, and
 * only while the service is bound. Helper methods build a player notification whose expanded
 * custom layout shows buttons according to the packed state mask.
 */
package cz.belsalor.belsalor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import cz.belsalor.core.R;

import org.cocos2dx.cpp.AppActivity;

public class MjNotification {
    /**
     * The show, update and close methods do nothing while this is null.
     */
    private static MjNotification instance = null;

    /**
     * Base for the notification IDs: playing is 3000 and offline is 3001. They must stay distinct
     * so cancelling one leaves the other in place.
     */
    private static final int _NOTIFICATION_ID_FIRST = 3000;

    public static final int NOTIFICATION_ID_PLAYING = _NOTIFICATION_ID_FIRST;
    public static final int NOTIFICATION_ID_OFFLINE = NOTIFICATION_ID_PLAYING + 1;

    /**
     * Bit positions in the packed state mask: bit 0 is has-next, bit 1 is playing, bit 2 is
     * has-previous, the same layout MjMediaSession uses.
     */
    private static final short MASK_HAS_NEXT = 0;
    private static final short MASK_PLAYING = 1;
    private static final short MASK_HAS_PREVIOUS = 2;


    public Activity activity;

    /**
     * Set only while bound; mBound gates whether showOfflineNotif posts anything.
     */
    ServiceForeground mService = null;
    boolean mBound = false;

    /**
     * Binding is asynchronous, so mBound stays false for a while after init, and
     * showOfflineNotification calls made in that gap post nothing.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to ServiceForeground, cast the IBinder and get the service instance
            ServiceForeground.LocalBinder binder = (ServiceForeground.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
            mService = null;
        }
    };

    /**
     * Creates an instance without calling init, so its activity stays null.
     */
    private static MjNotification getInstance() {
        if(instance == null){
            instance = new MjNotification();
        }
        return instance;
    }

    /**
     * Destroys any existing instance first, so its notifications are closed and its binding
     * released before the new instance binds.
     */
    public static void createInstance(Activity act) {
        if(instance != null){
            destroyInstance();
        }
        instance = new MjNotification();
        instance.init(act);
    }

    public static void destroyInstance() {
        if(instance != null){
            instance.destroy();
            instance = null;
        }
    }

    /**
     * BIND_AUTO_CREATE starts ServiceForeground if it isn't running. The binding belongs to this
     * activity, and destroy undoes it with the same activity.
     */
    public void init(Activity act) {
        activity = act;
        activity.bindService(new Intent(activity, ServiceForeground.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The close calls act through the static instance, which destroyInstance clears only after
     * this returns, so they reach this object's activity.
     */
    public void destroy() {
        closePlayingNotification();
        closeOfflineNotification();
        if (mBound) {
            activity.unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Sends the track fields and mask as extras under action_notification_show; the service
     * decides how to display them. The update method below differs only in its action string.
     */
    public static void showPlayingNotification(String trackName, String albumName, String artistName, int stateMask) {
        if(instance != null) {
            Intent i = new Intent(instance.activity, ServicePlayingNotification.class);
            i.putExtra("trackName", trackName);
            i.putExtra("albumName", albumName);
            i.putExtra("artistName", artistName);
            i.putExtra("stateMask", stateMask);
            i.setAction("action_notification_show");
            instance.activity.startService(i);
        }
    }

    public static void updatePlayingNotification(String trackName, String albumName, String artistName, int stateMask) {
        if(instance != null) {
            Intent i = new Intent(instance.activity, ServicePlayingNotification.class);
            i.putExtra("trackName", trackName);
            i.putExtra("albumName", albumName);
            i.putExtra("artistName", artistName);
            i.putExtra("stateMask", stateMask);
            i.setAction("action_notification_update");
            instance.activity.startService(i);
        }
    }

    /**
     * Unlike the show and update methods, this doesn't check instance, so it needs createInstance
     * to have run.
     */
    public static void setPlayingNotificationCover(String imagePath) {
        Intent i = new Intent(instance.activity, ServicePlayingNotification.class);
        i.putExtra("trackArtBig", imagePath);
        i.setAction("action_notification_set_bitmap");
        instance.activity.startService(i);
    }

    @Deprecated
    public static void setPlayingNotificationTimeDuration(int actual, int total) {
        Intent i = new Intent(instance.activity, ServicePlayingNotification.class);
        i.putExtra("trackDurationActual", actual);
        i.putExtra("trackDurationTotal", total);
        i.setAction("action_notification_update_duration");
        instance.activity.startService(i);
    }

    /**
     * Asks the service, by action string, to leave the foreground, rather than cancelling a
     * notification ID here.
     */
    public static void closePlayingNotification() {
        if(instance != null) {
            Intent i = new Intent(instance.activity, ServicePlayingNotification.class);
            i.setAction("action_notification_stop_foreground");
            instance.activity.startService(i);
        }
    }

    private void showPlayingNotif(String trackName, String albumName, String artistName, int stateMask) {
        if (mBound) {

        }
    }

    private void closePlayingNotif() {

    }

    public static void showOfflineNotification(String playlistName) {
        if(instance != null) {
            instance.showOfflineNotif(playlistName);
        }
    }

    /**
     * Posts an ongoing notification under NOTIFICATION_ID_OFFLINE that opens AppActivity when
     * tapped; posting again replaces it under the same ID. Nothing is posted unless the service is
     * bound.
     */
    private void showOfflineNotif(String playlistName) {
        if (mBound) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);
            Intent notificationIntent = new Intent(activity, AppActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, 0);
            builder.setContentIntent(contentIntent);

            builder.setOngoing(true);
            builder.setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon));
            builder.setSmallIcon(R.drawable.notif_offline);
            builder.setTicker("Playlist "+playlistName+" - downloading to offline");
            builder.setContentTitle(playlistName);
            builder.setContentText("Downloading songs");

            NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(NOTIFICATION_ID_OFFLINE, builder.build());
        }
    }

    public static void closeOfflineNotification() {
        if(instance != null) {
            instance.closeOfflineNotif();
        }
    }
    /**
     * Cancels by ID whether or not the service is bound; cancelling an ID that isn't shown has no
     * effect.
     */
    private void closeOfflineNotif() {
        NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID_OFFLINE);
    }

    /**
     * Builds an ongoing notification titled with the track, with "artist - album" as its text.
     * From Jelly Bean on it also attaches the expanded custom view driven by stateMask, which
     * earlier platforms can't show.
     */
    private Notification createPlayerNotification(String trackName, String albumName, String artistName, int stateMask) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);
        Intent intent = new Intent(activity, AppActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, intent, 0);
        builder.setContentIntent(contentIntent);

        builder.setOngoing(true);
        builder.setTicker(trackName + " - " + artistName);

        builder.setSmallIcon(R.drawable.notif_play);

        Notification notif;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notif = builder
                    .setContentTitle(trackName)
                    .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon))
                    .setContentText(artistName + " - " + albumName)
                    .build();
            notif.bigContentView = getComplexNotificationView(trackName, albumName, artistName, stateMask);
        }else{
            notif = builder.setContentTitle(trackName)
                    .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon))
                    .setContentText(artistName + " - " + albumName)
                    .build();
        }

        return notif;
    }

    /**
     * Creates the notification_bar layout as RemoteViews and fills it through the same update step
     * used for existing views.
     */
    private RemoteViews getComplexNotificationView(String trackName, String albumName, String artistName, int playingState_samplingRate_allowNextPrevious) {
        // Using RemoteViews to bind custom layouts into Notification
        RemoteViews notificationView = new RemoteViews(activity.getPackageName(), R.layout.notification_bar);

        updateComplexNotificationView(notificationView, trackName, albumName, artistName, playingState_samplingRate_allowNextPrevious);

        return notificationView;
    }

    /**
     * Each control has a pair of views, and one view of each pair is made visible. Example: mask 6
     * (binary 110) shows pause instead of play and the enabled previous button, and the next pair
     * starts with its disabled view.
     */
    private void updateComplexNotificationView(RemoteViews notificationView, String trackName, String albumName, String artistName, int stateMask) {

        notificationView.setTextViewText(R.id.firstLine, trackName);
        notificationView.setTextViewText(R.id.secondLine, artistName + " - " + albumName);


        if (((stateMask & (1 << MASK_PLAYING)) >> MASK_PLAYING) == 1) { //if is playing
            notificationView.setViewVisibility(R.id.playBtn, View.GONE);
            notificationView.setViewVisibility(R.id.pauseBtn, View.VISIBLE);

        } else {
            notificationView.setViewVisibility(R.id.playBtn, View.VISIBLE);
            notificationView.setViewVisibility(R.id.pauseBtn, View.GONE);
        }

        if (((stateMask & (1 << MASK_HAS_PREVIOUS)) >> MASK_HAS_PREVIOUS) == 1) { // has previous
            notificationView.setViewVisibility(R.id.previousBtn, View.VISIBLE);
            notificationView.setViewVisibility(R.id.previousBtnDisabled, View.GONE);
        } else {
            notificationView.setViewVisibility(R.id.previousBtn, View.GONE);
            notificationView.setViewVisibility(R.id.previousBtnDisabled, View.VISIBLE);
        }

        if (((stateMask & (1 << MASK_HAS_NEXT)) >> MASK_HAS_NEXT) == 1) { //has next
            notificationView.setViewVisibility(R.id.nextBtn, View.VISIBLE);
            notificationView.setViewVisibility(R.id.nextBtnDisabled, View.GONE);
        } else {
            notificationView.setViewVisibility(R.id.nextBtn, View.GONE);
            notificationView.setViewVisibility(R.id.nextBtnDisabled, View.VISIBLE);
        }

        // The "NEXT" button is always shown as disabled, overriding the state above
        notificationView.setViewVisibility(R.id.nextBtn, View.GONE);
        notificationView.setViewVisibility(R.id.nextBtnDisabled, View.VISIBLE);
    }
}
