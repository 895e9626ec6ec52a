/*
 * Starts the game's screen. Once the engine's onCreate has run, it hands the activity to the
 * audio, notification and old-version helpers, reads any launch token, and lays edit boxes over
 * the GL view.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;

import cz.belsalor.belsalor.MjNotification;
import cz.belsalor.belsalor.MjOldVersion;
import cz.belsalor.belsalor.OgOtt;
import cz.belsalor.mjbb.AudioPlayerAndroid;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cyveren.jui.nCoreEditTextHelper;

public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioPlayerAndroid.setContext(this);
        MjNotification.createInstance(this);
        MjOldVersion.setActivity(this);
        OgOtt.getOTTfromLaunch(this);
        new nCoreEditTextHelper(mFrameLayout, mGLSurfaceView);
    }
}
