/*
 * Gets an OTT value for the app and passes it to native code through setOTT. getOTTfromLaunch
 * reads it from the launching intent, either from an "OTT" extra or from a custom-scheme URI, and
 * stores the activity that later calls rely on. getOTTfromService binds to another package's
 * service, sends a request through a Messenger, and blocks until ResponseHandlerOG or the
 * connection callbacks set receivedOTT. The static fields are the state shared between the waiting
 * loop and those callbacks.
 */
package cz.belsalor.belsalor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

public class OgOtt {

	static String ott;
	/**
	 * Volatile because callbacks set it while the wait loop in getOTTfromService polls it, so each
	 * poll must see the latest write.
	 */
	static volatile boolean receivedOTT;
	/**
	 * Set by getOTTfromLaunch and used to bind and unbind, so that method must run before
	 * getOTTfromService.
	 */
	static  Activity activity;
	
	public static native void setOTT(String ott);
	
	
	public static void getOTTfromLaunch(Activity launchActivity) {
		activity=launchActivity;
	   	Intent OGintent = activity.getIntent();
	   	// Cleared first, so a token from an earlier launch is not passed on when this intent
	   	// carries none.
	   	ott=null;
	   	if (OGintent != null) {
	   		// Is the activity is launched from another app which uses OTT ?
	   		if ((OGintent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)==0) {
	   			logi("StartBy:"+OGintent.getStringExtra("StartBy"));
	   			logi("OTT:"+OGintent.getStringExtra("OTT"));
	   			String intentSource=OGintent.getStringExtra("StartBy");
	   			if(intentSource!=null && intentSource.toLowerCase().contains("orangego"))
	   				ott = OGintent.getStringExtra("OTT");
	   			else if("musicjetsk".equalsIgnoreCase(OGintent.getScheme())) {
	   				Uri uri=OGintent.getData();
	   				logi("host:"+uri.getHost());
	   				logi("uri:"+uri);
	   				logi("uri:"+uri.getSchemeSpecificPart());
	   				logi("uri:"+uri.getScheme());
	   				logi("Process MUSICJETSK");
	   				// Example: a scheme-specific part of "OTT:xyz" gives pos 3, the prefix "OTT"
	   				// matches, and ott becomes "xyz"; text without a colon or with another prefix
	   				// leaves ott null.
	   				String command=uri.getSchemeSpecificPart();
	   				int pos=command.indexOf(":");
	   				if(pos!=-1 && command.substring(0,pos).equalsIgnoreCase("OTT"))
	   					ott=command.substring(pos+1);
	   			}
	   		}
	   	}
	   	if(ott!=null) {
	   		logi("OTT launch:"+ott);
	   		OgOtt.setOTT(ott);
	   	}
	   }	
	
	 public static void  getOTTfromService() {
		 logi("Zkusim spustit service");
		 
		   // Reset before binding so the loop below waits for a fresh answer.
		   receivedOTT=false;
		   try {
			   boolean conn;
			   Intent intent=new Intent("sk.orange.android.orangego.service");
			   intent.setPackage("sk.orange.android.orangego");
			   conn=activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			   if(conn && activity!=null) {
				   // Polls every 100 ms until a reply, a failed send or a disconnect sets the
				   // flag; the calling thread stays blocked until then.
				   while(!receivedOTT) {
					   try {
						   Thread.sleep(100);
					   } catch (Exception ex) {}
				   }
				   if(ott!=null) {
				   		logi("OTT service:"+ott);
				   		OgOtt.setOTT(ott);
				   }
			   }
			   else {
				   logi("OTT service: null");
				   // An empty string tells native code that binding failed or threw, while a reply
				   // without a token leaves setOTT uncalled.
				   OgOtt.setOTT("");
			   }
		   } catch(Exception ex) {
			   logi("OTT service: null");
			   logi(ex.getMessage());
			   OgOtt.setOTT("");
		   }
	 }
	 
	
		
	static class ResponseHandlerOG extends Handler {
		@Override
		public void handleMessage(Message msg) {	    	
			logi("ORANGEGO:"+msg.what);	    	
			// Code 1 waits 100 ms and resends the request; codes 2 and 0 end the wait, storing the
			// reply's "OTT" value or null, and unbind.
			switch(msg.what) {
			case 1: // UPS try nacist ott znovu
				try {Thread.sleep(100);} catch (Exception ex) {}			
				sendMessageToOG();
				break;
			case 2: // je OTT
				ott=msg.getData().getString("OTT");
				receivedOTT=true;
				activity.unbindService(mConnection);
				break;		
			case 0: // neni OTT nebo neni OrangeGO
				ott=null;
				receivedOTT=true;
				activity.unbindService(mConnection);
				break;			
			}				
		}
	}
	
	 static Messenger mService = null;

	 /**
	  * Connecting sends the request at once; disconnecting ends any wait with whatever ott holds.
	  */
	 private static ServiceConnection mConnection=new ServiceConnection() {
		public void onServiceConnected(ComponentName className,  IBinder service)
		{
				logi("servica connectnuta");
			mService = new Messenger(service);
			sendMessageToOG();
		}
		public void onServiceDisconnected(ComponentName className)
		{
				logi("servica disconnectnuta");
			mService = null;
			receivedOTT=true;
		}

	};
	    
	 static void sendMessageToOG()
	{
		try 
		{
			if (mService != null)
			{
				logi("poslu zpravu");
				Bundle data = new Bundle();
				data.putString("StartBy", "http://www.orange.sk/mobile/belsalor"); //deklaracia zdroja startu aplikacie
			    Message msg = new Message();
			    msg.setData(data);
			    Messenger reply = new Messenger(new ResponseHandlerOG());
			    msg.replyTo = reply;
				mService.send(msg);
				return;
			}
		}
			catch (Exception e)
		{
			activity.unbindService(mConnection);
		}
		// Reached when there is no service or the send failed, so the wait loop stops instead of
		// waiting for a reply that cannot come.
		receivedOTT=true;
	}
      	
    
    private static void logi(String text) {
    		Log.v("MJ3-OTT",text);
    }
}
