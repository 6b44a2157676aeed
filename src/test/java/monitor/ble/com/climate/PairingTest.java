/*
 * Robolectric cases for pairing from the add-device page: a matching passkey, a wrong one, a
 * search that finds nothing or is cancelled, and the three-device limit.
 */
package monitor.ble.com.climate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import monitor.ble.com.climate.globals.UserSettings;
import standin.Thermostat;

public class PairingTest extends AppCase {

    @Test
    public void pairsTheThermostatInRangeWithTheTypedPasskey() throws Exception {
        phone.start();
        phone.tap("add_button");
        phone.type("passkey_edit", "47");
        phone.tap("pair_dev");
        // No thermostat is in range yet, so the dialog stays up. Den is created only after the
        // search has begun, so a later scan must find it.
        assertNotNull(phone.topDialog());

        Thermostat den = thermostat(DEN, "Den", 70, 72, false, "47");
        until(() -> phone.topDialog() == null, 10);
        assertNull(phone.topDialog());
        assertEquals(DEN, saved().getString("device0", ""));

        until(() -> "70".equals(text("backTemp")), 5);
        // The typed "47" must reach the PIN request as the digit values 4 and 7, which is what
        // Thermostat compares with its passkey.
        assertArrayEquals(new byte[]{4, 7}, shadowOf(den.device).getPin());
        assertEquals("70", text("backTemp"));
        assertEquals("Den", text("titleBack"));
        assertEquals("COOL LOW", text("backMode"));
        // The zone name is expected in the preferences only once the activity finishes, so
        // finish() comes before this read.
        phone.app.get().finish();
        assertEquals("Den", saved().getString("name0", ""));
    }

    @Test
    public void aWrongPasskeyLeavesTheThermostatUnread() throws Exception {
        Thermostat den = thermostat(DEN, "Den", 70, 72, false, "47");
        phone.start();
        pair("12");
        assertEquals(DEN, saved().getString("device0", ""));

        until(() -> "70".equals(text("backTemp")), 12);
        // The app sends 12 as bytes 1 and 2 while the thermostat wants 4 and 7, so bonding fails
        // and no temperature arrives within 12 s.
        assertArrayEquals(new byte[]{1, 2}, shadowOf(den.device).getPin());
        assertNotEquals("70", text("backTemp"));
    }

    @Test
    public void noThermostatInRangeTimesOutAndCancelEndsTheSearchAndItsTimeout() throws Exception {
        phone.start();
        phone.tap("add_button");
        phone.tap("pair_dev");
        // The search is expected to time out between 9 and 10.5 s after the tap, ending with a
        // toast.
        phone.pass(9);
        assertNotNull(phone.topDialog());
        phone.pass(1.5);
        assertNull(phone.topDialog());
        assertEquals("Thermostat not found. Please try again.", ShadowToast.getTextOfLatestToast());

        phone.tap("pair_dev");
        // The second search starts about 5 s after the first. If the first search's timeout
        // survived the cancel, it would close the second dialog before the 8 s check. A thermostat
        // that appears after the second cancel must not be paired within 7 s.
        phone.tap("cancel");
        assertNull(phone.topDialog());
        phone.pass(4);
        phone.tap("pair_dev");
        phone.pass(8);
        assertNotNull(phone.topDialog());
        phone.tap("cancel");
        thermostat(DEN, "Den", 70, 72, false);
        phone.pass(7);
        assertTrue(UserSettings.getInstance().connectedDevices.isEmpty());
    }

    @Test
    public void aFourthThermostatIsRefused() throws Exception {
        // Three saved zones give five pages: the main page, one page per zone and the add-device
        // page. Index 4 is therefore the add-device page.
        save(DEN, "Den", LOFT, "Loft", ZETA, "Zeta");
        phone.start();
        phone.pass(1);
        show(4);
        phone.tap("pair_dev");
        assertNull(phone.topDialog());
        assertEquals("You cannot pair more than 3 devices.", ShadowToast.getTextOfLatestToast());
    }
}
