/*
 * Stand-in for the phone, for the start: it boots MainActivity under Robolectric with stand-in
 * thermostats in range and plays the phone's part. It takes taps and typed text from its command line,
 * runs the app's main looper in step with the wall clock between them, and prints the visible texts of
 * the window on top and any new toast after each step. Run only when asked (see README.md):
 *   mvn -q test -Dtest=Phone -Dthermostats='MAC,zone,temperature,set point,mode,modes,F|C[,passkey];...' -Dsteps='tap ID;...'
 * Steps: tap ID, type ID TEXT, pick ID TEXT, swipe left|right, wait SECONDS, away MAC, back MAC, leave,
 * return, restart.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import monitor.ble.com.climate.R;
import monitor.ble.com.climate.activities.MainActivity;
import monitor.ble.com.climate.globals.UserSettings;
import monitor.ble.com.climate.services.BLEManager;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static final long STEP_MS = 50;

    public ActivityController<MainActivity> app;
    /** The thermostats in range of this phone. */
    public final List<Thermostat> thermostats = new ArrayList<>();
    private int toastsSeen = 0;

    @Test
    public void run() throws Exception {
        for (String spec : System.getProperty("thermostats", "").split(";")) {
            if (spec.trim().isEmpty())
                continue;
            String[] f = spec.trim().split(",");
            String[] mac = f[0].split(":");
            byte[] unitId = new byte[3];
            for (int i = 0; i < 3; i++)
                unitId[i] = (byte) Integer.parseInt(mac[3 + i], 16);
            thermostats.add(new Thermostat(f[0], f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4], f[5],
                    f[6].equalsIgnoreCase("C"), unitId, f.length > 7 ? f[7] : null));
        }
        start();
        pass(1);
        print("start");
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty())
                continue;
            step(step.trim());
            print(step.trim());
        }
    }

    public MainActivity start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    /**
     * The user closes the app from the recent apps, which ends its process, and starts it again: the phone
     * drops the app's connections and the app's singletons go with the process.
     */
    public MainActivity restart() throws Exception {
        app.get().finish();
        app.pause().stop().destroy();
        for (Thermostat thermostat : thermostats)
            thermostat.appClosed();
        freshSingletons();
        return start();
    }

    /** A new process starts without BLEManager's and UserSettings' instances. */
    public static void freshSingletons() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[]{BLEManager.class, UserSettings.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    public void step(String step) throws Exception {
        String[] words = step.split(" ", 3);
        switch (words[0]) {
            case "tap": tap(words[1]); break;
            case "type": type(words[1], words.length > 2 ? words[2] : ""); break;
            case "pick": pick(words[1], words[2]); break;
            case "swipe": swipe(words[1].equals("left")); break;
            case "wait": pass(Double.parseDouble(words[1])); break;
            case "away": thermostat(words[1]).away(); pass(0.5); break;
            case "back": thermostat(words[1]).back(); pass(0.5); break;
            case "leave": app.pause().stop(); break;
            case "return": app.restart().resume(); pass(0.5); break;
            case "restart": restart(); pass(1); break;
            default: throw new IllegalArgumentException("Unknown step: " + step);
        }
    }

    public void tap(String id) throws Exception {
        // performClick calls the click listener directly, with no touch events, so unlike a finger
        // it also clicks a view that is hidden, covered or disabled.
        find(id).performClick();
        pass(0.5);
    }

    /** Types as a keyboard does, key by key, into a field that starts empty. */
    public void type(String id, String text) throws Exception {
        EditText field = (EditText) find(id);
        field.requestFocus();
        field.setText("");
        KeyEvent[] keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        for (KeyEvent key : keys)
            field.dispatchKeyEvent(key);
        pass(0.2);
    }

    /** Turns a NumberPicker to the entry shown as text. */
    public void pick(String id, String text) throws Exception {
        NumberPicker picker = (NumberPicker) find(id);
        String[] shown = picker.getDisplayedValues();
        int index = shown == null ? Integer.parseInt(text) - picker.getMinValue() : Arrays.asList(shown).indexOf(text);
        // NumberPicker.setValue does not call an OnValueChangeListener, unlike a user turning the
        // picker, so the app sees the new value only when it reads it.
        picker.setValue(picker.getMinValue() + index);
        pass(0.2);
    }

    /** A finger drags across the pager: to the left shows the next page, to the right the previous one. */
    public void swipe(boolean left) throws Exception {
        ViewPager pager = pager();
        float from = pager.getWidth() * (left ? 0.9f : 0.1f);
        float to = pager.getWidth() * (left ? 0.1f : 0.9f);
        // Low on the page, clear of the passkey field, which keeps a drag that starts on it.
        float y = pager.getHeight() * 0.9f;
        // Event times are built from down in fixed 15 ms steps rather than a real finger's timing,
        // so each swipe has the same speed.
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 15 * i, MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 10, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 160, MotionEvent.ACTION_UP, to, y, 0));
        // The frames that the screen draws while the pager settles on its page.
        for (int frame = 0; frame < 12; frame++) {
            pass(0.05);
            pager.computeScroll();
        }
    }

    /** Runs the main looper in step with the wall clock for the given time. */
    public void pass(double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        long last = System.nanoTime();
        while (System.nanoTime() < end) {
            Thread.sleep(STEP_MS);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }

    /** A view by its resource id name: in the dialog on top, else on the pager's current page, else in the activity. */
    public View find(String idName) {
        MainActivity activity = app.get();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0)
            id = activity.getResources().getIdentifier(idName, "id", "android");
        Dialog dialog = topDialog();
        if (dialog != null)
            return dialog.findViewById(id);
        View page = currentPage();
        View view = page == null ? null : page.findViewById(id);
        return view != null ? view : activity.findViewById(id);
    }

    public Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing())
                return shown.get(i);
        return null;
    }

    public ViewPager pager() {
        return app.get().findViewById(R.id.view_pager);
    }

    public View currentPage() {
        ViewPager pager = pager();
        if (!pager.isShown())
            return null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (position(child) == pager.getCurrentItem())
                return child;
        }
        return null;
    }

    /** The visible texts of the window on top, the pager showing only its current page. */
    public String screen() {
        Dialog dialog = topDialog();
        List<String> texts = new ArrayList<>();
        collect(dialog != null ? dialog.getWindow().getDecorView() : app.get().getWindow().getDecorView(), texts);
        return String.join(" | ", texts);
    }

    private void collect(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0)
                texts.add(text.getText().toString());
            else if (text instanceof EditText && text.getHint() != null)
                texts.add("[" + text.getHint() + "]");
        } else if (view instanceof NumberPicker) {
            NumberPicker picker = (NumberPicker) view;
            String[] shown = picker.getDisplayedValues();
            texts.add(shown == null ? "" + picker.getValue() : shown[picker.getValue() - picker.getMinValue()]);
        } else if (view instanceof ViewPager) {
            View page = currentPage();
            if (page != null)
                collect(page, texts);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private void print(String step) {
        System.out.println("> " + step);
        System.out.println("  " + screen());
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent opened; (opened = shadowOf(app.get()).getNextStartedActivity()) != null; )
            System.out.println("  opens: " + opened.getAction() + " " + opened.getDataString());
    }

    private Thermostat thermostat(String mac) {
        for (Thermostat thermostat : thermostats)
            if (thermostat.mac.equalsIgnoreCase(mac))
                return thermostat;
        throw new IllegalArgumentException("No thermostat " + mac);
    }

    private static int position(View page) {
        try {
            Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
            position.setAccessible(true);
            return position.getInt(page.getLayoutParams());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
