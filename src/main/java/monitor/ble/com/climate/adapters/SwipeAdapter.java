/*
 * Builds the pages of a ViewPager from the shared device list in UserSettings. Page 0 shows up to
 * three devices in back, center and front slots, each device then gets an info page, and the last
 * page is a pairing form. User actions are not carried out here: they become Handler messages to
 * the parent set by setParentHandler, or write flags and values set on the shared BLEObject. Views
 * of the main page are kept in fields so loadDevInfo can refresh them later, and it does nothing
 * until instantiateItem has built that page. The page count comes from refreshDeviceNumber, which
 * must run before notifyDataSetChanged so count and layouts agree.
 */
package monitor.ble.com.climate.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import monitor.ble.com.climate.R;
import monitor.ble.com.climate.activities.MainActivity;
import monitor.ble.com.climate.customize.ModeListAdapter;
import monitor.ble.com.climate.globals.UserSettings;
import monitor.ble.com.climate.models.BLEObject;

public class SwipeAdapter extends PagerAdapter {

    /**
     * Used to inflate pages, build dialogs and toasts, and start the browser activity.
     */
    private Context ctx;
    /**
     * Containers on the main page; every branch of loadDevInfo hides the first and shows the
     * second.
     */
    private LinearLayout searchView, devListView;
    /**
     * Set to count + 2 by refreshDeviceNumber or directly by setPageCount; instantiateItem treats
     * nPages - 1 as the pairing page position.
     */
    private int nPages;
    /**
     * Slot views of the main page, placed in loadDevInfo's lists as index 0 back, 1 center, 2
     * front; null until loadMainPage runs, and rebound each time the main page is rebuilt.
     */
    private TextView backTemp, centerTemp, frontTemp;
    private TextView backTitle, centerTitle, frontTitle;
    private TextView backMode, centerMode, frontMode;
    /**
     * Receives every message this adapter sends; the click listeners on the main and pairing pages
     * drop the action when it is null.
     */
    private Handler parentHandler;

    /**
     * Points at the field on the most recently built pairing page. pinCode outlives page rebuilds
     * and is written back into each new field, so typed digits survive notifyDataSetChanged.
     */
    private EditText passkeyEdit;
    private String pinCode = "";

    public boolean canRefresh = true;
    /**
     * Capped device count; it picks the page layouts in instantiateItem, the slot visibility in
     * loadDevInfo and the pairing limit.
     */
    public int nFoundDevices = 0;

    /**
     * Slot buttons, tagged 1, 2 and 3 in loadMainPage.
     */
    private LinearLayout backButton, centerButton, frontButton;


    /**
     * nPages stays 0 until refreshDeviceNumber or setPageCount runs, so the pager shows no pages
     * before that.
     */
    public SwipeAdapter(Context _ctx) {
        ctx = _ctx;
    }

    public void setParentHandler(Handler _parent) {
        parentHandler = _parent;
    }

    /**
     * Counts devices, capped at 3 to match the three slots on the main page and the pairing limit.
     * nPages = count + 2, so 0 devices give 2 pages, and instantiateItem fills both with the
     * add-device layout.
     */
    public void refreshDeviceNumber() {
        UserSettings userSettings = UserSettings.getInstance();
        nFoundDevices = (userSettings.connectedDevices == null) ? 0 : userSettings.connectedDevices.size();
        nFoundDevices = (nFoundDevices > UserSettings.MAX_DEVICE) ? UserSettings.MAX_DEVICE : nFoundDevices;
        nPages = nFoundDevices + 2;
    }

    /**
     * Order matters: the count is fixed first, the list is sorted next, then the slots are filled,
     * so slot i shows the i-th device in sorted order.
     */
    public void refreshDevInfo() {
        refreshDeviceNumber();
        sortData();
        loadDevInfo();
    }

    /**
     * Layouts are still chosen from nFoundDevices, so with two or more devices every middle
     * position becomes an info page for list index position - 1.
     */
    public void setPageCount(int _pageCount) {
        nPages = _pageCount;
    }

