/*
 * Checks how the token is fetched from the operator's service. OgOtt binds by action and package,
 * reads a token and passes it to the game as setOTT, or passes an empty one when the bind fails.
 */
package cz.belsalor.belsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

import operator.ott.OperatorOttService;
import org.cocos2dx.cpp.AppStart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OgOttServiceTest {
    /**
     * This is the action OgOtt's intent carries; both the bound case and the unbindable case are
     * keyed on it.
     */
    private static final String ACTION = "sk.orange.android.orangego.service";
    private Application app;

    @Before
    public void setUp() {
        AppStart.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppStart.stop();
    }

    /** Hands the operator app's stand-in, holding the token, to the host for OgOtt's intent. */
    private void operatorHolds(String token) {
        // Robolectric answers a bind for this exact intent with the given binder, so the package
        // must match the one OgOtt sets.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage("sk.orange.android.orangego"),
                new ComponentName("sk.orange.android.orangego", "OttService"),
                new OperatorOttService(token).getBinder());
    }

    /** Calls OgOtt as the game does, off the UI thread, while the UI thread runs. */
    private List<String> ottFromService() throws InterruptedException {
        // Runs on its own thread because the call waits for the connection, and that answer is
        // delivered through the main looper.
        Thread game = new Thread(OgOtt::getOTTfromService);
        game.start();
        // Idles the main looper and waits 10 ms, up to 500 rounds (about five seconds), before the
        // assertion below fails the test.
        for (int i = 0; i < 500 && game.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            game.join(10);
        }
        assertFalse(game.isAlive());
        return AppStart.nativeCalls();
    }

    @Test
    public void tokenFromTheOperatorAppReachesTheGame() throws InterruptedException {
        operatorHolds("token-4");

        assertEquals(Collections.singletonList("setOTT(token-4)"), ottFromService());
    }

    @Test
    public void anAnswerWithoutATokenSetsNone() throws InterruptedException {
        // With a null token the service still answers, but no setOTT call is made.
        operatorHolds(null);

        assertEquals(Collections.emptyList(), ottFromService());
    }

    @Test
    public void aFailedBindSetsAnEmptyToken() throws InterruptedException {
        // When the bind is refused, setOTT is called with an empty string.
        shadowOf(app).declareActionUnbindable(ACTION);

        assertEquals(Collections.singletonList("setOTT()"), ottFromService());
    }
}
