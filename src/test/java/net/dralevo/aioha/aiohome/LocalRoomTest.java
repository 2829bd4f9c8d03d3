/*
 * Runs the room-screen tests against the socket side of HomeStandIn, adding the cases only Local
 * has: keypad types, an output no keypad lists, the socket closing on logout, back or task
 * removal, polling after a pause, and a reply that never comes.
 */
package net.dralevo.aioha.aiohome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The room screen of app type Local against the controller stand-in; what it shares with Cloud is
 * in RoomScreenTest.
 */
public class LocalRoomTest extends RoomScreenTest {

    @Override
    String apptype() {
        return "Local";
    }

    /** The Hall's outputs in grid order: 3 (keypad_type 1), 20 (type 1, on), 133 and 218 (type 2). */
    private Action_Activity openHall() {
        // Waiting for output 20's tile to show fan on means the first status read has filled the
        // grid.
        AppHost.tap(room, 0);
        Action_Activity action = host.follow();
        AppHost.waitFor(() -> AppHost.tileIcon(action, 1) == R.drawable.fanon);
        assertEquals(R.drawable.lightoff, AppHost.tileIcon(action, 0));
        assertEquals(R.drawable.lightoff, AppHost.tileIcon(action, 2));
        assertEquals(R.drawable.socketoff, AppHost.tileIcon(action, 3));
        return action;
    }

    @Test
    public void tappingAnOutputSwitchesItThroughEitherKeypadType() {
        Action_Activity action = openHall();
        // Tile 0 is output 3 on a type 1 keypad, and tile 2 is output 133 on a type 2 keypad; both
        // must switch.
        AppHost.tap(action, 0);
        AppHost.waitFor(() -> home.output(3) && AppHost.tileIcon(action, 0) == R.drawable.lighton);
        AppHost.tap(action, 2);
        AppHost.waitFor(() -> home.output(133) && AppHost.tileIcon(action, 2) == R.drawable.lighton);
    }

    @Test
    public void anOutputNoKeypadListsStaysAsItWas() {
        // Changes the keypad row so that output 20 is no longer listed, and 40 stands in its
        // place.
        Splash_Activity.dp_adapter.db.execSQL("update keypad_setting set output_no_2 = 40 where output_no_2 = ?",
                new Object[] {20});
        Action_Activity action = openHall();
        AppHost.tap(action, 1);
        // the tap's thread raises the flag, and lowers it through the main thread when done
        long end = System.nanoTime() + 5_000_000_000L;
        // The wait for the flag to rise is needed, or the waitFor below could pass before the
        // tap's thread has started; it gives up after five seconds.
        while (!Action_Activity.read_stop_flag && System.nanoTime() < end) {
            Thread.yield();
        }
        AppHost.waitFor(() -> !Action_Activity.read_stop_flag);
        // Output 20 stays on, at the controller and on its tile.
        assertTrue(home.output(20));
        assertEquals(R.drawable.fanon, AppHost.tileIcon(action, 1));
    }

    @Test
    public void logOutClosesTheSocketAndAsksForThePasswordNextTime() {
        // The login left one socket open to the controller.
        assertEquals(1, home.connections());
        assertEquals(Login_Activity.class.getName(), logOut());
        AppHost.waitFor(() -> home.connections() == 0);
        // Since logged_in is back to "0", a fresh start goes to login and not to the room.
        host.start(Splash_Activity.class);
        assertEquals(Login_Activity.class.getName(), AppHost.waitForNext().getComponent().getClassName());
    }

    @Test
    public void backTwiceThenLogoutClosesTheSocketAndOpensLogin() {
        // The first back press does not leave; the second brings up the logout dialog.
        room.onBackPressed();
        room.onBackPressed();
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Login_Activity.class.getName(), AppHost.waitForNext().getComponent().getClassName());
        AppHost.waitFor(() -> home.connections() == 0);
    }

    @Test
    public void theHallPollsAgainWhenItComesBack() {
        Action_Activity action = openHall();
        // After a pause and resume, the Hall must poll again and pick up a change made at the
        // controller.
        AppHost.pause();
        AppHost.resume();
        home.setOutput(3, true);
        AppHost.waitFor(() -> AppHost.tileIcon(action, 0) == R.drawable.lighton);
    }

    @Test
    public void aTapTheControllerDoesNotAnswerSaysSo() throws IOException {
        Action_Activity action = openHall();
        // With the socket's input shut down, the tap's reply can never be read.
        Room_Activity.socket_id.shutdownInput();
        AppHost.tap(action, 0);
        AppHost.waitFor(() -> ShadowToast.showedToast("Could not process your request. Please try again!!!"));
    }

    @Test
    public void taskRemovalClosesTheSocket() {
        // The service the app started after login is built from its own start intent.
        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        ExitService service = Robolectric.buildService(ExitService.class, started).create().startCommand(0, 1).get();
        // Removing the task must close the controller socket.
        service.onTaskRemoved(started);
        AppHost.waitFor(() -> home.connections() == 0);
    }
}