    @Override
    public int getCount() {
        return nPages;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // Forces every page to be recreated on notifyDataSetChanged()
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Maps positions to layouts. Example, 1 device (3 pages): 0 main, 1 info for index 0, 2
     * pairing. 2 devices (4 pages): 0 main, 1 and 2 info for indexes 0 and 1, 3 pairing. 3 devices
     * (5 pages): 0 main, 1 to 3 info, 4 pairing. With 0 devices every position is a pairing page.
     * Returns null without adding a view if no inflater service is available.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return null;
        View itemView;
        // The branches for 2 devices and for 3 or more use the same mapping.
        if (nFoundDevices == 0) {
            itemView = inflater.inflate(R.layout.page_add_device, container, false);
            loadConnectPage(itemView);
        }
        else if (nFoundDevices == 1) {
            if (position == 0) {
                itemView = inflater.inflate(R.layout.page_main, container, false);
                loadMainPage(itemView);
            } else if (position == 1) {
                itemView = inflater.inflate(R.layout.page_info, container, false);
                loadInfoPage(0, itemView);
            }
            else {
                itemView = inflater.inflate(R.layout.page_add_device, container, false);
                loadConnectPage(itemView);
            }
        } else if (nFoundDevices == 2) {
            if (position == 0) {
                itemView = inflater.inflate(R.layout.page_main, container, false);
                loadMainPage(itemView);
            } else if (position == nPages - 1) {
                itemView = inflater.inflate(R.layout.page_add_device, container, false);
                loadConnectPage(itemView);
            } else {
                itemView = inflater.inflate(R.layout.page_info, container, false);
                loadInfoPage(position - 1, itemView);
            }
        } else {
            if (position == 0) {
                itemView = inflater.inflate(R.layout.page_main, container, false);
                loadMainPage(itemView);
            } else if (position == nPages - 1) {
                itemView = inflater.inflate(R.layout.page_add_device, container, false);
                loadConnectPage(itemView);
            } else {
                itemView = inflater.inflate(R.layout.page_info, container, false);
                loadInfoPage(position - 1, itemView);
            }
        }

        // The returned view is the key object, which isViewFromObject compares by identity.
        container.addView(itemView);

        return itemView;

    }

