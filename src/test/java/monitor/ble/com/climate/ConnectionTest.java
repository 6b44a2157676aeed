/*
 * Robolectric cases for zone connections. They cover a saved thermostat coming back after a
 * process restart, a thermostat leaving and returning while scanning pauses with the activity, one
 * zone dropping without closing another zone's gatt, and the app's uncaught-exception handler.
 */
package monitor.ble.com.climate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import monitor.ble.com.climate.globals.UserSettings;
import monitor.ble.com.climate.models.BLEObject;
import standin.Thermostat;

public class ConnectionTest extends AppCase {

    @Test
    public void savedThermostatComesBackDisconnectedUntilFound() throws Exception {
        pairDen();
        phone.restart();
        assertEquals("Den Disconnected", text("backTemp"));

        // After the restart the test allows up to 15 s for the temperature to replace the
        // disconnected label.
        until(() -> "70".equals(text("backTemp")), 15);
        assertEquals("70", text("backTemp"));
        assertEquals("Den", text("titleBack"));
    }

    @Test
    public void lostThermostatIsGreyedUntilFoundAgainAndPauseStopsScanning() throws Exception {
        Thermostat den = pairDen();
        den.away();
        until(() -> "Den Disconnected".equals(text("backTemp")), 50);
        assertEquals("Den Disconnected", text("backTemp"));
        // The greyed label is expected in black at alpha 0x55, 85 of 255, about a third opaque.
        assertEquals(0x55000000, ((TextView) phone.find("backTemp")).getCurrentTextColor());

        den.back();
        until(() -> "70".equals(text("backTemp")), 15);
        assertEquals("70", text("backTemp"));

        // Pausing must stop the scan loop, so no LeScanCallback is left after 7 s. Resuming must
        // register one at once.
        phone.app.pause();
        phone.pass(7);
        assertFalse(scanning());
        phone.app.resume();
        assertTrue(scanning());

        // Paused and resumed as a scan ends: one scan loop goes on, the next scan 6.5 s after this one.
        until(() -> !scanning(), 2);
        phone.app.pause();
        phone.app.resume();
        // 5.75 s after the resume falls before the single loop's next scan, so a callback
        // registered now could only come from a second loop.
        phone.pass(5.75);
        assertFalse(scanning());
    }

    @Test
    public void aThermostatThatDropsLeavesTheOtherZonesConnectionOpen() throws Exception {
        save(DEN, "Den", LOFT, "Loft");
        Thermostat den = thermostat(DEN, "Den", 70, 72, false);
        thermostat(LOFT, "Loft", 21, 22, true);
        phone.start();
        // Index 1 is Loft, the second saved entry. The test reads its temperature field directly
        // rather than the screen.
        BLEObject loft = UserSettings.getInstance().connectedDevices.get(1);
        until(() -> loft.temperature == 21, 15);

        den.away();
        // isClosed() on the shadow tells whether the app called close() on Loft's gatt when Den
        // dropped.
        assertFalse(shadowOf(loft.btGatt).isClosed());
    }

    @Test
    public void uncaughtExceptionClearsTheDeviceListSaysSoAndHandsItOn() throws Exception {
        // The platform handler is kept so it can be put back at the end. The lambda records what
        // the app passes on.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        save(DEN, "Den");
        phone.start();
        phone.pass(0.5);
        // A plain thread, not the main looper, so the exception reaches the default uncaught
        // handler that the app set during start().
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("lost");
        });
        thread.start();
        thread.join();
        phone.pass(0.5);
        assertTrue(UserSettings.getInstance().connectedDevices.isEmpty());
        assertEquals("An exception occurred! App is restarting..", ShadowToast.getTextOfLatestToast());
        assertNotNull(handedOn[0]);
        assertEquals("lost", handedOn[0].getMessage());
        Thread.setDefaultUncaughtExceptionHandler(platform);
    }

    /**
     * Scanning is judged by whether any LeScanCallback is registered with the shadow adapter.
     */
    private boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }
}
