/*
 * Adapts a thermostat's mode names to one-line list rows, and turns null modes into an empty array
 * so the list shows no rows.
 */
package monitor.ble.com.climate.customize;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The config dialog's list of a thermostat's modes, one row a mode name. The modes are null
 * until the thermostat has been read, which gives an empty list.
 */
public class ModeListAdapter extends ArrayAdapter<String> {

    public ModeListAdapter(Context _ctx, String[] modes) {
        super(_ctx, android.R.layout.simple_list_item_1, modes == null ? new String[0] : modes);
    }
}