    /**
     * The cast relies on each page layout having a RelativeLayout root; any other root type throws
     * ClassCastException here.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }

    /**
     * Fills the three main page slots from the first min(size, MAX_DEVICE) devices, then shows one
     * slot button per counted device.
     */
    @SuppressLint("SetTextI18n")
    private void loadDevInfo() {
        if (backTemp == null)
            return;
        UserSettings userSettings = UserSettings.getInstance();

        List<TextView> temList = new ArrayList<TextView>();
        temList.add(backTemp);
        temList.add(centerTemp);
        temList.add(frontTemp);

        List<TextView> titleList = new ArrayList<TextView>();
        titleList.add(backTitle);
        titleList.add(centerTitle);
        titleList.add(frontTitle);

        List<TextView> modeList = new ArrayList<TextView>();
        modeList.add(backMode);
        modeList.add(centerMode);
        modeList.add(frontMode);

        // The loop bound is capped on its own, so it uses the live list size and not
        // nFoundDevices.
        int nCount = userSettings.connectedDevices.size();
        nCount = nCount > UserSettings.MAX_DEVICE ? UserSettings.MAX_DEVICE : nCount;

        for (int i = 0; i < nCount; i++) {
            // Only the low 8 bits are compared; a value of 255 there shows "--" in place of a
            // number.
            if ((userSettings.connectedDevices.get(i).temperature & 0xff) == 255)
                temList.get(i).setText("--");
            else
                temList.get(i).setText("" + userSettings.connectedDevices.get(i).temperature);

            titleList.get(i).setText("" + userSettings.connectedDevices.get(i).zoneName);

            // Concatenation with "" yields the text "null" for a null mode instead of throwing.
            modeList.get(i).setText(("" + userSettings.connectedDevices.get(i).currentMode).trim());
            // A disconnected device hides title and mode, dims all three views, and puts "<zone>
            // Disconnected" in the temperature view.
            if (userSettings.connectedDevices.get(i).isDisconnected) {
                // ARGB colours: alpha 0x55 gives a faded black, and 0xff000000 below is opaque
                // black.
                temList.get(i).setTextColor(0x55000000);
                titleList.get(i).setTextColor(0x55000000);
                modeList.get(i).setTextColor(0x55000000);
                titleList.get(i).setVisibility(View.GONE);
                modeList.get(i).setVisibility(View.GONE);
                temList.get(i).setText(userSettings.connectedDevices.get(i).zoneName + " Disconnected");
            } else {
                temList.get(i).setTextColor(0xff000000);
                titleList.get(i).setTextColor(0xff000000);
                modeList.get(i).setTextColor(0xff000000);
                titleList.get(i).setVisibility(View.VISIBLE);
                modeList.get(i).setVisibility(View.VISIBLE);
            }

        }

        // Button visibility follows nFoundDevices. Example: 2 devices show back and center and
        // hide front.
        if (nFoundDevices == 0) {
            backButton.setVisibility(View.GONE);
            centerButton.setVisibility(View.GONE);
            frontButton.setVisibility(View.GONE);

            searchView.setVisibility(View.GONE);
            devListView.setVisibility(View.VISIBLE);
        }
        else if (nFoundDevices == 1) {
            backButton.setVisibility(View.VISIBLE);
            centerButton.setVisibility(View.GONE);
            frontButton.setVisibility(View.GONE);

            searchView.setVisibility(View.GONE);
            devListView.setVisibility(View.VISIBLE);
        }
        else if (nFoundDevices == 2) {
            backButton.setVisibility(View.VISIBLE);
            centerButton.setVisibility(View.VISIBLE);
            frontButton.setVisibility(View.GONE);

            searchView.setVisibility(View.GONE);
            devListView.setVisibility(View.VISIBLE);
        }
        else {
            backButton.setVisibility(View.VISIBLE);
            centerButton.setVisibility(View.VISIBLE);
            frontButton.setVisibility(View.VISIBLE);

            searchView.setVisibility(View.GONE);
            devListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the main page views into the fields, then fills them at once through loadDevInfo.
     */
    private void loadMainPage(View pView) {
        searchView = pView.findViewById(R.id.prepareLayout);
        devListView = pView.findViewById(R.id.devListLayout);

        backButton = pView.findViewById(R.id.backButton);
        centerButton = pView.findViewById(R.id.centerButton);
        frontButton = pView.findViewById(R.id.frontButton);

        // One listener serves all three buttons; the view's tag tells them apart.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (parentHandler == null)
                    return;
                // The tag was stored as an autoboxed Integer, so this cast unboxes it. arg1 is the
                // 1-based slot: back 1, center 2, front 3.
                int id = (int)view.getTag();
                Message msg = new Message();
                msg.what = MainActivity.MESSAGE_DEVICE_SELECT;
                msg.arg1 = id;
                parentHandler.sendMessage(msg);
            }
        };
        backButton.setTag(1);
        backButton.setOnClickListener(listener);
        centerButton.setTag(2);
        centerButton.setOnClickListener(listener);
        frontButton.setTag(3);
        frontButton.setOnClickListener(listener);

        backTemp = pView.findViewById(R.id.backTemp);
        centerTemp = pView.findViewById(R.id.centerTemp);
        frontTemp = pView.findViewById(R.id.frontTemp);

        backTitle = pView.findViewById(R.id.titleBack);
        centerTitle = pView.findViewById(R.id.titleCenter);
        frontTitle = pView.findViewById(R.id.titleFront);

        backMode = pView.findViewById(R.id.backMode);
        centerMode = pView.findViewById(R.id.centerMode);
        frontMode = pView.findViewById(R.id.frontMode);

        loadDevInfo();
    }

