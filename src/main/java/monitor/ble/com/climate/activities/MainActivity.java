/*
 * Runs the climate app's single screen, switching between a connecting layout, a no-device layout
 * and a swipeable device pager according to curState, which showPages reads. Two message handlers
 * drive it: handler serves the pager adapter and this class's own timers, and bleHandler is
 * installed as the BLEManager callback, so both the UI and the Bluetooth layer can post refresh,
 * error, connect and save requests to the main thread. Known devices live in
 * UserSettings.connectedDevices and are kept in activity preferences as numbered device/pin/name
 * slots, read in onCreate and written back on removal, save requests and shutdown. A pairing
 * broadcast receiver answers bonding requests using the passkey stored by the last connect
 * request.
 */
package monitor.ble.com.climate.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

import monitor.ble.com.climate.R;
import monitor.ble.com.climate.adapters.SwipeAdapter;
import monitor.ble.com.climate.globals.UserSettings;
import monitor.ble.com.climate.models.BLEObject;
import monitor.ble.com.climate.services.BLEManager;

public class MainActivity extends AppCompatActivity{
    /**
     * Codes for msg.what in both handlers; they are public so any code holding one of the handlers
     * can post them.
     */
    public static final int MESSAGE_MAIN_PAGE          = 100;
    public static final int MESSAGE_DEVICE_SELECT      = 101;
	public static final int MESSAGE_VIEW_REFRESH       = 102;
	public static final int MESSAGE_ERROR_OPERATION    = 103;
    public static final int MESSAGE_CONNECT_DEVICE     = 104;
	public static final int MESSAGE_CONNECT_TRY_TIMEOUT= 105;
	public static final int MESSAGE_CONNECT_TRY_STOP   = 106;
	public static final int MESSAGE_REMOVE_DEVICE      = 107;
	public static final int MESSAGE_SAVE_DEVICE_LIST   = 108;
    public static final int MESSAGE_RESTORE_DEVICE_LIST= 109;
	public static final int MESSAGE_REFRESH_TRY_TIMEOUT= 110;

	public static final int MESSAGE_CLOSE_PAIRING      = 111;

	/**
	 * Screen states; showPages maps each one to exactly one visible layout.
	 */
	public static final int STATE_ESTABLISHING	        = 0;
	public static final int STATE_NOT_CONNECTED        = 1;
	public static final int STATE_ADDING_DEVICE        = 2;
	public static final int STATE_CONNECTED            = 3;

    private int curState = STATE_NOT_CONNECTED;

    private RelativeLayout mainLayout;
    private LinearLayout noDeviceLayout;
    private LinearLayout connDevLayout;
    private ViewPager viewPager;
    private SwipeAdapter viewAdapter;
    /**
     * Six indicator dots; refreshDot sets how many are visible and setPageDot sets which one is
     * highlighted.
     */
    private ArrayList<ImageView> pageDotArr;
    Toast toast;

    /**
     * Created on the first showPairing(true) and reused afterwards, so it stays null until a
     * connect attempt has started.
     */
    private Dialog pairDlg;
    /**
     * Last passkey sent with MESSAGE_CONNECT_DEVICE.
     */
    private int passkey;

