/*
 * Base for the Robolectric cases: each one clears the app's singletons before it runs and ends the
 * scan loop after it. The helpers put thermostats in range, seed the saved device list, pair
 * through the add-device page and step the main looper by wall time. A thermostat must be built
 * with thermostat() before start() or pair(), since pairing needs one in range. pairDen() does all
 * of this for the common case.
 */
package monitor.ble.com.climate;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import monitor.ble.com.climate.services.BLEManager;
import standin.Phone;
import standin.Thermostat;

/** Each test starts from fresh singletons and drives MainActivity through the phone's stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected static final String DEN = "00:11:22:01:17:04";
    protected static final String LOFT = "00:11:22:01:17:05";
    protected static final String ZETA = "00:11:22:01:17:06";
    /** OFF, COOL LOW, COOL HIGH, HEAT, HEAT ELEC and HEAT GAS. */
    protected static final String MODES = "1001100111";

    protected final Phone phone = new Phone();

    @Before
    public void freshSingletons() throws Exception {
        Phone.freshSingletons();
    }

    @After
    public void stopTimers() {
        // Only a started app has a scan loop to end; a case that never called start() leaves
        // phone.app null.
        if (phone.app != null)
            BLEManager.sharedInstance().finishScan();
    }

    /** A thermostat in range of the phone, with the passkey given or none. */
    protected Thermostat thermostat(String mac, String zone, int temperature, int setPoint, boolean celsius, String... passkey) {
        // Every thermostat built here starts in COOL LOW with unit id bytes 1, 23, 4. No passkey
        // gives null, so the thermostat connects without a PIN.
        Thermostat thermostat = new Thermostat(mac, zone, temperature, setPoint, "COOL LOW", MODES, celsius,
                new byte[]{1, 23, 4}, passkey.length > 0 ? passkey[0] : null);
        phone.thermostats.add(thermostat);
        return thermostat;
    }

    /** Starts the app and pairs Den, in range. */
    protected Thermostat pairDen() throws Exception {
        Thermostat den = thermostat(DEN, "Den", 70, 72, false);
        phone.start();
        pair("12");
        return den;
    }

    /** The device list as MainActivity keeps it in its preferences. */
    protected SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("activities.MainActivity", Context.MODE_PRIVATE);
    }

    /** Saves MAC and zone name pairs, as a former run of the app would have. */
    protected void save(String... macsAndNames) {
        SharedPreferences.Editor editor = saved().edit();
        // Arguments come as MAC and name pairs, stored as device0/name0, device1/name1 and so on.
        // The integer halving drops an odd last argument: five arguments store two pairs.
        for (int i = 0; i < macsAndNames.length / 2; i++)
            editor.putString("device" + i, macsAndNames[2 * i]).putString("name" + i, macsAndNames[2 * i + 1]);
        // commit() writes synchronously, so an app started right after reads these entries.
        editor.commit();
    }

    /** Pairs the thermostat in range from the add-device page, through the no-device page when nothing is paired. */
    protected void pair(String passkey) throws Exception {
        // When the add button is not on screen, the last pager page is used as the add-device
        // page.
        if (phone.find("add_button").isShown())
            phone.tap("add_button");
        else
            show(phone.pager().getAdapter().getCount() - 1);
        phone.type("passkey_edit", passkey);
        phone.tap("pair_dev");
        // Waits up to 11 s for the search dialog to close, then gives the app 1.5 s more before
        // the caller goes on.
        until(() -> phone.topDialog() == null, 11);
        phone.pass(1.5);
    }

    protected void show(int page) throws Exception {
        phone.pager().setCurrentItem(page, false);
        phone.pass(0.3);
    }

    /** The text of a view on screen, null when there is none. */
    protected String text(String id) {
        TextView view = (TextView) phone.find(id);
        return view == null ? null : view.getText().toString();
    }

    /** Runs the app in step with the wall clock until done holds or the time is up. */
    protected void until(BooleanSupplier done, double seconds) throws Exception {
        // done is checked before each quarter-second step, so this returns at once when done
        // already holds. It never fails on a timeout and leaves that to the caller's assert.
        for (double t = 0; t < seconds && !done.getAsBoolean(); t += 0.25)
            phone.pass(0.25);
    }
}
