package monitor.ble.com.climate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import monitor.ble.com.climate.globals.UserSettings;
import standin.Thermostat;

public class ConnectionTest extends AppCase {

    @Test
    public void savedThermostatComesBackDisconnectedUntilFound() throws Exception {
        pairDen();
        phone.restart();
        assertEquals("Den Disconnected", text("backTemp"));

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
        assertEquals(0x55000000, ((TextView) phone.find("backTemp")).getCurrentTextColor());

        den.back();
        until(() -> "70".equals(text("backTemp")), 15);
        assertEquals("70", text("backTemp"));

        phone.app.pause();
        phone.pass(7);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        phone.app.resume();
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void uncaughtExceptionClearsTheDeviceListAndSaysSo() throws Exception {
        save(DEN, "Den");
        phone.start();
        phone.pass(0.5);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("lost");
        });
        thread.start();
        thread.join();
        phone.pass(0.5);
        assertTrue(UserSettings.getInstance().connectedDevices.isEmpty());
        assertEquals("An exception occurred! App is restarting..", ShadowToast.getTextOfLatestToast());
    }
}
