/*
 * Runs one shared Bluetooth LE controller for thermostat devices. A repeating scan adds or revives
 * devices in the UserSettings lists, and a poll cycle connects to one device at a time to write
 * pending changes or read seven characteristics. The cycle is a chain of messages: mainHandler
 * picks a device and an action (getAction, startAction), GATT callbacks feed checkResult, and
 * readHandler or writeHandler step through features until a done message returns to mainHandler
 * after 500 ms. Fields such as curAction, devPointer, btGatt and actionStamp carry state between
 * the handlers, the GATT callbacks and two Timer tasks, and the checker task restarts a cycle that
 * stalls for over six seconds.
 */
package monitor.ble.com.climate.services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import monitor.ble.com.climate.activities.MainActivity;
import monitor.ble.com.climate.globals.UserSettings;
import monitor.ble.com.climate.models.BLEObject;

/**
 * One instance per process, reached through sharedInstance. Besides its handlers, two
 * java.util.Timer tasks (checker and cleaner) run on the timers' own threads and read and change
 * the same device list and cycle fields.
 */
public class BLEManager {
    /**
     * Values of curAction. mainHandler starts a new cycle only while curAction is
     * ACTION_GATT_NOTHING, so setting it back to NOTHING is what lets the next cycle begin.
     * READING and WRITING decide whether doAction and checkResult go to readHandler or
     * writeHandler.
     */
    private static final int ACTION_GATT_READING = 3031;
    private static final int ACTION_GATT_WRITING = 3032;
    private static final int ACTION_GATT_NOTHING = 3033;
    /**
     * Has the same value as MESSAGE_START_SCAN, which does not clash because this code is only
     * sent to mainHandler and MESSAGE_START_SCAN only to scanHandler.
     */
    private static final int MESSAGE_ACTION_CONNECTED = 2001;
    /**
     * Read features 1 to 7 fill readList. While a read is pending one of them sits in
     * actionFeature, which onCharacteristicRead uses to choose the field the reply is decoded
     * into.
     */
    private static final int FEATURE_TEMPERATURE = 1;
    private static final int FEATURE_ZONE_ID = 2;
    private static final int FEATURE_SET_POINT = 3;
    private static final int FEATURE_AVAILABLE_MODE = 4;
    private static final int FEATURE_CELSIUS = 5;
    private static final int FEATURE_MODE_OPERATION = 6;
    private static final int FEATURE_UNIT_ID = 7;
    /**
     * Write features are stored in actionFeature while a write is pending. After a successful
     * write, checkResult copies the matching w-prefixed value (wZoneName, wCurMode, wSetPoint)
     * into the shown field.
     */
    private static final int FEATURE_WRITE_NAME = 2011;
    private static final int FEATURE_WRITE_MODE = 2012;
    private static final int FEATURE_WRITE_POINT = 2013;
    /**
     * Message codes belong to one handler each: ACTION_DONE and ACTION_CONNECTED go to
     * mainHandler, START_SCAN and STOP_SCAN to scanHandler, the WRITE codes to writeHandler and
     * the READ codes to readHandler.
     */
    private static final int MESSAGE_ACTION_DONE = 2000;
    private static final int MESSAGE_START_SCAN = 2001;
    private static final int MESSAGE_STOP_SCAN = 2002;
    private static final int MESSAGE_START_WRITE = 2020;
    private static final int MESSAGE_WRITE_ONE = 2021;
    private static final int MESSAGE_WRITE_DONE = 2022;
    private static final int MESSAGE_START_READ = 2030;
    private static final int MESSAGE_READ_ONE = 2031;
    private static final int MESSAGE_READ_DONE = 2032;
    /**
     * Checker period in milliseconds; the timeout it tests is counted in whole seconds from
     * timeStamp().
     */
    private static final int CHECK_PERIOD = 1250;

    /**
     * getModesList maps bit 0 of an availability value to the last entry here and bit 9 to the
     * first; higher bits are ignored.
     */
    private static String[] modes = {"OFF", "FAN LOW", "FAN HIGH", "COOL LOW", "COOL HIGH", "COOL AUTO LOW", "COOL AUTO HIGH",
        "HEAT", "HEAT ELEC", "HEAT GAS"};

    @SuppressLint("StaticFieldLeak")
    private static BLEManager instance = null;

    /**
     * connectedDevices holds the devices the poll cycle works on, in order. getAction also adds
     * devices it gives up on to registeredDevices, and a refreshing scan moves them back from
     * there.
     */
    private UserSettings settings = UserSettings.getInstance();
    /**
     * Connection of the device being acted on. Reads, writes and disconnectOnClose use this field,
     * so removeDevice, getAction and the checker point it at a chosen device's connection before
     * acting.
     */
    private BluetoothGatt btGatt;
    /**
     * Only used as the cleaner task's first delay; the scan on and off times are fixed in
     * startScan and stopScan.
     */
    private static int SCAN_PERIOD = 2000; //milli seconds

    /**
     * Copied into each new device object that the scan adds while searching.
     */
    public int pinCode = 0;
    /**
     * MAC of the device removeDevice last took out; the disconnect callback removes a list entry
     * with this MAC and then clears it.
     */
    public String removeDeviceMAC = "";
    public String writeDeviceMAC = "";

    /**
     * Seconds value from timeStamp() of the last GATT progress. The checker treats more than six
     * seconds without an update as a stall; 0, as set by pause, turns that test off.
     */
    private long actionStamp = 0;
    /**
     * 1, 2 or 3 for a pending name, mode or set point write, 0 for none; onCharacteristicWrite
     * uses it to clear the matching bWrite flag.
     */
    private int curWriteAction = 0;

    /**
     * isStopped is set by finishScan and cleared by resume and startScanning; it blocks the scan
     * loop, new cycles and the service, read and write callbacks. isPaused blocks the scan loop,
     * new cycles and every connection callback except a disconnect.
     */
    private boolean isStopped = false;
    private boolean isPaused = false;
    private boolean isRunning = true;
    private boolean isScanning = false;

    private Context context = null;
    private BluetoothAdapter btAdapter = null;
    private BluetoothLeScanner scanner = null;

    @SuppressLint("NewApi")
    private ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d("SCAN FAILED", "ERROR CODE - " + errorCode);
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Handles each legacy LE scan hit. Devices already in connectedDevices are refreshed; others
     * are taken in only when their advert carries the marker and a refresh or search is under way.
     * Any exception is logged and the hit is dropped.
     */
    private final BluetoothAdapter.LeScanCallback bleScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                String macAddr = device.getAddress();
                // Uppercase hex of the whole advert record, two digits per byte, so the contains
                // test below matches the marker against uppercase hex.
                String record = byte2HexString(scanRecord);
                boolean isRegistered = false;

