package net.dralevo.aioha.aiohome;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.GridView;

import home.HomeStandIn;

import it.beppi.knoblibrary.Knob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 and 12 to 15: the room screen of app type Cloud against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudRoomTest {

    private final AppHost host = new AppHost();
    private final HomeStandIn home = AppHost.home();
    private Room_Activity_cloud room;

    @Before
    public void logIn() {
        room = host.start(host.logIn("Cloud"));
        AppHost.waitFor(() -> AppHost.status(room, R.id.temperature).startsWith("24"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void roomScreenShowsTheImagesAndTheServersStatus() {
        assertEquals(2, ((GridView) room.findViewById(R.id.grid)).getCount());
        assertEquals(R.drawable.hall, AppHost.tileIcon(room, 0));
        assertEquals("24 \u00B0C \uD83C\uDF21\uFE0F", AppHost.status(room, R.id.temperature));
        assertEquals("2 \u2622", AppHost.status(room, R.id.fanspeed));
        assertEquals("\u2600\uFE0F", AppHost.status(room, R.id.night_mode));
        assertEquals("0.0 Wh \u26A1", AppHost.status(room, R.id.energy_consumption));
    }

    @Test
    public void aRoomTheServerLostIsWipedAndSetUpAgain() {
        home.forgetUser();
        assertEquals(Config_Activity.class.getName(), AppHost.waitForNext().getComponent().getClassName());
        assertEquals(0, AccountTest.rows("users"));
        assertEquals(0, AccountTest.rows("hotspot_coords"));
    }

    @Test
    public void turnOffAllAndNightModeChangeTheServersRoom() {
        AppHost.menu(room, R.id.turn_off_all);
        AppHost.waitFor(() -> home.outputsOn() == 0 && "All IOs are Turned OFF".equals(ShadowToast.getTextOfLatestToast()));
        AppHost.menu(room, R.id.enbl_night_mode);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> home.nightMode() == 1);
        AppHost.menu(room, R.id.enbl_night_mode);
        AppHost.press(DialogInterface.BUTTON_NEGATIVE);
        AppHost.waitFor(() -> home.nightMode() == 0);
    }

    @Test
    public void outputsShowAsTheServerHasThemAndATapSwitchesOne() {
        home.setOutput(133, true);
        home.setOutput(218, true);
        AppHost.tap(room, 0);
        Action_Activity_cloud action = host.follow();
        // the Hall's outputs in grid order: 3, 20, 133, 218
        AppHost.waitFor(() -> AppHost.tileIcon(action, 2) == R.drawable.lighton
                && AppHost.tileIcon(action, 3) == R.drawable.socketon);
        assertEquals(R.drawable.lightoff, AppHost.tileIcon(action, 0));
        assertEquals(R.drawable.fanon, AppHost.tileIcon(action, 1));
        AppHost.tap(action, 0);
        AppHost.waitFor(() -> home.output(3) && AppHost.tileIcon(action, 0) == R.drawable.lighton);
    }

    @Test
    public void temperatureAndFanAreShownAndSaved() {
        AppHost.menu(room, R.id.set_temp_fan);
        Temperature_Activity_cloud temperature = host.follow();
        Knob degrees = temperature.findViewById(R.id.knob1);
        Knob fan = temperature.findViewById(R.id.knob2);
        AppHost.waitFor(() -> degrees.getState() == 24 - 18 && fan.getState() == 2);
        degrees.setState(26 - 18);
        fan.setState(4);
        temperature.findViewById(R.id.save).performClick();
        AppHost.waitFor(() -> home.temperature() == 26 && home.fan() == 4);
    }

    @Test
    public void logOutOpensLoginAndForgetsTheLogIn() {
        AppHost.menu(room, R.id.logout);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Login_Activity.class.getName(), AppHost.waitForNext().getComponent().getClassName());
        assertEquals("0", AccountTest.column("select logged_in from users"));
    }
}
