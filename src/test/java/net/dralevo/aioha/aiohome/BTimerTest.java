/*
 * Checks that BTimer.stop ends the ticks even after the tick handler is swapped; moving the clock
 * a full second would let any tick still scheduled fire.
 */
package net.dralevo.aioha.aiohome;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BTimerTest {

    @Test
    public void stopAfterANewTickHandlerEndsTheTicks() {
        int[] ticks = new int[1];
        BTimer timer = new BTimer(100);
        timer.start(100, () -> ticks[0]++);
        timer.setOnTickHandler(() -> ticks[0]++);
        timer.stop();
        AppHost.later(1000);
        assertEquals(0, ticks[0]);
    }
}
