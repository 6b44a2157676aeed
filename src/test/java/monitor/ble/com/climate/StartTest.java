/*
 * Checks the first screen with nothing paired: only the no-device layout is visible, the add
 * button shows the page with the passkey field, and the terms text starts an ACTION_VIEW intent
 * for the terms page.
 */
package monitor.ble.com.climate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class StartTest extends AppCase {

    @Test
    public void startsOnNoDevicePageAndAddShowsTheAddPageWithItsTerms() throws Exception {
        phone.start();
        phone.pass(1);
        assertEquals(View.VISIBLE, phone.find("noDevLayout").getVisibility());
        assertEquals(View.GONE, phone.find("connDevLayout").getVisibility());
        assertEquals(View.GONE, phone.find("mainLayout").getVisibility());

        phone.tap("add_button");
        assertTrue(phone.find("mainLayout").isShown());
        assertTrue(phone.currentPage().findViewById(R.id.passkey_edit).isShown());

        phone.tap("terms_text");
        // getNextStartedActivity() returns the intent the activity started, without launching
        // anything.
        Intent browser = shadowOf(phone.app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.vendor.example/rv-climate-terms-of-use", browser.getDataString());
    }
}
