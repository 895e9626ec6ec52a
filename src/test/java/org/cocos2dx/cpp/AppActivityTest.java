/*
 * Checks what AppActivity sets up at launch: the engine context, the old-version path, the
 * edit-box layer over the GL view, and the ServiceForeground binding. It also checks the token
 * read from launch extras or a launch URI.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;

import cz.belsalor.belsalor.MjOldVersion;

import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @After
    public void tearDown() {
        AppStart.stop();
    }

    @Test
    public void startLeavesEachHelperReady() {
        AppActivity activity = AppStart.start();

        assertSame(activity, Cocos2dxActivity.getContext());
        // A path under this activity's files dir shows that MjOldVersion.setActivity has run.
        assertTrue(MjOldVersion.getOldInternalPath().startsWith(activity.getFilesDir().getAbsolutePath()));
        // the edit-box layer lies over the GL view in the engine's frame layout
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The engine's frame layout is the first child of content.
        FrameLayout frame = (FrameLayout) content.getChildAt(0);
        assertTrue(frame.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        // Children draw in index order, so the FrameLayout at index 1 sits above the GL view at
        // index 0.
        assertTrue(frame.getChildAt(1) instanceof FrameLayout);
        // MjNotification bound ServiceForeground
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        // a plain launch gives no token
        assertEquals(Collections.emptyList(), AppStart.nativeCalls());
    }

    @Test
    public void ottFromTheOperatorAppsLaunchExtras() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // With both extras set, the token reaches the game as setOTT(token-1).
        intent.putExtra("StartBy", "http://www.OrangeGO.sk");
        intent.putExtra("OTT", "token-1");
        AppStart.start(intent);

        assertEquals(Collections.singletonList("setOTT(token-1)"), AppStart.nativeCalls());
    }

    @Test
    public void ottFromTheLaunchUri() {
        // In the launch URI the token follows the scheme and an OTT: part, so it is token-2 here.
        AppStart.start(new Intent(Intent.ACTION_VIEW, Uri.parse("musicjetsk:OTT:token-2")));

        assertEquals(Collections.singletonList("setOTT(token-2)"), AppStart.nativeCalls());
    }
}
