/*
 * Reads and removes legacy data: a database file under .config in the app's files directory, a
 * named preferences file, and cache folders. Everything goes through a static Activity, so
 * setActivity must be called before any other method. clearOldData deletes the database and, only
 * if it existed, wipes the preferences and the cache folders.
 */
package cz.belsalor.belsalor;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.File;

public class MjOldVersion {
    static Activity activity;
    static String value;
    static boolean flag;

    public static void setActivity(Activity act){
        activity=act;
    }

    public static String getOldInternalPath () {
        String internalPath=activity.getFilesDir().getAbsolutePath();
        String fileName=".config/files.db";
        File file = new File(internalPath+"/"+fileName);
        return file.getAbsolutePath();
    }


    public static String getOldUserName(){
        SharedPreferences prefs = activity.getSharedPreferences("BelsaLor2", Activity.MODE_PRIVATE);
        // Returns an empty string when no name was saved.
        String userName = prefs.getString("LastUsername", "");
        return userName;
    }

    public static void clearOldData(){
        String internalPath=activity.getFilesDir().getAbsolutePath();
        String fileName=".config/files.db";

        File file = new File(internalPath+"/"+fileName);
        // The preferences and cache folders are cleared only when the database file still exists.
        if(file.exists() ) {
            file.delete();

            SharedPreferences prefs = activity.getSharedPreferences("BelsaLor2", Activity.MODE_PRIVATE);

            // Read before clear(), which would otherwise remove it.
            String cacheDir = prefs.getString("CacheDirectory", "");

            prefs.edit().clear().commit();
            if(!cacheDir.isEmpty()) {
                cacheDir += "/Android/data/sk.belsalor.belsalor";
                File imageDir = new File(cacheDir + "/Images");
                File playlistDir = new File(cacheDir + "/Playlists");
                File segmentDir = new File(cacheDir + "/Segments");
                deleteRecursive(imageDir);
                deleteRecursive(playlistDir);
                deleteRecursive(segmentDir);
            }
        }
    }

    /**
     * Deletes children depth-first, because File.delete fails on a directory that isn't empty.
     */
    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

}