    /**
     * Handles navigation, removal and connect attempts for the pager adapter it is handed to, plus
     * this class's own delayed timeouts.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MESSAGE_MAIN_PAGE:
                    viewPager.setCurrentItem(0, true);
                    break;
                case MESSAGE_DEVICE_SELECT:
                    viewPager.setCurrentItem(msg.arg1, true);
                    break;
				case MESSAGE_VIEW_REFRESH:
					if(viewAdapter.canRefresh){
						viewAdapter.notifyDataSetChanged();
						viewPager.refreshDrawableState();
					}
					break;
				case MESSAGE_ERROR_OPERATION:
					showToast(msg.obj.toString());
					break;
                case MESSAGE_CONNECT_DEVICE:
                    // Connect requests are dropped once three or more devices are known: with a
                    // size of 3, 3 > 2 and the case ends before any scan starts.
                    if(UserSettings.getInstance().connectedDevices.size() > 2) break;

                    showPairing(true);
                    // Stored for mPairingRequestReceiver, which turns it into the PIN when a
                    // PIN-type pairing request arrives.
                    passkey = msg.arg1;

                    // Refresh mode is turned off before scanning starts, so a scan begun here runs
                    // as a search for a new device; the 10 second timeout ends the attempt unless
                    // showPairing(false) removes it first.
                    BLEManager.sharedInstance().setRefresh(false);
                    BLEManager.sharedInstance().startScanning();
                    BLEManager.sharedInstance().setSearch(true);
                    handler.sendEmptyMessageDelayed(MESSAGE_CONNECT_TRY_TIMEOUT, 10000);
                    break;
                // Fires 5 seconds after refreshConnection turned refresh on; it ends that
                // reconnect pass and asks bleHandler to rebuild the pages from the list as it now
                // stands.
                case MESSAGE_REFRESH_TRY_TIMEOUT:
                    Log.d("REFRESH_TIMEOUT", "Refreshing device stopping..");

					BLEManager.sharedInstance().setRefresh(false);
					BLEManager.sharedInstance().stopScanning();

					bleHandler.sendEmptyMessage(MESSAGE_VIEW_REFRESH);
					break;
                // Shows the not-found toast only while the dialog is still up, which includes the
                // Cancel button posting this code, then falls through so scanning stops for both
                // timeout and plain stop.
                case MESSAGE_CONNECT_TRY_TIMEOUT:
                    if(pairDlg.isShowing()) {
                        showToast("Thermostat not found. Please try again.");
                    }
                    showPairing(false);
                case MESSAGE_CONNECT_TRY_STOP:
                    BLEManager.sharedInstance().stopScanning();
					Log.d("HANDLER", "TRY_STOP, TRY_TIMEOUT");
					break;
				// The adapter's page count is updated first, then the dots, then preferences, so
				// the stored slots match the shortened list.
				case MESSAGE_REMOVE_DEVICE:
					BLEManager.sharedInstance().removeDevice(msg.arg1);
					viewAdapter.refreshDeviceNumber();
					// The pager must hear of the new page count before its next layout.
					viewAdapter.notifyDataSetChanged();
					refreshDot();
					writeDeviceInfo();
					handler.sendEmptyMessage(MESSAGE_VIEW_REFRESH);
					break;
				case MESSAGE_SAVE_DEVICE_LIST:
					writeDeviceInfo();
					break;
            }
        }
    };

	/**
	 * Installed as BLEManager's callback handler in initializeBLE, so Bluetooth events reach the
	 * activity on the main thread.
	 */
	@SuppressLint("HandlerLeak")
    private Handler bleHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
				case MESSAGE_VIEW_REFRESH:
					UserSettings userSettings = UserSettings.getInstance();
					// The device count alone picks the state: any known device shows the pager, an
					// empty list shows the add-device layout.
					if(userSettings.connectedDevices.size() > 0){
						curState = STATE_CONNECTED;
						showPages();
						if(viewAdapter.canRefresh){
							viewAdapter.refreshDevInfo();
							viewAdapter.notifyDataSetChanged();
							refreshDot();
						}
					} else{
						curState = STATE_NOT_CONNECTED;
						showPages();
					}
					break;
				case MESSAGE_ERROR_OPERATION:
					showToast(msg.obj.toString());
					break;
                // Falls through to save, so closing the pairing dialog also writes the device
                // list.
                case MESSAGE_CLOSE_PAIRING:
                    showPairing(false);
                case MESSAGE_SAVE_DEVICE_LIST:
                    writeDeviceInfo();
                    break;
                // Starts the same search as handler's connect case, but without the dialog,
                // passkey or 10 second timeout.
                case MESSAGE_CONNECT_DEVICE:
                    BLEManager.sharedInstance().setRefresh(false);
					BLEManager.sharedInstance().startScanning();
					BLEManager.sharedInstance().setSearch(true);
					break;
            }
        }
    };

    /**
     * Turns the adapter's device count into visible dots: 0 gives 0, 3 gives 5, and any other
     * count n gives n + 2, so 1 gives 3 and 2 gives 4. Dots at or past that count are hidden; with
     * six dots, a count that gives 6 or more shows them all.
     */
    private void refreshDot(){
        int nCount = 0;
        switch (viewAdapter.nFoundDevices){
            case 0:
                nCount = 0;
                break;
            case 3:
                nCount = 5;
                break;
            default:
                nCount = viewAdapter.nFoundDevices + 2;
                break;
        }

        for(int i = 0; i < pageDotArr.size(); i++){
            if(i < nCount) pageDotArr.get(i).setVisibility(View.VISIBLE);
            else pageDotArr.get(i).setVisibility(View.GONE);
        }
    }

    @Override
    public void finish()
    {
		// Scanning stops and the list is saved before the activity closes.
		BLEManager.sharedInstance().finishScan();
        writeDeviceInfo();
        Log.d("APP", "APP is finishing");
        super.finish();
    } 
    
    @Override    
    public void onDestroy(){ 
    	// The receiver registered in onCreate is unregistered here, and both handlers are cleared
    	// so no pending timeout or refresh runs against views after destruction.
    	BLEManager.sharedInstance().finishScan();
        writeDeviceInfo();
        unregisterReceiver(mPairingRequestReceiver);
        showPairing(false);
        handler.removeCallbacksAndMessages(null);
        bleHandler.removeCallbacksAndMessages(null);
        Log.d("APP", "APP is finishing");
    	super.onDestroy();
    }

    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // One Toast is reused by showToast, so a new message replaces the shown text rather than
        // queueing another toast.
        toast = Toast.makeText(MainActivity.this, "", Toast.LENGTH_LONG);
        registerReceiver(mPairingRequestReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));

        // On API 23 and later the Bluetooth permissions are requested only when
        // BLUETOOTH_PRIVILEGED is not granted, with request code 1.
        if (Build.VERSION.SDK_INT >= 23) {
            String permission = Manifest.permission.BLUETOOTH_PRIVILEGED;
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_PRIVILEGED,
						Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH}, 1);
            }
        }

        // The layouts are found first because showPages hides and shows all three; the saved list
        // must be read before refreshConnection, which checks its size.
        initConnDevPage();
        initNoDevPage();
		initMainPage();
        initializeBLE();
		readDeviceInfo();
        // The connecting layout stays up until refreshConnection or a later bleHandler refresh
        // picks another state.
        curState = STATE_ESTABLISHING;
        showPages();
        refreshConnection();
    }

    void initConnDevPage(){
        connDevLayout = findViewById(R.id.connDevLayout);
    }

    void showConnDevPage(){
        connDevLayout.setVisibility(View.VISIBLE);
        noDeviceLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
    }

    /**
     * With saved devices, refresh mode runs for 5 seconds before MESSAGE_REFRESH_TRY_TIMEOUT stops
     * it; with none, the add-device layout is shown at once.
     */
    void refreshConnection(){
        if(UserSettings.getInstance().connectedDevices.size() > 0){
            BLEManager.sharedInstance().setRefresh(true);
            handler.sendEmptyMessageDelayed(MESSAGE_REFRESH_TRY_TIMEOUT, 5000);
        } else{
            curState = STATE_NOT_CONNECTED;
            showPages();
        }
    }

    void initializeBLE(){
		BLEManager bleManager = BLEManager.sharedInstance();
        // Context and callback handler are set before the three background tasks start, so those
        // tasks have somewhere to report.
        bleManager.setContext(this);
        bleManager.setCallbackHandler(bleHandler);
        bleManager.startChecker();
        bleManager.startCleaner();
        bleManager.startCatcher();
    }

    void initNoDevPage(){
        noDeviceLayout = findViewById(R.id.noDevLayout);
        Button addButton = findViewById(R.id.add_button);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Add button shows the pager in adding mode as a single page with all dots
                // hidden.
                curState = STATE_ADDING_DEVICE;
                showPages();
            }
        });
    }

    void showNoDevPage(){
        connDevLayout.setVisibility(View.GONE);
        noDeviceLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
    }

    void initMainPage(){
        pageDotArr = new ArrayList<>();
        mainLayout = findViewById(R.id.mainLayout);
        viewPager = findViewById(R.id.view_pager);
        ImageView pageDot1 = findViewById(R.id.pagedot1);
        ImageView pageDot2 = findViewById(R.id.pagedot2);
        ImageView pageDot3 = findViewById(R.id.pagedot3);
        ImageView pageDot4 = findViewById(R.id.pagedot4);
        ImageView pageDot5 = findViewById(R.id.pagedot5);
		ImageView pageDot6 = findViewById(R.id.pagedot6);

        pageDotArr.add(pageDot1);
        pageDotArr.add(pageDot2);
        pageDotArr.add(pageDot3);
        pageDotArr.add(pageDot4);
        pageDotArr.add(pageDot5);
		pageDotArr.add(pageDot6);

        // The adapter gets handler, not bleHandler, so its messages go to the navigation and
        // removal cases.
        viewAdapter = new SwipeAdapter(this);
        viewAdapter.setParentHandler(handler);
        viewPager.setAdapter(viewAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The highlight follows the page at the left edge of every scroll frame, not only
                // the settled page.
                setPageDot(position);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    void setPageDot(int position){
        // Only the first five dots get their image set here; the sixth keeps whatever image it
        // already has.
        for(int iPage = 0; iPage < 5; iPage++){
            ImageView curIv = pageDotArr.get(iPage);
            if(iPage != position) curIv.setImageResource(R.drawable.pagedot_notselected);
            else curIv.setImageResource(R.drawable.pagedot_selected);
        }
    }

    void showMainPage(){
        connDevLayout.setVisibility(View.GONE);
        noDeviceLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
    }

    void showAddingPage(){
        for(int i = 0; i < pageDotArr.size(); i++){
            pageDotArr.get(i).setVisibility(View.GONE);
        }

        // Found devices are reset to zero and the pager to one page before the main layout is
        // shown.
        viewAdapter.nFoundDevices = 0;
        viewAdapter.setPageCount(1);
        viewAdapter.notifyDataSetChanged();
		viewPager.refreshDrawableState();
        showMainPage();
    }

    void showPages(){
        switch (curState){
            case STATE_ESTABLISHING:
                showConnDevPage();
                break;
            case STATE_NOT_CONNECTED:
                showNoDevPage();
                break;
            case STATE_ADDING_DEVICE:
                showAddingPage();
                break;
            case STATE_CONNECTED:
                showMainPage();
                break;
        }
    }

    /**
     * Showing reuses the one dialog; hiding also removes any pending connect timeout, even if no
     * dialog was ever created.
     */
    public void showPairing(boolean bShow) {
        if(bShow) {
            if (pairDlg == null) {
                pairDlg = new Dialog(MainActivity.this);
                pairDlg.setContentView(R.layout.dialog_waiting_for_pair);
                pairDlg.setCanceledOnTouchOutside(false);
                Button btnCancel = pairDlg.findViewById(R.id.cancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel posts the timeout code, so cancelling runs the same path as a
                        // failed search.
                        handler.sendEmptyMessage(MESSAGE_CONNECT_TRY_TIMEOUT);
                    }
                });
            }
            pairDlg.show();
        } else{
            // The attempt is over, so its pending timeout must not end the next one.
            handler.removeMessages(MESSAGE_CONNECT_TRY_TIMEOUT);
            if(pairDlg != null)
                pairDlg.dismiss();
        }
    }

    public void showToast(String message){
        toast.setText(message);
        toast.show();
    }

    /**
     * Splits the passkey into tens and units as raw byte values, not digit characters: 47 gives
     * {4, 7}. Values of 100 or more put more than one digit in the first byte, so 123 gives {12,
     * 3}.
     */
    private byte[] toPinCode(int passkey){
        byte[] pinArr = new byte[2];

        pinArr[0] = (byte)(passkey / 10 );
        pinArr[1] = (byte)(passkey % 10 );

        return pinArr;
    }

    private final BroadcastReceiver mPairingRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing variant extra reads as BluetoothDevice.ERROR, which matches no PIN
                // case and takes the confirmation branch.
                int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
                if (type == BluetoothDevice.PAIRING_VARIANT_PIN)
                {
                    // The same passkey is set as the PIN and recorded on BLEManager as pinCode.
                    device.setPin(toPinCode(passkey));
                    Log.d("Request passkey", device.getAddress());
					BLEManager.sharedInstance().pinCode = passkey;
                }
                else
                {
                    // Both methods are looked up by name on the device's runtime class; any lookup
                    // or call failure is caught and only printed, leaving the request unanswered.
                    try {
                        device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device, true);
                        device.getClass().getMethod("cancelPairingUserInput").invoke(device);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d("Request Pair", device.getAddress());
                }
            }
        }
    };

    /**
     * Rebuilds connectedDevices from slots 0 to MAX_DEVICE - 1. Missing keys read as an empty MAC
     * and pin 0, empty MACs are skipped, and repeated MACs are added once; for example, slots "A",
     * "", "A" give one entry. Restored devices start flagged as disconnected.
     */
    public void readDeviceInfo(){
    	UserSettings.getInstance().connectedDevices.clear();
    	SharedPreferences spf = getPreferences(MODE_PRIVATE);
    	for(int i = 0; i < UserSettings.MAX_DEVICE; i++){
			String macKey = "device" + i;
			String pinKey = "pin" + i;
			String nameKey = "name" + i;

			String macStr = spf.getString(macKey, "");
			int pinCode = spf.getInt(pinKey, 0);
			String nameStr = spf.getString(nameKey, "");

			ArrayList<BLEObject> connDevices = UserSettings.getInstance().connectedDevices;
			boolean bExist = false;
			// Each slot's MAC is compared with every entry added so far, since the list was
			// cleared at the start and holds only entries from earlier slots.
			for(int j = 0; j < connDevices.size(); j++){
				BLEObject bleObject = connDevices.get(j);
				if(bleObject.macAddr.equals(macStr)) bExist = true;
			}
			if(!bExist && !macStr.equals("")) {
				BLEObject bleObject = new BLEObject();
				bleObject.macAddr = macStr;
				bleObject.pinCode = pinCode;
				bleObject.isDisconnected = true;
                bleObject.zoneName = nameStr;
				UserSettings.getInstance().connectedDevices.add(bleObject);
			}
		}
	}

	@SuppressLint("ApplySharedPref")
	public void writeDeviceInfo(){
		UserSettings userSettings = UserSettings.getInstance();
		SharedPreferences spf = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = spf.edit();

		for(int i = 0; i < UserSettings.MAX_DEVICE; i++){
			String macKey = "device" + i;
			String pinKey = "pin" + i;
            String nameKey = "name" + i;

			if(i < userSettings.connectedDevices.size()) {
				BLEObject bleObject = userSettings.connectedDevices.get(i);

				editor.putString(macKey, bleObject.macAddr);
				editor.putInt(pinKey, bleObject.pinCode);
				editor.putString(nameKey, bleObject.zoneName);
			} else{
				editor.putString(macKey, "");
				editor.putInt(pinKey, 0);
                editor.putString(nameKey, "");
			}
		}

		// commit writes synchronously, so the list is stored before finish or onDestroy goes on.
		editor.commit();
	}

	@Override
	protected void onStart(){
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// BLEManager is resumed and paused in step with the activity's foreground state.
		BLEManager.sharedInstance().resume();
	}

	@Override
	public void onPause() {
		super.onPause();

		BLEManager.sharedInstance().pause();
	}
}
