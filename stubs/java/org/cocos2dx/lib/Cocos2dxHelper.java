/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper. There is no GL thread here, so a runnable
 * meant for it runs at once on the caller's thread.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