                for (int i = 0; i < settings.connectedDevices.size(); i++) {
                    BLEObject object = settings.connectedDevices.get(i);
                    if (object.macAddr.equals(macAddr)) {
                        Log.d("CONNECT", "Connected device - MAC : " + macAddr + " " + object.isDisconnected + " " + object.bleDevice + " " + object.btGatt);
                        isRegistered = true;
                        break;
                    }
                }

                // A device not yet in connectedDevices must advertise the marker. This also holds
                // for devices waiting in registeredDevices, since that list is not consulted here.
                if (!isRegistered && !record.contains(BLEGattAttributes.ADVERTISING_PACKETS))
                    return;

                boolean isExist = false;
                for (int i = 0; i < settings.connectedDevices.size(); i++) {
                    BLEObject object = settings.connectedDevices.get(i);
                    if (object.macAddr.equals(macAddr)) {
                        /*
                        'isDisconnected' means that after a device is disconnected it is kept for moment.
                        At that moment, if we find out that device again, then we have to set 'isDisconnected' with 'false'.
                        Otherwise, we just update the bluetooth device object.
                        */
                        if (object.isDisconnected) {
                            Log.d("SCAN", "Device was disconnected, just connected - " + macAddr);
                            // tries is reset and the old connection reference dropped, so the next
                            // cycle for this device reconnects from scratch.
                            object.tries = 0;
                            object.btGatt = null;
                            object.isDisconnected = false;
                            object.bleDevice = device;
                        } else {
                            object.bleDevice = device;
                            // The connection that is dropped here is released first.
                            if (object.btGatt != null)
                                object.btGatt.close();
                            object.btGatt = null;
                            Log.d("SCAN", "Device is already connected - " + macAddr);
                        }
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    // Refresh path: a device found again is moved from registeredDevices back into
                    // connectedDevices with its connection and disconnected state reset.
                    if (isRefreshing) {
                        for (int j = 0; j < settings.registeredDevices.size(); j++) {
                            BLEObject object = settings.registeredDevices.get(j);
                            if (object.macAddr.equals(macAddr)) {
                                Log.d("SCAN", "Device is registered one - " + macAddr);
                                object.bleDevice = device;
                                object.macAddr = macAddr;
                                object.btGatt = null;
                                object.bleName = device.getName();
                                object.isDisconnected = false;
                                settings.connectedDevices.add(object);
                                // remove(j) runs just before the break, so the shifted list is not
                                // walked again.
                                settings.registeredDevices.remove(j);
                                break;
                            }
                        }
                    } else if (isSearching) {
                        BLEObject object = new BLEObject();
                        object.bleDevice = device;
                        object.macAddr = macAddr;
                        object.bleName = device.getName();
                        object.isDisconnected = false;
                        object.pinCode = pinCode;
                        settings.connectedDevices.add(object);
                        // Ends the search. Because the list now holds at least this device and
                        // isRefreshing is false in this branch, stopScanning also marks the
                        // manager as operating and posts MESSAGE_ACTION_DONE, which starts the
                        // poll cycle.
                        stopScanning();
                        Log.d("SCAN", "New Device found, registered to the list - " + macAddr);
                        callbackHandler.sendEmptyMessage(MainActivity.MESSAGE_CLOSE_PAIRING);
                        if (!isOperating && !(isRefreshing && settings.registeredDevices.size() != 0)) {
                            finishGATT();
                            Message msg = new Message();
                            msg.what = MESSAGE_ACTION_DONE;
                            msg.obj = "leScanCallback() / New device found";
                            mainHandler.sendMessage(msg);
                            isOperating = true;
                            isRefreshing = false;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("SCAN", "Exception - " + e.getLocalizedMessage());
            }
        }
    };

    /**
     * Drives the periodic scan: startScan scans for 1500 ms and queues STOP_SCAN, and stopScan
     * queues START_SCAN 5000 ms later. The loop ends when a START_SCAN finds isScanning false or
     * the manager stopped or paused, because startScan then queues nothing.
     */
    @SuppressLint("HandlerLeak")
    private Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_START_SCAN)
                startScan();
            else if (msg.what == MESSAGE_STOP_SCAN)
                stopScan();
        }
    };

    private BLEManager() {
    }

    /**
     * Creates the instance on first use. The first call has to come from a thread with a Looper,
     * normally the main thread, because the field initializers create four Handlers bound to the
     * calling thread's looper.
     */
    public static BLEManager sharedInstance() {
        if (instance == null) {
            instance = new BLEManager();
        }
        return instance;
    }

    /***
     * Init Handler for result receiving.
     *
     * @param callbackHandler : Handler instance to send received data to parent activity
     */
    private Handler callbackHandler = null;
    /**
     * Receives MESSAGE_VIEW_REFRESH, MESSAGE_CLOSE_PAIRING and MESSAGE_ERROR_OPERATION. Scan hits,
     * getAction, the cleaner, the checker and the disconnect callback send to it without a null
     * check, so it must be set before scanning or starting the timers.
     */
    public void setCallbackHandler(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    /***
     * Init BluetoothAdapter
     *
     * @param context : Context of parent activity
     */
    public void setContext(Context context) {
        // A null context leaves the previous context, adapter and scanner in place.
        if (context != null) {
            this.context = context;
            final BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            assert btManager != null;
            btAdapter = btManager.getAdapter();
            scanner = btAdapter.getBluetoothLeScanner();
        }
    }

    /***
     * Start scanning BLE devices
     *
     */
    @SuppressLint("NewApi")
    private void startScan() {
        // Ticks the scan loop. It scans and queues STOP_SCAN only if an adapter exists, isScanning
        // is set and the manager is neither stopped nor paused; isRunning is set before that test.
        isRunning = true;

        if (btAdapter == null || !isScanning || isStopped || isPaused)
            return;

        Log.d("SCAN", "----------------------Start Scan----------------------");
        btAdapter.startLeScan(bleScanCallback);
        scanHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SCAN, 1500);
    }

    /***
     * Stop scanning BLE devices
     * After stopping, BLE gets start after 5000ms
     *
     */
    @SuppressLint("NewApi")
    private void stopScan() {
        // Stops the current scan and always queues the next START_SCAN, so whether scanning
        // resumes is decided by startScan's checks five seconds later.
        if (btAdapter == null)
            return;

        Log.d("SCAN", "----------------------Stop Scan----------------------");
        isRunning = false;
        btAdapter.stopLeScan(bleScanCallback);
        scanHandler.sendEmptyMessageDelayed(MESSAGE_START_SCAN, 5000);
    }

    /**
     * Stops new scans and cycles without touching any connection. A scan already running ends when
     * its queued STOP_SCAN arrives, and actionStamp 0 keeps the checker from counting the pause as
     * a stall.
     */
    public void pause() {
        Log.d("SCAN", "----------------------Pause Scan----------------------");
        isRunning = false;
        isPaused = true;
        isScanning = false;
        actionStamp = 0;
    }

    /**
     * Clears the stop and pause flags, sets the cycle idle, posts MESSAGE_ACTION_DONE and restarts
     * scanning.
     */
    public void resume() {
        Log.d("SCAN", "----------------------Resume Scan----------------------");
        isStopped = false;
        isRunning = false;
        isPaused = false;
        isScanning = true;
        curAction = ACTION_GATT_NOTHING;
        actionStamp = timeStamp();
        for (int i = 0; i < UserSettings.getInstance().connectedDevices.size(); i++) {
            BLEObject object = UserSettings.getInstance().connectedDevices.get(i);
            // Every device's timestamp is set to now, so getAction finds no device older than five
            // seconds, and reads start about five seconds after resume unless a write is pending.
            object.timestamp = timeStamp();
        }
        mainHandler.sendEmptyMessage(MESSAGE_ACTION_DONE);
        // A scan message still pending from before the pause would run a second scan loop.
        scanHandler.removeCallbacksAndMessages(null);
        startScan();
    }

    /**
     * Turns the scan loop on only if it is off, so calling it twice does not start a second loop.
     */
    public void startScanning() {
        Log.d("SCAN", "----------------------Start Scanning----------------------");
        isStopped = false;
        isPaused = false;
        if (!isScanning) {
            isScanning = true;
            startScan();
        }
    }

    /**
     * Ends a pairing search, and when devices exist and no refresh is running it also starts the
     * poll cycle. Only the scan in progress is stopped: isScanning stays set, so the periodic loop
     * carries on at its next START_SCAN.
     */
    public void stopScanning() {
        Log.d("SCAN", "----------------------Stop Scanning----------------------");
        isSearching = false;
        if (settings.connectedDevices.size() > 0 && !isRefreshing) {
            isOperating = true;
            isRefreshing = false;
            curAction = ACTION_GATT_NOTHING;
            isPaused = false;
            mainHandler.sendEmptyMessage(MESSAGE_ACTION_DONE);
            Log.d("STOPPING", "Device " + settings.connectedDevices.size());
        }
        btAdapter.stopLeScan(bleScanCallback);
        isRunning = false;
    }

    /**
     * Shuts the manager down: stops the scan, closes every device connection, cancels both timers
     * and sets isStopped and isPaused. The closed connections stay referenced in the device
     * objects.
     */
    public void finishScan() {
        Log.d("SCAN", "----------------------Finish Scanning----------------------");

        btAdapter.stopLeScan(bleScanCallback);
        for (BLEObject object : settings.connectedDevices)
            if (object.btGatt != null)
                object.btGatt.close();
        killChecker();
        killCleaner();
        isStopped = true;
        isPaused = true;
    }

    /**
     * While set, scan hits move matching devices back from registeredDevices, and stopScanning
     * does not start the cycle.
     */
    private boolean isRefreshing = false;

    public void setRefresh(boolean isRefreshing) {
        this.isRefreshing = isRefreshing;
    }

    /**
     * While set, scan hits for unknown marked devices are added as new devices; stopScanning
     * clears it.
     */
    private boolean isSearching = false;

    public void setSearch(boolean isSearching) {
        this.isSearching = isSearching;
    }

    /*------------------------------------BLE GATT operations-----------------------------------*/

    private int curAction = ACTION_GATT_NOTHING;
    /**
     * Index into connectedDevices of the device being acted on, or -1 for none. removeDevice keeps
     * it in step with removals, and onServicesDiscovered fills it by MAC when it is -1.
     */
    private int devPointer = -1;
    /**
     * Bytes for the next characteristic write, set by the writeFeature overloads and cleared after
     * the write reply.
     */
    private byte[] writeData = null;
    /**
     * Set when stopScanning starts the poll cycle. Nothing in this class sets it back to false,
     * and while it is set the cleaner task does nothing.
     */
    private boolean isOperating = false;
    /**
     * Whether the pending read or write got its reply; checkResult counts a failure when it is
     * still false.
     */
    private boolean isActionDone = false;
    /**
     * True while a connect, read or write is outstanding. A disconnect that arrives while it is
     * set is scored through checkResult instead of just restarting the cycle.
     */
    private boolean canClean = false;
    private int actionTimes = 0;

    /**
     * Takes the device at index out of connectedDevices and disconnects and closes its connection.
     * The MAC is kept in removeDeviceMAC, and curAction is reset so the next MESSAGE_ACTION_DONE
     * can start a fresh cycle.
     */
    public void removeDevice(int index) {
        curAction = ACTION_GATT_NOTHING;
        actionStamp = timeStamp();

        removeDeviceMAC = "";

        if (UserSettings.getInstance().connectedDevices.size() > index) {
            BLEObject object = UserSettings.getInstance().connectedDevices.get(index);
            // btGatt is pointed at the removed device's connection so that disconnectOnClose and
            // close below act on it.
            btGatt = object == null ? null : object.btGatt;

            if (object != null) {
                removeDeviceMAC = object.macAddr;

                Log.d("DISCONNECT", "Removing device mac address - " + removeDeviceMAC);
            }
            UserSettings.getInstance().connectedDevices.remove(index);
            // The device being acted on moves down one place with the rest of the list.
            if (devPointer > index)
                devPointer--;
        }

        disconnectOnClose();
        if (btGatt != null)
            btGatt.close();
    }

    /**
     * Decides the next cycle in three passes and leaves the result in devPointer and curAction.
     * Any exception leaves nothing to do.
     */
    private void getAction() {
        try {
            //Detecting disconnected device
            for (int i = 0; i < settings.connectedDevices.size(); i++) {
                BLEObject object = settings.connectedDevices.get(i);
                if (object.isDisconnected)
                    continue;

                int curTime = timeStamp();
                // More than three failed attempts marks the device disconnected and drops its
                // connection. The object stays in connectedDevices, where it is skipped from now
                // on, and is also added to registeredDevices so a refreshing scan can revive it.
                if (object.tries > 3) {
                    Log.d("REMOVE", "A device is set as disconnected! " + object.macAddr + "," + curTime + "," + object.timestamp);
                    object.isDisconnected = true;

                    btGatt = object.btGatt;
                    disconnectOnClose();
                    if (btGatt != null)
                        btGatt.close();
                    object.tries = 0;
                    object.btGatt = null;
                    settings.registeredDevices.add(object);
                    if (settings.connectedDevices.size() == 0) {
                        callbackHandler.sendEmptyMessage(MainActivity.MESSAGE_VIEW_REFRESH);
                    }
                }
            }

            // Pending writes win over reads: the first of the first three live devices with any
            // bWrite flag is chosen. Only indices 0 to 2 are polled or written.
            for (int i = 0; i < settings.connectedDevices.size() && i <= 2; i++) {
                BLEObject object = settings.connectedDevices.get(i);
                if (object.isDisconnected)
                    continue;
                boolean bWrite = object.bWriteName | object.bWriteCurMode | object.bWriteSetPoint;
                if (bWrite) {
                    devPointer = i;
                    curAction = ACTION_GATT_WRITING;
                    Log.d("ACTION", "WRITING");
                    actionTimes++;
                    return;
                }
            }

            // Otherwise the live device unread for longest is chosen, and the strict comparison
            // keeps the lower index on ties. Example: ages of 3, 7 and 7 seconds pick index 1;
            // ages of 2 and 4 give nothing to do, because the best is under five seconds.
            int selSpare = 0;
            int devIndex = -1;
            for (int i = 0; i < settings.connectedDevices.size() && i <= 2; i++) {
                BLEObject object = settings.connectedDevices.get(i);
                if (object.isDisconnected)
                    continue;
                int curTime = timeStamp();
                if (curTime - object.timestamp > selSpare) {
                    selSpare = curTime - object.timestamp;
                    devIndex = i;
                }
            }
            if (selSpare < 5) {
                devPointer = -1;
                curAction = ACTION_GATT_NOTHING;
                Log.d("TIMESTAMP", "" + selSpare);
                return;
            }
            devPointer = devIndex;
            curAction = ACTION_GATT_READING;
            Log.d("ACTION", "READING - " + devPointer);
            actionTimes++;
        } catch (Exception e) {
            Log.d("GET_ACTION", "Exception - " + e.getLocalizedMessage());
            devPointer = -1;
            curAction = ACTION_GATT_NOTHING;
        }

    }

    /***
     * Starting GATT operation
     *
     * It initializes BLE Device by using GATT object
     * And send a message to start state writing and reading
     */
    private void startAction() {
        // Opens the cycle chosen by getAction: resets isActionDone and stamps the time, then
        // connects or reuses the device's connection.
        try {
            if (devPointer != -1) {
                isActionDone = false;
                actionStamp = timeStamp();

                final BLEObject bleObject = settings.connectedDevices.get(devPointer);

                BluetoothDevice device = bleObject.bleDevice;

                // Returns with nothing queued. Since actionStamp was just set, the checker later
                // counts a failure for this device and restarts the cycle, seven to about eight
                // seconds from now.
                if (device == null) {
                    Log.d("CONNECT", "DEVICE OBJECT IS NULL - " + devPointer);
                    return;
                }

                btGatt = bleObject.btGatt;
                // With no connection yet, it connects with autoConnect off and waits for the
                // connection callback to discover services, and canClean lets a failed connect
                // count as an attempt. An existing connection goes straight to doAction through
                // MESSAGE_ACTION_CONNECTED.
                if (btGatt == null) {
                    Log.d("CONNECT", "CONNECTING TO " + bleObject.macAddr + " - " + devPointer);
                    btGatt = device.connectGatt(context, false, bleGattCallback);
                    bleObject.btGatt = btGatt;
                    canClean = true;
                } else {
                    canClean = false;
                    mainHandler.sendEmptyMessage(MESSAGE_ACTION_CONNECTED);
                }
            } else {
                // Nothing to do: while any device is listed, MESSAGE_ACTION_DONE is posted again
                // after 500 ms so getAction looks again. With an empty list the cycle stops until
                // something else posts that message.
                if (settings.connectedDevices.size() > 0) {
                    curAction = ACTION_GATT_NOTHING;
                    finishGATT();
                    int delay = 500;
                    Log.d("CHECK", "POINTER " + devPointer);
                    Log.d("DELAY", delay + "ms");
                    refreshView();
                    Message msg = new Message();
                    msg.what = MESSAGE_ACTION_DONE;
                    msg.obj = "startAction() / devPointer = -1";
                    mainHandler.sendMessageDelayed(msg, delay);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e("START", e.getLocalizedMessage());
            curAction = ACTION_GATT_NOTHING;
            finishGATT();
            int delay = 500;
            Log.d("CHECK", "POINTER " + devPointer);
            Log.d("DELAY", delay + "ms");
            refreshView();
            Message msg = new Message();
            msg.what = MESSAGE_ACTION_DONE;
            msg.obj = "startAction() / devPointer = -1";
            mainHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * MESSAGE_ACTION_DONE starts a cycle only when none is running and the manager is active, so
     * done messages that arrive mid-cycle are dropped. devPointer is cleared first, so getAction
     * alone chooses the device.
     */
    @SuppressLint("HandlerLeak")
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ACTION_CONNECTED:
                    if (!isStopped && !isPaused)
                        doAction();
                    break;
                case MESSAGE_ACTION_DONE:
                    Log.d("HANDLER", "ACTION_DONE -> " + msg.obj);
                    if (curAction != ACTION_GATT_NOTHING || isStopped || isPaused) {
                        Log.d("PARAM", "curAction - " + curAction + ", isStopped - " + isStopped + ", isPaused - " + isPaused);
                        break;
                    }
                    devPointer = -1;
                    getAction();
                    startAction();
                    break;
                default:
                    break;
            }
        }
    };

    /***
     * Doing GATT operation action
     *
     * Depending on operation type, it sends a proper message
     */
    private void doAction() {
        // Hands the connected device to readHandler or writeHandler according to curAction; with
        // ACTION_GATT_NOTHING nothing follows.
        if (curAction == ACTION_GATT_WRITING) {
            writeHandler.sendEmptyMessage(MESSAGE_START_WRITE);
        } else if (curAction == ACTION_GATT_READING) {
            readHandler.sendEmptyMessage(MESSAGE_START_READ);
        }
    }

    /**
     * Scores the last read or write and queues the next step for the same device. A missing reply
     * adds one to tries. A reply sets tries to 0 and the timestamp to now, which moves the device
     * to the back of getAction's read choice. With curAction NOTHING no next step is queued.
     */
    private void checkResult() {
        canClean = false;
        try {
            if (devPointer != -1) {
                actionStamp = timeStamp();
                if (!isActionDone) {
                    BLEObject bleObject = settings.connectedDevices.get(devPointer);
                    bleObject.tries++;
                    Log.d("CHECK", "Failed on action - " + curAction + "," + curWriteAction);
                    Log.d("CHECK", "Failed times - " + bleObject.tries);
                } else {
                    BLEObject bleObject = settings.connectedDevices.get(devPointer);
                    bleObject.tries = 0;
                    bleObject.timestamp = timeStamp();
                    if (curAction == ACTION_GATT_WRITING) {
                        switch (actionFeature) {
                            case FEATURE_WRITE_NAME:
                                bleObject.zoneName = bleObject.wZoneName;
                                break;
                            case FEATURE_WRITE_MODE:
                                bleObject.currentMode = bleObject.wCurMode;
                                break;
                            case FEATURE_WRITE_POINT:
                                bleObject.setPoint = bleObject.wSetPoint;
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (curAction == ACTION_GATT_WRITING)
                    writeHandler.sendEmptyMessage(MESSAGE_WRITE_ONE);
                else if (curAction == ACTION_GATT_READING) {
                    readHandler.sendEmptyMessage(MESSAGE_READ_ONE);
                }
            }
        } catch (Exception e) {
            Log.d("CHECK", "Exception - " + e.getLocalizedMessage());
        }
    }

    /*-----------------------------------Write State-----------------------------------------*/

    private int actionFeature = 0;

    /**
     * Steps a write cycle: START_WRITE and each WRITE_ONE write the next flagged field, and
     * WRITE_DONE refreshes the view, clears curAction and posts MESSAGE_ACTION_DONE 500 ms later.
     */
    @SuppressLint("HandlerLeak")
    private Handler writeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_START_WRITE:
                case MESSAGE_WRITE_ONE:
                    doWriteAction();
                    break;
                case MESSAGE_WRITE_DONE:
                    Log.d("ACTION", "Write done!!!!!");
                    refreshView();
                    curAction = ACTION_GATT_NOTHING;
                    finishGATT();
                    int delay = 500;
                    Log.d("DELAY", delay + "ms");
                    Message _msg = new Message();
                    _msg.what = MESSAGE_ACTION_DONE;
                    _msg.obj = "handlerMessage() / Write action done";
                    mainHandler.sendMessageDelayed(_msg, delay);
                    break;
                default:
                    break;
            }
        }
    };

    /***
     * Writing action
     *
     * Send value to each characteristic
     */
    private void doWriteAction() {
        // Writes at most one field per call, in the order name, mode, set point. A field whose
        // write failed keeps its flag and is tried again on the next WRITE_ONE. When no flag is
        // left, WRITE_DONE follows after 500 ms.
        try {
            if (devPointer == -1) {
                finishGATT();
                curWriteAction = 0;
                actionFeature = 0;
                isActionDone = true;
                Log.d("DELAY", "1000");
                writeHandler.sendEmptyMessageDelayed(MESSAGE_WRITE_DONE, 500);
                return;
            }

            BLEObject object = settings.connectedDevices.get(devPointer);

            if (object.bWriteName) {
                Log.d("WRITE_ACTION", "Start Writing name");
                curWriteAction = 1;
                actionFeature = FEATURE_WRITE_NAME;
                // The name is left-justified and padded with spaces to at least seven characters:
                // "Den" becomes "Den" plus four spaces, and longer names are sent whole.
                writeFeature(BLEGattAttributes.ZONE_ID_CHARACTERISTIC, String.format("%1$-7s", object.wZoneName));
            } else if (object.bWriteCurMode) {
                Log.d("WRITE_ACTION", "Start Writing current mode");
                curWriteAction = 2;
                actionFeature = FEATURE_WRITE_MODE;
                writeFeature(BLEGattAttributes.MODE_OPERATION_CHARACTERISTIC, object.wCurMode);
            } else if (object.bWriteSetPoint) {
                Log.d("WRITE_ACTION", "Start Writing set point");
                curWriteAction = 3;
                actionFeature = FEATURE_WRITE_POINT;
                writeFeature(BLEGattAttributes.SET_POINT_CHARACTERISTIC, object.wSetPoint);
            } else {
                Log.d("WRITE_ACTION", "Write action done!");
                finishGATT();
                curWriteAction = 0;
                actionFeature = 0;
                isActionDone = true;
                int delay = 500;
                Log.d("DELAY", delay + "ms");
                writeHandler.sendEmptyMessageDelayed(MESSAGE_WRITE_DONE, delay);
            }

        } catch (Exception e) {
            Log.d("WRITE_ACTION", "Write action done!");
            finishGATT();
            curWriteAction = 0;
            actionFeature = 0;
            isActionDone = true;
            int delay = 500;
            Log.d("DELAY", delay + "ms");
            writeHandler.sendEmptyMessageDelayed(MESSAGE_WRITE_DONE, delay);
        }
    }

    /***
     * Writing data to characteristic
     *
     * @param value: int value to write
     */
    private void writeFeature(String featureUUID, int value) {
        // Only the low eight bits are sent: 300 becomes the single byte 44, and -1 becomes 0xFF.
        writeData = new byte[]{(byte) (value & 0xFF)};
        writeFeature(featureUUID);
    }

    /***
     * Writing data to characteristic
     *
     * @param value: string value to write
     */
    private void writeFeature(String featureUUID, String value) {
        // The bytes of the text in the platform default charset.
        writeData = value.getBytes();
        writeFeature(featureUUID);
    }

    /***
     * Writing data to characteristic
     */
    private void writeFeature(String featureUUID) {
        // Finds the characteristic in the thermostat service among the device's discovered
        // services and starts the write; the reply arrives in onCharacteristicWrite. Service UUIDs
        // are compared in lower case.
        try {
            BLEObject object = settings.connectedDevices.get(devPointer);
            for (int i = 0; i < object.bleServiceList.size(); i++) {
                BluetoothGattService service = object.bleServiceList.get(i);
                String serviceUUID = service.getUuid().toString().toLowerCase();

                if (serviceUUID.equals(BLEGattAttributes.THERMOSTAT_SERVICE.toLowerCase())) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(featureUUID));
                    if (characteristic != null && btGatt != null) {
                        actionStamp = timeStamp();
                        characteristic.setValue(writeData);
                        canClean = true;
                        Log.d("WRITE", "Writing characteristic..");
                        if (btGatt != null)
                            btGatt.writeCharacteristic(characteristic);
                        else
                            canClean = false;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.d("WRITE_FEATURE", "Exception - " + e.getLocalizedMessage());
        }

        // Reached when no thermostat service holds the characteristic or there is no connection.
        // Without a connection startAction runs again with the same devPointer and curAction. With
        // one, nothing is written and, as for a read, the checker's timeout moves the cycle on.
        Log.d("WRITE_FEATURE", "No service is matched to the UUID!");
        finishGATT();
        if (btGatt == null)
            startAction();
    }

    /*----------------------------------------------------------------------------------*/

    /*------------------------------Read State--------------------------*/

    private ArrayList<Integer> readList = new ArrayList<>();

    /**
     * Steps a read cycle over readList: START_READ refills the list and goes on into READ_ONE,
     * each READ_ONE reads the next feature, and READ_DONE refreshes the view, clears curAction and
     * posts MESSAGE_ACTION_DONE 500 ms later.
     */
    @SuppressLint("HandlerLeak")
    private Handler readHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_START_READ:
                    initReadList();
                    // falls through to read the first feature
                case MESSAGE_READ_ONE:
                    doReadAction();
                    break;
                case MESSAGE_READ_DONE:
                    refreshView();
                    Log.d("ACTION", "Read done!!!!!");
                    curAction = ACTION_GATT_NOTHING;
                    finishGATT();
                    int delay = 500;
                    Log.d("DELAY", delay + "ms");
                    Message _msg = new Message();
                    _msg.what = MESSAGE_ACTION_DONE;
                    _msg.obj = "handlerMessage() / Read action done";
                    mainHandler.sendMessageDelayed(_msg, delay);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Order of reads, one per round trip: ZONE_ID, CELSIUS, SET_POINT, TEMPERATURE,
     * MODE_OPERATION, AVAILABLE_MODE, UNIT_ID.
     */
    private void initReadList() {
        readList.clear();
        readList.add(FEATURE_ZONE_ID);
        readList.add(FEATURE_CELSIUS);
        readList.add(FEATURE_SET_POINT);
        readList.add(FEATURE_TEMPERATURE);
        readList.add(FEATURE_MODE_OPERATION);
        readList.add(FEATURE_AVAILABLE_MODE);
        readList.add(FEATURE_UNIT_ID);
    }

    /***
     * Reading action
     * <p>
     * Read value from each characteristic
     */
    private void doReadAction() {
        // Takes the next feature off the list, maps it to its characteristic UUID and starts the
        // read; the reply arrives in onCharacteristicRead. An empty list ends the cycle with
        // READ_DONE after 500 ms.
        try {
            if (readList.size() == 0) {
                curAction = ACTION_GATT_NOTHING;
                int delay = 500;
                Log.d("DELAY", delay + "ms");
                readHandler.sendEmptyMessageDelayed(MESSAGE_READ_DONE, delay);
                return;
            }

            actionFeature = readList.get(0);
            readList.remove(0);

            String readUUID;

            switch (actionFeature) {
                case FEATURE_TEMPERATURE:
                    readUUID = BLEGattAttributes.ROOM_TEMPERATURE_CHARACTERISTIC;
                    break;
                case FEATURE_ZONE_ID:
                    readUUID = BLEGattAttributes.ZONE_ID_CHARACTERISTIC;
                    break;
                case FEATURE_SET_POINT:
                    readUUID = BLEGattAttributes.SET_POINT_CHARACTERISTIC;
                    break;
                case FEATURE_AVAILABLE_MODE:
                    readUUID = BLEGattAttributes.AVAILABLE_MODE_CHARACTERISTIC;
                    break;
                case FEATURE_CELSIUS:
                    readUUID = BLEGattAttributes.CELSIUS_CHARACTERISTIC;
                    break;
                case FEATURE_MODE_OPERATION:
                    readUUID = BLEGattAttributes.MODE_OPERATION_CHARACTERISTIC;
                    break;
                case FEATURE_UNIT_ID:
                    readUUID = BLEGattAttributes.UNIT_ID_CHARACTERISTIC;
                    break;
                default:
                    finishGATT();
                    curAction = ACTION_GATT_NOTHING;
                    readHandler.sendEmptyMessageDelayed(MESSAGE_READ_DONE, 500);
                    return;
            }

            if (devPointer == -1) {
                finishGATT();
                curAction = ACTION_GATT_NOTHING;
                readHandler.sendEmptyMessageDelayed(MESSAGE_READ_DONE, 500);
                return;
            }

            BLEObject object = settings.connectedDevices.get(devPointer);
            // When no thermostat service has the characteristic or no connection is open, the loop
            // ends with no read started and no message queued, so only the checker's six-second
            // timeout takes the cycle further.
            for (int i = 0; i < object.bleServiceList.size(); i++) {
                BluetoothGattService service = object.bleServiceList.get(i);
                String serviceUUID = service.getUuid().toString().toLowerCase();

                if (serviceUUID.equals(BLEGattAttributes.THERMOSTAT_SERVICE.toLowerCase())) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(readUUID));

                    if (characteristic != null && btGatt != null) {
                        actionStamp = timeStamp();
                        canClean = true;
                        if (btGatt != null)
                            btGatt.readCharacteristic(characteristic);
                        else
                            canClean = false;
                        return;
                    } else
                        Log.d("READ", "UUID - " + readUUID + ", Index - 2");
                }
            }
        } catch (Exception e) {
            finishGATT();
            curAction = ACTION_GATT_NOTHING;
            readHandler.sendEmptyMessageDelayed(MESSAGE_READ_DONE, 500);
        }
    }

    /*----------------------------------------------------------------------------------*/

    private void finishGATT() {
    }

    /**
     * Asks the current connection to disconnect without closing it; both callers close it
     * themselves straight after.
     */
    private void disconnectOnClose() {
        if (btGatt == null || btAdapter == null) {
            Log.e("DISCONNECT", "Gatt not initialized!");
            return;
        }
        btGatt.disconnect();
    }

    /*--------------------------------Timer--------------------------------------*/

    private Timer cleanerTimer = null;
    private TimerTask cleanerTask = null;

    /**
     * Starts, only once, a Timer task that runs every five seconds after a two-second delay. It
     * marks devices with more than two failed attempts as disconnected and asks the view to
     * refresh, running on the Timer's thread.
     */
    public void startCleaner() {
        if (cleanerTimer == null) {
            cleanerTask = new TimerTask() {
                @Override
                public void run() {
                    if (isOperating)
                        return;
                    for (int i = 0; i < UserSettings.getInstance().connectedDevices.size(); i++) {
                        BLEObject object = UserSettings.getInstance().connectedDevices.get(i);
                        int time = timeStamp();
                        if (object.tries > 2) {
                            object.isDisconnected = true;
                            object.tries = 0;
                            Log.d("REMOVE", "A device is disconnected from list! " + object.macAddr + "," + time + "," + object.timestamp);
                            callbackHandler.sendEmptyMessage(MainActivity.MESSAGE_VIEW_REFRESH);
                        }
                    }
                }
            };
            cleanerTimer = new Timer();
            cleanerTimer.schedule(cleanerTask, SCAN_PERIOD, 5000);
        }
    }

    /**
     * Cancels the task and timer and clears both fields so startCleaner can create them again.
     */
    private void killCleaner() {
        if (cleanerTask != null)
            cleanerTask.cancel();
        cleanerTask = null;

        if (cleanerTimer != null)
            cleanerTimer.cancel();
        cleanerTimer = null;
    }

    private Timer checkTimer = null;
    private TimerTask checkTask = null;

    /**
     * Starts, only once, a Timer task every 1250 ms that restarts a stalled cycle. A stall is more
     * than six seconds since actionStamp while not paused: with actionStamp at 100 the test first
     * passes at 107, so recovery comes seven to about eight seconds after the last progress.
     */
    public void startChecker() {
        if (checkTimer == null) {
            checkTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        int currentStamp = timeStamp();
                        if (currentStamp - actionStamp > 6 && actionStamp > 0 && !isPaused) {
                            // Called with whatever connection btGatt holds; with a null connection
                            // refreshDeviceCache only logs.
                            refreshDeviceCache(btGatt);
                            Log.d("CHECK", "Time is out! Init all!");
                            Log.d("CHECK", "Connected devices -> " + settings.connectedDevices.size());
                            // actionStamp moves to now so the same stall is not handled again on
                            // the next tick; with devPointer -1 nothing more happens.
                            actionStamp = currentStamp;
                            if (devPointer != -1) {
                                BLEObject bleObject = settings.connectedDevices.get(devPointer);
                                // The stalled device gets one more failed attempt, and its GATT
                                // cache is refreshed and the cycle state reset before
                                // MESSAGE_ACTION_DONE starts a new cycle.
                                bleObject.tries++;
                                Log.d("CHECK", "Failed times - " + bleObject.tries + ", " + bleObject.macAddr);
                                btGatt = bleObject.btGatt;
                                refreshDeviceCache(btGatt);
                                finishGATT();
                                initAll();
                                Message msg = new Message();
                                msg.what = MESSAGE_ACTION_DONE;
                                msg.obj = "checkTask() / Failed on connecting device";
                                mainHandler.sendMessage(msg);
                                callbackHandler.sendEmptyMessage(MainActivity.MESSAGE_VIEW_REFRESH);
                            }
                        }
                    } catch (Exception e) {
                        Log.d("CHECK", "Exception - " + e.getLocalizedMessage());
                    }
                }
            };
            checkTimer = new Timer();
            checkTimer.schedule(checkTask, 0, CHECK_PERIOD);
        }
    }

    /**
     * Cancels the task and timer and clears both fields so startChecker can create them again.
     */
    private void killChecker() {
        if (checkTask != null)
            checkTask.cancel();
        checkTask = null;

        if (checkTimer != null)
            checkTimer.cancel();
        checkTimer = null;
    }

    private boolean bStartCatching = false;

    public void startCatcher() {
        if (!bStartCatching) {
            // Replaces the process-wide default handler for every thread, once. Any crash clears
            // connectedDevices and sends MESSAGE_ERROR_OPERATION, then goes on to the handler it
            // replaced.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    handleException(e);
                    if (previous != null)
                        previous.uncaughtException(thread, e);
                }
            });
            bStartCatching = true;
        }
    }

    /*-------------------------------CallBack Methods--------------------------------------*/

    private final BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {
        // Only logged; nothing in this class turns on notifications.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.d("GATT_CHANGE", "Characteristic Changed!");
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            try {
                // While paused, only disconnects are handled, so a connection that completes
                // during a pause gets no service discovery.
                if (isPaused && newState != BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("STATE", "App is in paused state! Do nothing!");
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    actionStamp = timeStamp();
                    Log.d("GATT_STATE", "CONNECTED SUCCESSFULLY!");
                    // Attempts to discover services after successful connection.
                    gatt.discoverServices();

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Disconnect: clears the connection reference of the matching entry, removes
                    // that entry if its MAC equals removeDeviceMAC, and closes the connection. It
                    // then scores the outstanding action through checkResult when canClean is set,
                    // or else resets the cycle and restarts it after 500 ms.
                    actionStamp = timeStamp();
                    String macAddr = gatt.getDevice().getAddress();
                    Log.d("GATT_STATE", "DISCONNECTED - " + macAddr + " " + removeDeviceMAC);

                    for (int i = 0; i < settings.connectedDevices.size(); i++) {
                        BLEObject object = settings.connectedDevices.get(i);
                        if (object.macAddr.equals(macAddr)) {
                            object.btGatt = null;
                            if (object.macAddr.equals(removeDeviceMAC)) {
                                removeDeviceMAC = "";
                                settings.connectedDevices.remove(i);
                                callbackHandler.sendEmptyMessage(MainActivity.MESSAGE_VIEW_REFRESH);
                            }
                        }
                    }
                    // Closes the callback's own connection. The current field is cleared only when it
                    // is that connection, since another device may have been selected in between.
                    gatt.close();
                    if (btGatt == gatt)
                        btGatt = null;

                    if (canClean) {
                        canClean = false;
                        checkResult();
                    } else {
                        curAction = ACTION_GATT_NOTHING;
                        finishGATT();
                        int delay = 500;
                        Log.d("DELAY", delay + "ms");
                        Message msg = new Message();
                        msg.what = MESSAGE_ACTION_DONE;
                        msg.obj = "onConnectionStateChange() / Gatt disconnected";
                        mainHandler.sendMessageDelayed(msg, delay);
                    }
                }
            } catch (Exception e) {
                Log.d("STATE", "Exception - " + e.getLocalizedMessage());
                curAction = ACTION_GATT_NOTHING;
                finishGATT();
                int delay = 500;
                Log.d("DELAY", delay + "ms");
                Message msg = new Message();
                msg.what = MESSAGE_ACTION_DONE;
                msg.obj = "onConnectionStateChange() / Gatt disconnected";
                mainHandler.sendMessageDelayed(msg, delay);
            }
        }

        // Stores the discovered services on the device being acted on and moves on to doAction.
        // With devPointer -1 the device is looked up by MAC first. A MAC that matches no entry, or
        // not the pointed entry, stops here with nothing queued, leaving recovery to the checker.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            try {
                if (isStopped)
                    return;

                Log.d("SERVICE", "Service discovered successfully!");
                String macAddr = gatt.getDevice().getAddress();

                if (devPointer < 0) {
                    for (int i = 0; i < settings.connectedDevices.size(); i++) {
                        BLEObject object = settings.connectedDevices.get(i);
                        if (object.macAddr.equals(macAddr)) {
                            devPointer = i;
                            break;
                        }
                    }
                    if (devPointer < 0) {
                        Log.d("DISCONNECT", "MAC is not matched!");
                        finishGATT();
                        return;
                    }
                }

                BLEObject object = settings.connectedDevices.get(devPointer);
                actionStamp = timeStamp();

                if (macAddr.equals(object.macAddr)) {
                    object.bleServiceList = gatt.getServices();

                    // canClean is cleared, so a disconnect between here and the first read or
                    // write restarts the cycle without counting a failed attempt.
                    canClean = false;
                    mainHandler.sendEmptyMessage(MESSAGE_ACTION_CONNECTED);
                } else {
                    Log.d("DISCONNECT", "MAC is not matched!");
                    finishGATT();
                }
            } catch (Exception e) {
                Log.d("SERVICE", "Exception - " + e.getLocalizedMessage());
            }

        }

        // Decodes the reply into the field chosen by actionFeature, then calls checkResult for the
        // next step. isActionDone is set before the status test, so any reply resets tries, failed
        // or not. Empty data or a devPointer past the end of the list skip the decoding.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            isActionDone = true;
            actionStamp = timeStamp();
            actionTimes = 0;

            if (isStopped)
                return;

            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                if (data.length == 0) {
                    checkResult();
                    return;
                }

                BLEObject object;
                try {
                    object = UserSettings.getInstance().connectedDevices.get(devPointer);
                } catch (Exception e) {
                    Log.d("SERVICE", "Exception - " + e.getLocalizedMessage());
                    checkResult();
                    return;
                }
                int mode;
                switch (actionFeature) {
                    case FEATURE_TEMPERATURE:
                        // Temperature and set point are the first byte as a signed value.
                        object.temperature = data[0];
                        Log.d("TEMPERATURE", "" + object.temperature);
                        break;
                    case FEATURE_ZONE_ID:
                        object.zoneName = byte2String(data, 7);
                        Log.d("ZONE_ID", object.zoneName);
                        break;
                    case FEATURE_UNIT_ID:
                        // Example: the bytes {1, 23, 4} give "012304".
                        object.deviceID = byte2DecString(data, 3);
                        break;
                    case FEATURE_AVAILABLE_MODE:
                        // The mode list is rebuilt only when the number changes: {1, 0, 1} gives
                        // 5, which getModesList turns into HEAT GAS and HEAT.
                        mode = bin2Int(data);
                        if (mode != object.availableModes) {
                            object.availableModes = mode;
                            object.availModeList = getModesList(mode);
                            Log.d("AVAIL_MODE", "" + object.availableModes);
                        }
                        break;
                    case FEATURE_CELSIUS:
                        // Celsius only when the first byte is exactly 1; any other value sets it
                        // false.
                        object.bCelsius = (data[0] == 0x01);
                        Log.d("CELSIUS", "" + object.bCelsius);
                        break;
                    case FEATURE_SET_POINT:
                        object.setPoint = data[0];
                        Log.d("SET_POINT", "" + object.setPoint);
                        break;
                    case FEATURE_MODE_OPERATION:
                        // Up to 14 bytes read as characters.
                        object.currentMode = byte2String(data, 14);
                        break;
                    default:
                        break;
                }
                // Marks the device as just read, so getAction turns to the other devices first.
                object.timestamp = timeStamp();
            } else
                Log.d("READ", "Characteristic read failed!");
            checkResult();
        }

        // On success it clears the bWrite flag chosen by curWriteAction, so doWriteAction moves to
        // the next field. On failure only the device's timestamp is updated. Either way
        // checkResult then scores the attempt and queues WRITE_ONE.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            actionStamp = timeStamp();
            // Only a write that succeeded is done; a failed one counts as a failed attempt.
            isActionDone = status == BluetoothGatt.GATT_SUCCESS;
            actionTimes = 0;

            if (isStopped)
                return;

            try {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.d("WRITE", "Characteristic write failed!");
                    settings.connectedDevices.get(devPointer).timestamp = timeStamp();
                } else {
                    Log.d("WRITE", "Characteristic write finished successfully!");
                    BLEObject object = settings.connectedDevices.get(devPointer);
                    switch (curWriteAction) {
                        case 1:
                            object.bWriteName = false;
                            break;
                        case 2:
                            object.bWriteCurMode = false;
                            break;
                        case 3:
                            object.bWriteSetPoint = false;
                            break;
                        default:
                            break;
                    }
                }
                writeData = null;
            } catch (Exception e) {
                Log.d("WRITE", "Characteristic write failed!");
            }
            checkResult();
        }
    };

    /**
     * Runs on the thread that threw, from the default handler set by startCatcher. It reports the
     * error to the activity, empties connectedDevices and resets the cycle state, and leaves
     * registeredDevices as it is.
     */
    private void handleException(Throwable e) {
        Log.d("Exception", "Exception occurred!");
        e.printStackTrace();

        Message msg = new Message();
        msg.what = MainActivity.MESSAGE_ERROR_OPERATION;
        msg.obj = "An exception occurred! App is restarting..";
        if (callbackHandler != null) {
            callbackHandler.sendMessage(msg);
        }

        settings.connectedDevices.clear();
        initAll();
    }

    /*----------------------------------------------------------------------------------*/

    /*----------------------------------Service-----------------------------------*/

    private void refreshDeviceCache(BluetoothGatt gatt) {
        // A null gatt throws inside the try and is only logged, as is any failure to find or call
        // the method.
        try {
            // BluetoothGatt.refresh() is hidden, so it is called by name.
            gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            Log.d("REFRESH_CACHE", "Exception - " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns the cycle to idle so the next MESSAGE_ACTION_DONE can start a new one. Setting
     * actionStamp to now restarts the checker's six-second window.
     */
    private void initAll() {
        canClean = false;
        curAction = ACTION_GATT_NOTHING;
        actionFeature = 0;
        actionStamp = timeStamp();
    }

    /**
     * Skipped when no callback handler has been set.
     */
    private void refreshView() {
        if (callbackHandler != null) {
            Log.d("REFRESH", "View is being refreshed!");
            callbackHandler.sendEmptyMessage(MainActivity.MESSAGE_VIEW_REFRESH);
        }
    }

    /**
     * Example: {0x0A, 0xFF} becomes "0AFF". The width of two digits per byte keeps the leading
     * zero bytes that BigInteger would drop.
     */
    private static String byte2HexString(byte[] data) {
        return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
    }

    /**
     * Takes at most len bytes and casts each straight to a char, one byte per character; shorter
     * data gives a shorter string.
     */
    private static String byte2String(byte[] data, int len) {
        StringBuilder result = new StringBuilder();
        int last;
        if (data.length > len)
            last = len;
        else
            last = data.length;
        for (int i = 0; i < last; i++) {
            char ch = (char) data[i];
            result.append(ch);
        }
        return result.toString();
    }

    /**
     * Writes the signed value of each of the first len bytes, and values under 10 get a leading 0.
     */
    private static String byte2DecString(byte[] data, int len) {
        StringBuilder result = new StringBuilder();
        int last;
        if (data.length > len)
            last = len;
        else
            last = data.length;
        for (int i = 0; i < last; i++) {
            int ch = data[i];
            if (ch < 10)
                result.append('0');
            result.append(ch);
        }
        return result.toString();
    }

    /**
     * Shifts left and ORs in each byte, first byte highest, so bytes of 0 or 1 each become one
     * bit: {1, 0, 1} gives 5.
     */
    private static int bin2Int(byte[] data) {
        int value = 0;
        for (byte aData : data) value = (value << 1) | aData;
        return value;
    }

    /**
     * Whole seconds since the epoch. Device timestamps, actionStamp and the five- and six-second
     * limits all use this unit.
     */
    private static int timeStamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Walks the bits from bit 0 upward against modes from the last entry backward, stopping once
     * no set bits remain, so the result lists modes from the highest index down. Example: 5,
     * binary 101, gives HEAT GAS then HEAT. Zero or a negative value gives an empty array.
     */
    private static String[] getModesList(int nAvailModes) {
        ArrayList<String> aryList = new ArrayList<>();
        for (int index = modes.length - 1; nAvailModes > 0 && index >= 0; index--) {
            int avail = nAvailModes & 1;
            nAvailModes = nAvailModes >> 1;
            if (avail == 1)
                aryList.add(modes[index]);
        }
        String[] aryData = new String[aryList.size()];
        for (int i = aryList.size() - 1; i >= 0; i--)
            aryData[i] = aryList.get(i);
        return aryData;
    }
}
