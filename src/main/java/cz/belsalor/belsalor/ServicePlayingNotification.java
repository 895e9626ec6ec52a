/*
 * Runs a foreground service that shows playback in a notification and mirrors it to an
 * MjMediaSession, driven by intents whose action selects the command. SHOW creates the
 * notification builder once, builds the expanded view and calls startForeground. UPDATE and
 * SET_BITMAP rebuild from the kept builder and mCustomView and re-post under NOTIFICATION_ID, so
 * they have an effect only after a SHOW. Buttons in the expanded view send intents back to this
 * service, which forwards play, pause, next and previous to MjMediaCommands. CLOSE and
 * STOP_FOREGROUND remove the notification and stop the service, and onDestroy releases the
 * session.
 */
package cz.belsalor.belsalor;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import cz.belsalor.core.R;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ServicePlayingNotification extends Service {

	/**
	 * Receives the same track text, state mask and cover art as the notification; created in
	 * onCreate and released in onDestroy.
	 */
	private MjMediaSession mMediaSession = null;
	/**
	 * Expanded layout built anew by getExpandedView on each SHOW and patched in place by later
	 * updates; stays null below API 16.
	 */
	private RemoteViews mCustomView = null;
	/**
	 * Created on the first SHOW and reused afterwards; UPDATE and SET_BITMAP do nothing while it
	 * is null.
	 */
	private NotificationCompat.Builder mNotificationBuilder = null;
	public final static String ACTION_NOTIFICATION_SHOW = "action_notification_show";
	public final static String ACTION_NOTIFICATION_UPDATE = "action_notification_update";
	public final static String ACTION_NOTIFICATION_PLAY = "action_notification_play";
	public final static String ACTION_NOTIFICATION_PAUSE = "action_notification_pause";
	public final static String ACTION_NOTIFICATION_NEXT = "action_notification_next";
	public final static String ACTION_NOTIFICATION_PREVIOUS = "action_notification_previous";
	public final static String ACTION_NOTIFICATION_CLOSE = "action_notification_close";
	public final static String ACTION_NOTIFICATION_SET_BITMAP = "action_notification_set_bitmap";
	//deprecated
	@Deprecated
	public final static String ACTION_NOTIFICATION_UPDATE_DURATION = "action_notification_update_duration";
	public final static String ACTION_NOTIFICATION_STOP_FOREGROUND = "action_notification_stop_foreground";
	private Bitmap lastCoverBitmap = null;
	/**
	 * One id for every post, so each notify replaces the single visible notification; it is also
	 * the request code of the button PendingIntents.
	 */
	public static final int NOTIFICATION_ID = 848014;
	private NotificationManager mNotificationManager = null;
	
	//bit positions in the state mask
	private static final short MASK_PLAYING = 0x1;
	/**
	 * Example: stateMask 5 (binary 101) has bits 0 and 2 set, so next and previous are enabled,
	 * and bit 1 (playing) is clear, so the play button shows.
	 */
	private static final short MASK_HAS_PREVIOUS = 0x2;
	private static final short MASK_HAS_NEXT = 0x0;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("[MJ-INFO]", "Create notification service & media session");
		mMediaSession = new MjMediaSession();
		mMediaSession.init(getApplicationContext());
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes any notification this app left posted before the service was created.
		mNotificationManager.cancelAll();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		// The superclass result may let the system restart the service with a null intent, which
		// handleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void handleIntent(Intent intent) {

		try {

			Log.d("[MJ-INFO]", "Notfication command");

			// Actions match case-insensitively, and missing extras default to empty text and a
			// zero mask; an intent with no extras bundle throws and lands in the catch below.
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equalsIgnoreCase(ACTION_NOTIFICATION_SHOW)) {
					Log.d("MJNOTIFICATION", "SHOW");
					Bundle extra = intent.getExtras();
					showNotification(extra.getString("trackName", ""), extra.getString("albumName", ""),
							extra.getString("artistName", ""), extra.getInt("stateMask", 0));
					mMediaSession.updateMetadata(extra.getString("trackName", ""), extra.getString("albumName", ""),
							extra.getString("artistName", ""), extra.getInt("stateMask", 0));
				} else if (intent.getAction().equalsIgnoreCase(ACTION_NOTIFICATION_UPDATE)) {
					Log.d("MJNOTIFICATION", "UPDATE");
					Bundle extra = intent.getExtras();
					updateNotification(extra.getString("trackName", ""), extra.getString("albumName", ""),
							extra.getString("artistName", ""), extra.getInt("stateMask", 0));
					mMediaSession.updateMetadata(extra.getString("trackName", ""), extra.getString("albumName", ""),
							extra.getString("artistName", ""), extra.getInt("stateMask", 0));
					Log.d("MJNOTIFICATION", "UPDATE DONE");
				} else if (intent.getAction().equalsIgnoreCase(ACTION_NOTIFICATION_SET_BITMAP)) {
					Log.d("MJNOTIFICATION", "UPDATE BITMAP");
					// The notification decodes the file on this thread inside updateBitmap, while
					// the session gets its bitmap from MjBitmapDecoder on a separate thread
					// through onDecode.
					String bitmapFile = intent.getExtras().getString("trackArtBig");
					updateBitmap(bitmapFile);
					new Thread(new MjBitmapDecoder(bitmapFile, getApplicationContext(), new MjBitmapDecoder.OnDecodeListener() {
						@Override
						public void onDecode(Bitmap bitmap) {
							mMediaSession.updateBitmap(bitmap);
						}
					})).start();
				} else if (intent.getAction().equalsIgnoreCase(ACTION_NOTIFICATION_UPDATE_DURATION)) {
					// deprecated
					Bundle extra = intent.getExtras();
					mMediaSession.updateTimeDuration(extra.getInt("trackDurationActual", 0),
							extra.getInt("trackDurationTotal", 0));
				} else if (intent.getAction().equalsIgnoreCase(ACTION_NOTIFICATION_PLAY)) {
					// Button presses are only forwarded as media commands; the notification itself
					// is not changed here.
					MjMediaCommands.MjRaiseMediaCommand(MjMediaCommands.TRACK_PLAY);
				} else if (intent.getAction().equalsIgnoreCase(ACTION_NOTIFICATION_PAUSE)) {
					MjMediaCommands.MjRaiseMediaCommand(MjMediaCommands.TRACK_PAUSE);
				} else if (intent.getAction().equalsIgnoreCase(ACTION_NOTIFICATION_NEXT)) {
					MjMediaCommands.MjRaiseMediaCommand(MjMediaCommands.TRACK_NEXT);
				} else if (intent.getAction().equalsIgnoreCase(ACTION_NOTIFICATION_PREVIOUS)) {
					MjMediaCommands.MjRaiseMediaCommand(MjMediaCommands.TRACK_PREVIOUS);
				} else if (intent.getAction().equalsIgnoreCase(ACTION_NOTIFICATION_CLOSE)) {
					Log.d("[MJ-INFO]", "Destroy notification service & media session");
					// CLOSE differs from STOP_FOREGROUND only by raising TRACK_STOP first; both
					// drop the notification and stop the service.
					MjMediaCommands.MjRaiseMediaCommand(MjMediaCommands.TRACK_STOP);
					mNotificationManager.cancel(NOTIFICATION_ID);
					stopForeground(true);
					stopSelf();
				} else if (intent.getAction().equalsIgnoreCase(ACTION_NOTIFICATION_STOP_FOREGROUND)) {
					Log.d("[MJ-INFO]", "Destroy notification service & media session");
					mNotificationManager.cancel(NOTIFICATION_ID);
					stopForeground(true);
					stopSelf();
				}
			}
		} catch (Exception ex) {
			StringWriter err = new StringWriter();
			ex.printStackTrace(new PrintWriter(err));
			Log.d("[MJ-EXCEPTION]", ex.getMessage());
			Log.d("[MJ-EXCEPTION]", err.toString());
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: clients reach it through intents, never by binding.
		return null;
	}
	
	@Override
	public void onDestroy() {
		Log.d("[MJ-INFO]", "Destroy notification service & media session");
		mMediaSession.release();
		// Passing true also removes the foreground notification.
		stopForeground(true);
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		Log.d("[MJ-INFO]", "Notfication service low memory!!");
		super.onLowMemory();
	}
	
	private void showNotification(String titleName, String albumName, String artistName, int stateMask) {
		// Title, ticker and text are set below on every SHOW, so later shows reuse the builder
		// with the new track.
		if (mNotificationBuilder == null) {
			mNotificationBuilder = getNotificationBuilder(titleName, albumName, artistName, stateMask);
		}

		mNotificationBuilder.setTicker(titleName + " - " + artistName);
		
		mNotificationBuilder.setContentTitle(titleName)
			.setContentText(artistName + " - " + albumName);
		
		Notification notification = mNotificationBuilder.build();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Below API 16 the notification has only the collapsed title and text.
			notification.bigContentView = getExpandedView(titleName, albumName, artistName, stateMask);
		}
		
		// Posts the notification and moves the service to the foreground, making the system less
		// likely to kill it.
		startForeground(NOTIFICATION_ID, notification);
	}
	
	private void updateNotification(String titleName, String albumName, String artistName, int stateMask) {
		
		if (mNotificationBuilder != null) {
			mNotificationBuilder.setTicker(titleName + " - " + artistName);
			mNotificationBuilder.setContentTitle(titleName);
			mNotificationBuilder.setContentText(artistName + " - " + albumName);
			
			Notification notification = mNotificationBuilder.build();

			// Reuses the views from the last SHOW, so button wiring and cover art persist and only
			// text and button visibility change.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mCustomView != null) {
				updateComplexNotificationView(titleName, albumName, artistName, stateMask);
				notification.bigContentView = mCustomView;
			}
			
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private RemoteViews getExpandedView(String titleName, String albumName, String artistName, int stateMask) {
		
		// A new view replaces mCustomView, so cover art set earlier by updateBitmap is not carried
		// over.
		mCustomView = new RemoteViews(getPackageName(), R.layout.notification_bar);
		
		// BUTTON PLAY
		Intent intent = new Intent(getApplicationContext(), ServicePlayingNotification.class);
		// One intent is reused with a new action each time; the system keeps its own copy at each
		// getService, and since all five share request code NOTIFICATION_ID, the action is what
		// keeps the PendingIntents apart.
		intent.setAction(ACTION_NOTIFICATION_PLAY);
		PendingIntent pintent = PendingIntent.getService(getApplicationContext(), NOTIFICATION_ID, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		mCustomView.setOnClickPendingIntent(R.id.playBtn, pintent);
		
		// BUTTON PAUSE
		intent.setAction(ACTION_NOTIFICATION_PAUSE);
		pintent = PendingIntent.getService(getApplicationContext(), NOTIFICATION_ID, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		mCustomView.setOnClickPendingIntent(R.id.pauseBtn, pintent);
		
		// BUTTON NEXT
		intent.setAction(ACTION_NOTIFICATION_NEXT);
		pintent = PendingIntent.getService(getApplicationContext(), NOTIFICATION_ID, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		mCustomView.setOnClickPendingIntent(R.id.nextBtn, pintent);
		
		// BUTTON PREVIOUS
		intent.setAction(ACTION_NOTIFICATION_PREVIOUS);
		pintent = PendingIntent.getService(getApplicationContext(), NOTIFICATION_ID, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		mCustomView.setOnClickPendingIntent(R.id.previousBtn, pintent);
		
		// BUTTON CLOSE
		intent.setAction(ACTION_NOTIFICATION_CLOSE);
		pintent = PendingIntent.getService(getApplicationContext(), NOTIFICATION_ID, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		mCustomView.setOnClickPendingIntent(R.id.close, pintent);
		
		mCustomView.setTextViewText(R.id.firstLine, titleName);
		mCustomView.setTextViewText(R.id.secondLine, artistName + " - " + albumName);
		
		updateComplexNotificationView(mCustomView, stateMask);
		
		return mCustomView;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void updateComplexNotificationView(String titleName, String albumName, String artistName, int stateMask) {
		mCustomView.setTextViewText(R.id.firstLine, titleName);
		mCustomView.setTextViewText(R.id.secondLine, artistName + " - " + albumName);
		updateComplexNotificationView(mCustomView, stateMask);
	}

	private void updateComplexNotificationView(RemoteViews notificationView, int stateMask) {
		// set buttons
		if ((stateMask & (1 << MASK_PLAYING)) >> MASK_PLAYING == 1) {
			notificationView.setViewVisibility(R.id.playBtn, View.GONE);
			notificationView.setViewVisibility(R.id.pauseBtn, View.VISIBLE);
		} else {
			notificationView.setViewVisibility(R.id.playBtn, View.VISIBLE);
			notificationView.setViewVisibility(R.id.pauseBtn, View.GONE);
		}
		
		// Each enabled button has a disabled twin, and exactly one of the pair is visible.
		if ((stateMask & (1 << MASK_HAS_PREVIOUS)) >> MASK_HAS_PREVIOUS == 1) {
			notificationView.setViewVisibility(R.id.previousBtn, View.VISIBLE);
			notificationView.setViewVisibility(R.id.previousBtnDisabled, View.GONE);
		} else {
			notificationView.setViewVisibility(R.id.previousBtn, View.GONE);
			notificationView.setViewVisibility(R.id.previousBtnDisabled, View.VISIBLE);
		}
		
		// MASK_HAS_NEXT is 0, so this tests the lowest bit: any odd mask enables next.
		if ((stateMask & (1 << MASK_HAS_NEXT)) >> MASK_HAS_NEXT == 1) {
			notificationView.setViewVisibility(R.id.nextBtn, View.VISIBLE);
			notificationView.setViewVisibility(R.id.nextBtnDisabled, View.GONE);
		} else {
			notificationView.setViewVisibility(R.id.nextBtn, View.GONE);
			notificationView.setViewVisibility(R.id.nextBtnDisabled, View.VISIBLE);
		}
	}
	
	public void updateBitmap(String bitmapFile) {
		// Called before any SHOW it does nothing, so a cover sent that early is lost.
		if (mNotificationBuilder != null) {
			// decode bitmap when needed 
			if (bitmapFile != null && !bitmapFile.isEmpty()) {
				// Decoding runs on the calling thread; a file that cannot be decoded gives a null
				// icon.
				mNotificationBuilder.setLargeIcon(BitmapFactory.decodeFile(bitmapFile));
			} else {
				mNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.icon));
			}
			
			Notification notification = mNotificationBuilder.build();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mCustomView != null) {
				
				if (bitmapFile != null && !bitmapFile.isEmpty()) { 
					mCustomView.setImageViewBitmap(R.id.coverart, BitmapFactory.decodeFile(bitmapFile));
				} else {
					mCustomView.setImageViewBitmap(R.id.coverart, BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.icon));
				}
				
				notification.bigContentView = mCustomView;
			}
			
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
	}
	
	
	

	/**
	 * Read when the builder is first created; a subclass can override it to change the status bar
	 * icon.
	 */
	protected int getSmallIconId() {
		return R.drawable.icn_notification_bar;
	}

	private NotificationCompat.Builder getNotificationBuilder(String titleName, String albumName, String artistName, int stateMask) {

		String packageName = getApplicationContext().getPackageName();
		
		// Tapping the notification body opens the app's launcher activity.
		Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setContentIntent(pendingIntent);
		// Ongoing and not auto-cancelled, so the user cannot swipe it away or dismiss it by
		// tapping.
		builder.setAutoCancel(false);
		builder.setOngoing(true);
		
		// Shows the full track details on the lock screen.
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		
		builder.setSmallIcon(getSmallIconId());
		
		// Default large icon until updateBitmap sets cover art.
		builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.icon));
		
		return builder;

	}
}
