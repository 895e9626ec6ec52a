/*
 * Checks the cleanup of an earlier install's data. With the old database file present,
 * clearOldData removes that file, the stored user name and three of the four cache folders;
 * without the file, nothing changes.
 */
package cz.belsalor.belsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.AppStart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MjOldVersionTest {
    private AppActivity activity;
    private SharedPreferences prefs;
    private File appData;

    @Before
    public void setUp() throws IOException {
        activity = AppStart.start();
        // These are the prefs file and keys MjOldVersion reads; commit() writes them at once, so
        // they are in place before the test body runs.
        prefs = activity.getSharedPreferences("BelsaLor2", 0);
        File card = new File(activity.getCacheDir(), "card");
        appData = new File(card, "Android/data/sk.belsalor.belsalor");
        // Each folder gets a nested file, so only a recursive delete removes it; Other is the
        // control that must survive.
        for (String dir : new String[] {"Images", "Playlists", "Segments", "Other"}) {
            assertTrue(new File(appData, dir + "/inner").mkdirs());
            assertTrue(new File(appData, dir + "/inner/file").createNewFile());
        }
        // CacheDirectory points the cleanup at the card folder under the cache dir, where appData
        // was built.
        prefs.edit().putString("LastUsername", "anna").putString("CacheDirectory", card.getPath()).commit();
    }

    @After
    public void tearDown() {
        AppStart.stop();
    }

    @Test
    public void cleanupDeletesTheOldDatabasePrefsAndCaches() throws IOException {
        File db = new File(MjOldVersion.getOldInternalPath());
        assertEquals(new File(activity.getFilesDir(), ".config/files.db"), db);
        // Creating the database file is what lets clearOldData act.
        assertTrue(db.getParentFile().mkdirs() && db.createNewFile());
        assertEquals("anna", MjOldVersion.getOldUserName());

        MjOldVersion.clearOldData();

        assertFalse(db.exists());
        assertEquals("", MjOldVersion.getOldUserName());
        assertFalse(new File(appData, "Images").exists());
        assertFalse(new File(appData, "Playlists").exists());
        assertFalse(new File(appData, "Segments").exists());
        // Only Images, Playlists and Segments are removed; Other keeps its file.
        assertTrue(new File(appData, "Other/inner/file").exists());
    }

    @Test
    public void withoutTheOldDatabaseNothingIsDeleted() {
        MjOldVersion.clearOldData();

        // With no database file, the user name and the folders stay.
        assertEquals("anna", MjOldVersion.getOldUserName());
        assertTrue(new File(appData, "Images/inner/file").exists());
    }
}