    @SuppressLint("SetTextI18n")
    private void loadInfoPage(final int roomID, View pView) {
        LinearLayout layout = pView.findViewById(R.id.infoLayout);
        layout.setVisibility(View.VISIBLE);

        LinearLayout infoPane = pView.findViewById(R.id.infoPane);
        infoPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!UserSettings.getInstance().connectedDevices.get(roomID).isDisconnected)
                    showSettingDlg(roomID);
                else
                    showToast("Device is disconnected!");
            }
        });

        ImageView settingButton = pView.findViewById(R.id.settingButton);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfigDialog(roomID);
            }
        });

        UserSettings userSettings = UserSettings.getInstance();
        TextView tmpText = pView.findViewById(R.id.tempText);
        BLEObject obj;
        // If the list has shrunk below roomID, the count is recomputed and notifyDataSetChanged
        // rebuilds every page; this page is left unfilled.
        try {
            obj = userSettings.connectedDevices.get(roomID);
        }
        catch (Exception e) {
            Log.d("SWIPE", "Exception - " + e.getLocalizedMessage());
            refreshDeviceNumber();
            this.notifyDataSetChanged();
            return;
        }
        // Outside the 255 case the info page shows the device's setPoint in this view, not its
        // temperature.
        if ((obj.temperature & 0xff) == 255)
            tmpText.setText("--");
        else
            tmpText.setText("" + obj.setPoint);
        TextView modText = pView.findViewById(R.id.modeText);
        modText.setText(obj.currentMode.trim());

        TextView titleText = pView.findViewById(R.id.zoneText);
        titleText.setText(obj.zoneName.trim());

        // Same disconnected styling as the main page slots: mode and title hidden, temperature
        // view dimmed and replaced by "<zone> Disconnected".
        if (obj.isDisconnected) {
            modText.setTextColor(0x55000000);
            titleText.setTextColor(0x55000000);
            tmpText.setTextColor(0x55000000);
            modText.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            tmpText.setText(obj.zoneName + " Disconnected");
        } else {
            modText.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            modText.setTextColor(0xff000000);
            titleText.setTextColor(0xff000000);
            tmpText.setTextColor(0xff000000);
        }
    }

    /**
     * Wires the pairing page: a terms link opened with ACTION_VIEW in a browser, the passkey field
     * and the pair button.
     */
    private void loadConnectPage(View pView) {
        TextView agreeText = pView.findViewById(R.id.terms_text);
        agreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/rv-climate-terms-of-use"));
                ctx.startActivity(browserIntent);
            }
        });

        // Restores the digits typed before the page was rebuilt.
        passkeyEdit = pView.findViewById(R.id.passkey_edit);
        passkeyEdit.setText(pinCode);
        passkeyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the text once each change is applied, from any keyboard.
                pinCode = s.toString();
            }
        });

        Button pairButton = pView.findViewById(R.id.pair_dev);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The limit is checked before the handler, so the toast shows even when no handler
                // is set.
                if (nFoundDevices >= UserSettings.MAX_DEVICE) {
                    Toast.makeText(ctx, "You cannot pair more than 3 devices.", Toast.LENGTH_LONG).show();
                    return;
                }

                if (parentHandler == null)
                    return;

                // pinCode mirrors the passkey field; an empty field gives 0.
                Message msg = new Message();
                msg.what = MainActivity.MESSAGE_CONNECT_DEVICE;
                // Example: "1234" sends 1234, and "0123" sends 123, because leading zeros are lost
                // in the int.
                msg.arg1 = pinCode.isEmpty() ? 0 : Integer.parseInt(pinCode);
                parentHandler.sendMessage(msg);
            }
        };
        pairButton.setOnClickListener(listener);
    }

    /**
     * Dialog for set point and mode. The temperature picker holds indexes 0..nDegree-1, shown as
     * labels startPoint..startPoint+nDegree-1.
     */
    private void showSettingDlg(final int roomID) {
        final Dialog dlg = new Dialog(ctx, R.style.AppTheme_NoActionBar);
        dlg.setContentView(R.layout.dialog_set);
        LinearLayout layout = dlg.findViewById(R.id.infoLayout);
        layout.setVisibility(View.VISIBLE);
        // A transparent window background leaves only the layout's own drawing visible.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView titleText = dlg.findViewById(R.id.titleText);
        final NumberPicker tempPicker = dlg.findViewById(R.id.tempPicker);
        final NumberPicker modePicker = dlg.findViewById(R.id.modePicker);
        UserSettings userSettings = UserSettings.getInstance();

        // Defaults give 67 labels, "33" to "99"; when bCelsius is set there are 37 labels, "1" to
        // "37".
        int nDegree = 67;
        int startPoint = 33;
        if (userSettings.connectedDevices.get(roomID).bCelsius) {
            nDegree = 37;
            startPoint = 1;
        }

        titleText.setText(userSettings.connectedDevices.get(roomID).zoneName);
        String[] tempData = new String[nDegree];
        for (int i = 0; i < tempData.length; i++) {
            tempData[i] = "" + (i + startPoint);
        }
        // Labels are set first, then the range 0..nDegree-1, so each index maps to exactly one
        // label.
        tempPicker.setDisplayedValues(tempData);
        tempPicker.setWrapSelectorWheel(false);
        tempPicker.setMaxValue(nDegree - 1);
        // Example: setPoint 72 with start 33 selects index 39; in Celsius mode a setPoint of 22
        // selects index 21.
        tempPicker.setValue(userSettings.connectedDevices.get(roomID).setPoint - startPoint);
        tempPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        String[] modeTumbler = UserSettings.getInstance().connectedDevices.get(roomID).availModeList;
        modePicker.setDisplayedValues(modeTumbler);
        modePicker.setWrapSelectorWheel(false);
        // With no mode list the picker keeps its defaults, and Apply then writes no mode.
        if (modeTumbler != null) {
            modePicker.setMaxValue(modeTumbler.length - 1);

            // Stays 0 when the trimmed current mode matches no label; the match is exact and
            // case-sensitive.
            int index = 0;
            for (int i = 0; i < modeTumbler.length; i++) {
                if(modeTumbler[i].equals(userSettings.connectedDevices.get(roomID).currentMode.trim())){
                    index = i;
                    break;
                }
            }
            modePicker.setValue(index);
        }
        modePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // startPoint is reassigned above, so a final copy is needed for the anonymous listener to
        // capture it.
        final int finalStartPoint = startPoint;
        Button applyButton = dlg.findViewById(R.id.setButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reverses the mapping above: index 39 + 33 gives 72.
                int value = tempPicker.getValue() + finalStartPoint;
                UserSettings userSettings = UserSettings.getInstance();
                // Nothing is sent from here. The write flags and values are set on the shared
                // device object for the code that acts on them. Both set point and mode are always
                // flagged, even if unchanged, the mode only when the thermostat has a mode list.
                userSettings.connectedDevices.get(roomID).bWriteSetPoint = true;
                userSettings.connectedDevices.get(roomID).wSetPoint = value;

                if (modePicker.getDisplayedValues() != null) {
                    // Reads the label at the selected index, so the stored mode is one of
                    // availModeList's strings.
                    String mode = modePicker.getDisplayedValues()[modePicker.getValue()];
                    userSettings.connectedDevices.get(roomID).bWriteCurMode = true;
                    userSettings.connectedDevices.get(roomID).wCurMode = mode;
                }

                dlg.dismiss();
            }
        });

        Button cancelButton = dlg.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * Config dialog: it shows the zone name, the device ID and the mode list, and offers rename
     * and remove.
     */
    private void showConfigDialog(final int roomID) {
        final Dialog dlg = new Dialog(ctx, R.style.AppTheme_NoActionBar);
        dlg.setContentView(R.layout.dialog_config);
        LinearLayout layout = dlg.findViewById(R.id.infoLayout);
        layout.setVisibility(View.VISIBLE);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        UserSettings userSettings = UserSettings.getInstance();
        final EditText znEdit = dlg.findViewById(R.id.zoneNameEdit);
        // The name is shown trimmed, but Apply stores the field text as it stands.
        znEdit.setText(userSettings.connectedDevices.get(roomID).zoneName.trim());

        final EditText thermIDEdit = dlg.findViewById(R.id.thermIDEdit);
        thermIDEdit.setText(userSettings.connectedDevices.get(roomID).deviceID);

        final ListView funcList = dlg.findViewById(R.id.funcList);
        String[] modeTumbler = UserSettings.getInstance().connectedDevices.get(roomID).availModeList;
        ModeListAdapter adapter = new ModeListAdapter(ctx, modeTumbler);
        funcList.setAdapter(adapter);

        // A one-element array lets the anonymous click listener change a value the method holds;
        // selection starts at position 1.
        final int[] selIndex = {1};
        funcList.setSelection(selIndex[0]);
        funcList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selIndex[0] = i;
            }
        });

        Button applyButton = dlg.findViewById(R.id.setButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the zone name is written. The text is not trimmed, and an empty field is
                // flagged as well.
                String zoneID = znEdit.getText().toString();
                UserSettings.getInstance().connectedDevices.get(roomID).bWriteName = true;
                UserSettings.getInstance().connectedDevices.get(roomID).wZoneName = zoneID;

                dlg.dismiss();
            }
        });

        Button cancelButton = dlg.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

        Button removeBt = dlg.findViewById(R.id.remove_button);
        removeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Removal needs confirmation; "no" closes only the alert and leaves the config
                    // dialog open.
                    new AlertDialog.Builder(ctx)
                            .setMessage("Are you sure you want to remove this thermostat?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Message msg = new Message();
                                    msg.what = MainActivity.MESSAGE_REMOVE_DEVICE;
                                    // arg1 is the 0-based device index, not the 1-based slot tag
                                    // used by MESSAGE_DEVICE_SELECT.
                                    msg.arg1 = roomID;
                                    // The config dialog closes only after the remove message has
                                    // been sent.
                                    parentHandler.sendMessage(msg);
                                    dlg.dismiss();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                } catch (Exception e) {
                    Log.e("EXCEPTION", e.getLocalizedMessage());
                }
            }
        });

        // Errors from showing the dialog are logged and the dialog is not shown; focus is then
        // taken off the name field.
        try {
            dlg.show();
            znEdit.clearFocus();
        } catch (Exception e) {
            Log.e("EXCEPTION", e.getLocalizedMessage());
        }

    }

    /**
     * Exchange sort by zoneName ascending. Each index i is compared with every later j and swapped
     * when out of order. A pair where either name is null is left as it is. MESSAGE_MAIN_PAGE is
     * sent only if at least one swap happened.
     */
    private void sortData() {
        boolean bSorted = false;
        UserSettings userSettings = UserSettings.getInstance();

        // Example: names [C, A, B]. At i=0, C>A swaps to [A, C, B]; at i=1, C>B swaps to [A, B,
        // C]. String.compareTo is case-sensitive, so "Zone" sorts before "attic".
        for (int i = 0; i < userSettings.connectedDevices.size() - 1; i++) {
            for (int j = i + 1; j < userSettings.connectedDevices.size(); j++) {
                if (userSettings.connectedDevices.get(i).zoneName != null && userSettings.connectedDevices.get(j).zoneName != null) {
                    if (userSettings.connectedDevices.get(i).zoneName.compareTo(userSettings.connectedDevices.get(j).zoneName) > 0) {
                        swap(userSettings.connectedDevices, i, j);

                        bSorted = true;
                    }
                }
            }
        }

        // Sent once after the whole pass, however many swaps occurred.
        if (bSorted)
            parentHandler.sendEmptyMessage(MainActivity.MESSAGE_MAIN_PAGE);
    }

    /**
     * Out-of-range indexes are ignored silently; the indexes sortData passes are always below
     * size.
     */
    private void swap(List<BLEObject> list, int i, int j) {
        if (i >= list.size())
            return;
        if (j >= list.size())
            return;
        BLEObject obj = list.get(i);
        list.set(i, list.get(j));
        list.set(j, obj);
    }

    /**
     * The toast is shown by the parent handler through MESSAGE_ERROR_OPERATION, with the text in
     * obj.
     */
    private void showToast(String _msg) {
        Message msg = new Message();
        msg.what = MainActivity.MESSAGE_ERROR_OPERATION;
        msg.obj = _msg;

        parentHandler.sendMessage(msg);
    }
}
