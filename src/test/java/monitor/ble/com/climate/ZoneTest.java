/*
 * Robolectric cases for the zone pages and dialogs. They cover the main page ordering zones by
 * name, the page dots, tapping a zone, and the set dialog that writes the set point and mode. They
 * also cover the config dialog that renames or removes a thermostat, and zones that leave range
 * during a write or a removal. Writes are checked on the thermostat's own characteristic values as
 * well as on screen.
 */
package monitor.ble.com.climate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import monitor.ble.com.climate.globals.UserSettings;
import monitor.ble.com.climate.models.BLEObject;
import monitor.ble.com.climate.services.BLEGattAttributes;
import standin.Thermostat;

public class ZoneTest extends AppCase {

    /** Zeta is paired first, Den with no room temperature second. */
    private void pairTwoZones() throws Exception {
        // Zeta pairs first, yet Den is listed first, so the order cannot follow pairing. A
        // temperature of 0xFF means no reading and must show as "--".
        thermostat(ZETA, "Zeta", 71, 74, false);
        phone.start();
        pair("12");
        thermostat(DEN, "Den", 0xFF, 68, false);
        pair("12");
        // With two zones the pager has four pages: the main page, Den, Zeta and the add-device
        // page.
        show(0);
    }

    @Test
    public void mainPageShowsEachZoneSortedByNameAndThePagesFollow() throws Exception {
        pairTwoZones();
        assertEquals("Den", text("titleBack"));
        assertEquals("--", text("backTemp"));
        assertEquals("COOL LOW", text("backMode"));
        assertEquals("Zeta", text("titleCenter"));
        assertEquals("71", text("centerTemp"));
        assertEquals(View.GONE, phone.find("frontButton").getVisibility());

        // Zone pages follow the same name order, so page 2 is Zeta.
        show(2);
        assertEquals("Zeta", text("zoneText"));
        assertEquals("74", text("tempText"));
        // Four of the six dots are visible, one per page, and pagedot3 stands for page index 2, so
        // it carries the selected drawable.
        int dots = 0;
        for (int i = 1; i <= 6; i++)
            dots += phone.find("pagedot" + i).getVisibility() == View.VISIBLE ? 1 : 0;
        assertEquals(4, dots);
        assertEquals(R.drawable.pagedot_selected,
                shadowOf(((ImageView) phone.find("pagedot3")).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingAZoneOpensItsInfoPage() throws Exception {
        pairTwoZones();
        phone.tap("centerButton");
        // The center slot holds Zeta, the second zone by name, so the tap must land on page 2.
        assertEquals(2, phone.pager().getCurrentItem());
        assertEquals("Zeta", text("zoneText"));
    }

    @Test
    public void setDialogWritesSetPointAndModeAndADisconnectedZoneRefusesIt() throws Exception {
        // Den is in Celsius. Loft is in Fahrenheit and out of range from the start, so only Den
        // connects. Loft sorts after Den and is on page 2.
        save(DEN, "Den", LOFT, "Loft");
        Thermostat den = thermostat(DEN, "Den", 22, 21, true);
        thermostat(LOFT, "Loft", 70, 72, false).away();
        phone.start();
        until(() -> "22".equals(text("backTemp")), 12);

        show(2);
        // A disconnected zone gets a toast instead of the set dialog. Its config dialog lists no
        // modes, because Loft was never read and its null modes make an empty list.
        phone.tap("infoPane");
        assertNull(phone.topDialog());
        assertEquals("Device is disconnected!", ShadowToast.getTextOfLatestToast());
        phone.tap("settingButton");
        assertEquals(0, ((ListView) phone.find("funcList")).getAdapter().getCount());
        phone.tap("cancelButton");

        show(1);
        phone.tap("infoPane");
        // In Celsius the picker offers 1 to 37 at indexes 0 to 36, and it starts at index 20,
        // which shows the set point 21.
        String[] degrees = ((NumberPicker) phone.find("tempPicker")).getDisplayedValues();
        assertEquals(37, ((NumberPicker) phone.find("tempPicker")).getMaxValue() + 1);
        assertEquals("1", degrees[0]);
        assertEquals("37", degrees[36]);
        assertEquals("21", degrees[((NumberPicker) phone.find("tempPicker")).getValue()]);
        // pick() matches displayed text, so "24" and "HEAT" must be entries of these pickers.
        phone.pick("tempPicker", "24");
        phone.pick("modePicker", "HEAT");
        phone.tap("setButton");
        until(() -> "24".equals(text("tempText")), 3);
        // The thermostat keeps the raw bytes written: the set point as one byte and the mode as
        // its ASCII name.
        assertEquals(24, den.value(BLEGattAttributes.SET_POINT_CHARACTERISTIC)[0]);
        assertEquals("HEAT", new String(den.value(BLEGattAttributes.MODE_OPERATION_CHARACTERISTIC)));
        assertEquals("24", text("tempText"));
        assertEquals("HEAT", text("modeText"));
    }

    @Test
    public void setDialogOfAThermostatWithNoModesWritesTheSetPointAlone() throws Exception {
        // With no mode flags set there is nothing to choose, and the mode characteristic must
        // still read OFF after the write.
        Thermostat den = new Thermostat(DEN, "Den", 70, 72, "OFF", "0000000000", false, new byte[]{1, 23, 4}, null);
        phone.thermostats.add(den);
        phone.start();
        pair("12");
        until(() -> "70".equals(text("backTemp")), 5);

        show(1);
        phone.tap("infoPane");
        phone.pick("tempPicker", "75");
        phone.tap("setButton");
        until(() -> "75".equals(text("tempText")), 3);
        assertEquals(75, den.value(BLEGattAttributes.SET_POINT_CHARACTERISTIC)[0]);
        assertEquals("OFF", new String(den.value(BLEGattAttributes.MODE_OPERATION_CHARACTERISTIC)));
    }

    /** A write that cannot reach its thermostat must leave the main thread free: a busy loop there hangs this case. */
    @Test
    public void aSetPointForAnUnreadZoneGoneOutOfRangeEndsWithTheZoneDisconnected() throws Exception {
        save(DEN, "Den");
        Thermostat den = thermostat(DEN, "Den", 70, 72, false);
        phone.start();
        BLEObject zone = UserSettings.getInstance().connectedDevices.get(0);
        // Waits for the first connection, then takes Den out of range before any write, so the
        // write targets a gatt that no longer answers.
        until(() -> !zone.isDisconnected, 5);
        den.away();

        show(1);
        phone.tap("infoPane");
        phone.pick("tempPicker", "75");
        phone.tap("setButton");
        // Up to 50 s of wall time is allowed for the label to turn to the disconnected text.
        until(() -> "Den Disconnected".equals(text("backTemp")), 50);
        assertEquals("Den Disconnected", text("backTemp"));
    }

    @Test
    public void configDialogShowsTheThermostatAndWritesItsNewName() throws Exception {
        Thermostat den = pairDen();
        show(1);
        phone.tap("settingButton");
        assertEquals("Den", text("zoneNameEdit"));
        assertEquals("012304", text("thermIDEdit"));
        ListAdapter modes = ((ListView) phone.find("funcList")).getAdapter();
        // Six of the ten MODES flags are set. The list runs opposite to the order in MODES'
        // comment, with HEAT GAS first and OFF last.
        assertEquals(6, modes.getCount());
        assertEquals("HEAT GAS", modes.getItem(0));
        assertEquals("OFF", modes.getItem(5));

        phone.type("zoneNameEdit", "Attic");
        phone.tap("setButton");
        until(() -> "Attic".equals(text("zoneText")), 3);
        // The new name is padded with spaces to seven bytes: five letters of "Attic" plus two
        // spaces.
        assertEquals("Attic  ", new String(den.value(BLEGattAttributes.ZONE_ID_CHARACTERISTIC)));
    }

    @Test
    public void removeConfirmedDropsTheThermostatAndBlanksItsSlot() throws Exception {
        pairDen();
        assertEquals(DEN, saved().getString("device0", ""));
        show(1);
        phone.tap("settingButton");
        phone.tap("remove_button");
        // button1 is the dialog's positive button. find() reaches it through the android package
        // ids.
        phone.tap("button1");
        assertTrue(UserSettings.getInstance().connectedDevices.isEmpty());
        // The removed slot stays as an empty string under device0 instead of being deleted; a null
        // here would mean the key is gone.
        assertEquals("", saved().getString("device0", null));
    }

    @Test
    public void removingAZoneWhileTheNextOneIsOutOfRangeStillMarksThatOneDisconnected() throws Exception {
        save(DEN, "Den", ZETA, "Zeta");
        thermostat(DEN, "Den", 70, 72, false);
        Thermostat zeta = thermostat(ZETA, "Zeta", 71, 74, false);
        phone.start();
        BLEObject zetaZone = UserSettings.getInstance().connectedDevices.get(1);
        // Zeta, the second saved entry, must be read before it leaves range.
        until(() -> zetaZone.temperature == 71, 15);
        zeta.away();
        // Waits up to 15 s until Zeta's zone holds a gatt while the thermostat is out of range, so
        // the removal below happens while that gatt is pending.
        until(() -> zetaZone.btGatt != null, 15);

        // Page 1 is Den, the first by name. Removing it leaves Zeta as the zone whose label must
        // turn to the disconnected text.
        show(1);
        phone.tap("settingButton");
        phone.tap("remove_button");
        phone.tap("button1");
        until(() -> "Zeta Disconnected".equals(text("backTemp")), 40);
        assertEquals("Zeta Disconnected", text("backTemp"));
    }
}
