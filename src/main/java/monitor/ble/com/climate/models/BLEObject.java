/*
 * Mutable record for one thermostat: its identity and pairing values, its last read climate
 * values, connection bookkeeping, the Android Bluetooth handles, and pending writes.
 */
package monitor.ble.com.climate.models;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public class BLEObject {
    public String macAddr = "";
    public String bleName = "";
    public int pinCode = 0;
    public String zoneName = "";
    public String deviceID = "";
    /**
     * Starts at 0xFF (255) rather than 0 until a reading replaces it.
     */
    public int temperature = 0xFF;
    public int setPoint = 0x00;
    public boolean bCelsius = false;
    public String currentMode = "";
    public int availableModes = 0;
    public String[] availModeList = null;

    public int timestamp = 0;
    public int tries = 0;
    public boolean isDisconnected = true;

    /**
     * These Android handles are not set by this class.
     */
    public BluetoothDevice bleDevice;
    public BluetoothGatt btGatt;
    public List<BluetoothGattService> bleServiceList;

    /**
     * Each bWrite flag pairs with the w-prefixed field after it, which holds the value to send.
     */
    public boolean bWriteName = false;
    public String wZoneName = "";
    public boolean bWriteSetPoint = false;
    public int wSetPoint = 0;
    public boolean bWriteCurMode = false;
    public String wCurMode = "";

}
