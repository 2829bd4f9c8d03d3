/*
 * Holds the room-screen tests both app types share: LocalRoomTest and CloudRoomTest pick the app
 * type through apptype. Before each test it logs in and starts the room screen, then waits for the
 * first status; afterwards the host ends every activity. Checks read the status titles on the
 * second toolbar, the grid tiles and the state of HomeStandIn.
 */
package net.dralevo.aioha.aiohome;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import home.HomeStandIn;

import it.beppi.knoblibrary.Knob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * What the room screens of both app types do alike, each against its side of the stand-in; run by
 * LocalRoomTest and CloudRoomTest, which hold what differs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RoomScreenTest {

    /**
     * The host and HomeStandIn are shared with the subclasses; room is set by logIn before each
     * test.
     */
    final AppHost host = new AppHost();
    final HomeStandIn home = AppHost.home();
    Activity room;

    /**
     * Returns "Local" or "Cloud", which decides which room screen logIn opens.
     */
    abstract String apptype();

    @Before
    public void logIn() {
        room = host.start(host.logIn(apptype()));
        // The temperature title starts with "24" only once the first status has arrived.
        AppHost.waitFor(() -> AppHost.status(room, R.id.temperature).startsWith("24"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void roomScreenShowsTheImagesAndTheStatus() {
        GridView grid = room.findViewById(R.id.grid);
        // The demo room table gives two tiles, Hall and Bedroom.
        assertEquals(2, grid.getCount());
        assertEquals(R.drawable.hall, AppHost.tileIcon(room, 0));
        assertEquals(R.drawable.bedroom, AppHost.tileIcon(room, 1));
        // Passing tile 0's view in for position 1 checks that a reused view is filled with the new
        // room's name.
        View recycled = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
        assertEquals("Bedroom", ((TextView) recycled.findViewById(R.id.grid_text)).getText().toString());
        // Status titles as the first status fills them, before any energy has been measured.
        assertEquals("24 \u00B0C \uD83C\uDF21\uFE0F", AppHost.status(room, R.id.temperature));
        assertEquals("2 \u2622", AppHost.status(room, R.id.fanspeed));
        assertEquals("\u2600\uFE0F", AppHost.status(room, R.id.night_mode));
        assertEquals("0.0 Wh \u26A1", AppHost.status(room, R.id.energy_consumption));
    }

    @Test
    public void energyIsThePulseRateTimesTheConversionFactor() {
        String sql = "select prev_wh, prev_datetime from energy_consumption";
        // prev_wh counts pulses and prev_datetime is the time of the reading in milliseconds.
        long[] first = AccountTest.longs(sql);
        AppHost.waitFor(() -> AccountTest.longs(sql)[1] != first[1]);
        long[] next = AccountTest.longs(sql);
        // Between two readings the count grows by exactly one pulse.
        assertEquals(first[0] + 1, next[0]);
        double factor = Double.parseDouble(AccountTest.column("select energy_conversion_factor from rooms"));
        // Pulses times factor, scaled to an hour: one pulse, factor 0.5 and 2000 ms give 1 × 0.5 ×
        // 3,600,000 / 2000 = 900 Wh.
        double wattHours = (next[0] - first[0]) * factor * 3_600_000.0 / (next[1] - first[1]);
        AppHost.waitFor(() -> AppHost.status(room, R.id.energy_consumption).endsWith(" Wh \u26A1")
                && !AppHost.status(room, R.id.energy_consumption).startsWith("0.0 "));
        String shown = AppHost.status(room, R.id.energy_consumption);
        // The 0.011 margin allows for the rounding of the number on the toolbar.
        assertEquals(wattHours, Double.parseDouble(shown.substring(0, shown.indexOf(' '))), 0.011);
    }

    @Test
    public void turnOffAllTurnsEveryOutputOff() {
        // Only output 20 is on at the start.
        assertEquals(1, home.outputsOn());
        AppHost.menu(room, R.id.turn_off_all);
        AppHost.waitFor(() -> home.outputsOn() == 0 && "All IOs are Turned OFF".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void nightModeIsEnabledAndDisabled() {
        AppHost.menu(room, R.id.enbl_night_mode);
        // The positive button enables night mode (1), and the negative one disables it (0).
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> home.nightMode() == 1);
        AppHost.menu(room, R.id.enbl_night_mode);
        AppHost.press(DialogInterface.BUTTON_NEGATIVE);
        AppHost.waitFor(() -> home.nightMode() == 0);
    }

    @Test
    public void temperatureAndFanAreShownAndSaved() {
        AppHost.menu(room, R.id.set_temp_fan);
        Activity temperature = host.follow();
        Knob degrees = temperature.findViewById(R.id.knob1);
        Knob fan = temperature.findViewById(R.id.knob2);
        // The degrees knob holds the temperature minus 18, so 24 °C is state 6; the fan knob holds
        // the speed as it is.
        AppHost.waitFor(() -> degrees.getState() == 24 - 18 && fan.getState() == 2);
        // 26 °C becomes state 8.
        degrees.setState(26 - 18);
        fan.setState(4);
        temperature.findViewById(R.id.save).performClick();
        AppHost.waitFor(() -> home.temperature() == 26 && home.fan() == 4);
    }

    /** Logs out through the menu; returns the screen the app then asks for. */
    String logOut() {
        // The logout menu item asks for confirmation before logging out.
        AppHost.menu(room, R.id.logout);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        String next = AppHost.waitForNext().getComponent().getClassName();
        // Logging out clears the stored login flag, so the next start asks for the password.
        assertEquals("0", AccountTest.column("select logged_in from users"));
        return next;
    }
}
