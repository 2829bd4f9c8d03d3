/*
 * Robolectric tests that check where Splash_Activity sends the app at start-up. The cases are a
 * fresh install, no network, a server that does not answer, a logged-in user, and a user the
 * server no longer knows. Each test prepares state through AppHost, starts the splash, and then
 * checks the next activity's Intent or the latest toast.
 */
package net.dralevo.aioha.aiohome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own AppHost,
     * and tearDown closes it even when the test fails.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void freshInstallOpensConfig() {
        AppHost.phone();
        Splash_Activity splash = host.start(Splash_Activity.class);
        Intent next = AppHost.nextIntent();
        assertEquals(Config_Activity.class.getName(), next.getComponent().getClassName());
        Config_Activity config = host.start(next);
        assertNotNull(config.findViewById(R.id.username));
        // The config screen's spinner must hold exactly three entries.
        assertEquals(3, ((Spinner) config.findViewById(R.id.spinner)).getCount());
    }

    @Test
    public void noNetworkToastsAndFinishes() {
        AppHost.network(false);
        Splash_Activity splash = host.start(Splash_Activity.class);
        // The toast is compared word for word, so any change to the activity's message breaks this
        // assertion.
        assertEquals("Please check internet connection and try again...", ShadowToast.getTextOfLatestToast());
        AppHost.later(2000);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aServerThatDoesNotAnswerEndsTheStart() {
        host.setUpAccount("Local");
        // The splash is started and awaited while this thread holds the monitor of AppHost.home().
        // Synchronized methods of that object block until the lock is released, and the toast is
        // read only after that.
        synchronized (AppHost.home()) {
            Splash_Activity splash = host.start(Splash_Activity.class);
            AppHost.waitFor(splash::isFinishing);
        }
        assertEquals("Could not reach the server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedInOpensTheRoomScreen() {
        host.logIn("Local");
        Splash_Activity splash = host.start(Splash_Activity.class);
        assertEquals(Room_Activity.class.getName(), AppHost.waitForNext().getComponent().getClassName());
    }

    @Test
    public void userTheServerLostIsWipedAndSetUpAgain() {
        host.logIn("Local");
        AppHost.home().forgetUser();
        Splash_Activity splash = host.start(Splash_Activity.class);
        assertEquals(Config_Activity.class.getName(), AppHost.waitForNext().getComponent().getClassName());
        // Being sent to Config_Activity is not enough to pass: the local users and rooms tables
        // must also be empty.
        assertEquals(0, AccountTest.rows("users"));
        assertEquals(0, AccountTest.rows("rooms"));
    }
}
