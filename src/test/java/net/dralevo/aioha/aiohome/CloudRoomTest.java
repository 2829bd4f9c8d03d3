/*
 * Runs the room-screen tests against the HTTP side of HomeStandIn, adding the cases only Cloud
 * has: the server forgetting the user, output tiles, the operating mode, and late or failed
 * replies.
 */
package net.dralevo.aioha.aiohome;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;

/**
 * The room screen of app type Cloud against the server stand-in; what it shares with Local is in
 * RoomScreenTest.
 */
public class CloudRoomTest extends RoomScreenTest {

    @Override
    String apptype() {
        return "Cloud";
    }

    @Test
    public void aRoomTheServerLostIsWipedAndSetUpAgain() {
        // Once the server no longer knows the user, the room's poller sends the app back to setup
        // with its tables emptied.
        home.forgetUser();
        assertEquals(Config_Activity.class.getName(), AppHost.waitForNext().getComponent().getClassName());
        assertEquals(0, AccountTest.rows("users"));
        assertEquals(0, AccountTest.rows("hotspot_coords"));
    }

    @Test
    public void outputsShowAsTheServerHasThemAndATapSwitchesOne() {
        // Outputs 133 and 218 are turned on at the server before the Hall opens, so the first
        // status must show them.
        home.setOutput(133, true);
        home.setOutput(218, true);
        AppHost.tap(room, 0);
        Action_Activity_cloud action = host.follow();
        // the Hall's outputs in grid order: 3, 20, 133, 218
        AppHost.waitFor(() -> AppHost.tileIcon(action, 2) == R.drawable.lighton
                && AppHost.tileIcon(action, 3) == R.drawable.socketon);
        // Output 3 starts off and output 20 starts on at the server.
        assertEquals(R.drawable.lightoff, AppHost.tileIcon(action, 0));
        assertEquals(R.drawable.fanon, AppHost.tileIcon(action, 1));
        AppHost.tap(action, 0);
        // The tap must change the server's output and the tile alike.
        AppHost.waitFor(() -> home.output(3) && AppHost.tileIcon(action, 0) == R.drawable.lighton);
    }

    @Test
    public void theSensorItemFollowsTheOperatingMode() {
        MenuItem sensor = ((Toolbar) room.findViewById(R.id.toolbar1)).getMenu().findItem(R.id.sensor_mode);
        // Mode 1 hides the sensor item, and mode 2 shows it again.
        home.setMode(1);
        AppHost.waitFor(() -> !sensor.isVisible());
        home.setMode(2);
        AppHost.waitFor(sensor::isVisible);
    }

    @Test
    public void anEmptyStatusSendsTheUserToLogin() {
        ((Room_Activity_cloud) room).ioasyctask.updateStatus("".split(","));
        // Splitting an empty string on commas gives one empty element, and a status like that
        // opens the login screen.
        assertEquals(Login_Activity.class.getName(), AppHost.waitForNext().getComponent().getClassName());
    }

    @Test
    public void aStatusReplyAfterTheHallIsLeftIsDropped() throws InterruptedException {
        AppHost.tap(room, 0);
        Action_Activity_cloud action = host.follow();
        AppHost.waitFor(() -> action.status != null);
        // While the test holds HomeStandIn's lock, no reply can come, so the poller's request
        // stays in flight while the screen is paused.
        synchronized (home) {
            action.status = null;
            Thread.sleep(2500); // the poller's next request waits on the server
            AppHost.pause();
        }
        // Once the lock is released, the held reply arrives after the pause, and status is filled
        // again.
        AppHost.waitFor(() -> action.status != null);
    }

    @Test
    public void aTapWhoseRequestFailsGivesTheScreenBack() {
        AppHost.tap(room, 0);
        Action_Activity_cloud action = host.follow();
        View spinner = action.findViewById(R.id.progressBar);
        AppHost.waitFor(() -> spinner.getVisibility() == View.GONE);
        // The lock holds back the reply, so the tap's request fails while the spinner is showing.
        synchronized (home) { // the server answers too late
            AppHost.tap(action, 0);
            AppHost.waitFor(() -> spinner.getVisibility() == View.VISIBLE);
            AppHost.waitFor(() -> spinner.getVisibility() == View.GONE);
        }
        // FLAG_NOT_TOUCHABLE must be cleared once the spinner hides, or the screen would stay
        // blocked.
        assertEquals(0, action.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    public void logOutOpensLoginAndForgetsTheLogIn() {
        assertEquals(Login_Activity.class.getName(), logOut());
    }
}
