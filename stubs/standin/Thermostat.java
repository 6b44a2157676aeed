/*
 * Stand-in for a BLE thermostat: a device, so it is not rebuilt, only played through Robolectric's
 * Bluetooth shadows. One object is one thermostat with a MAC address and a state. While in range and
 * not connected it advertises a scan record holding BLEGattAttributes.ADVERTISING_PACKETS to each
 * LeScanCallback that the app has registered; it takes the connection that the app opens (the event
 * comes through the main looper), offers the thermostat service with its seven characteristics,
 * answers each read from its state and applies each write to it, while that connection stands. Out of
 * range it drops its connection, takes no new one and answers nothing. One with a passkey bonds first:
 * on its first connection the phone's Bluetooth stack asks the app for the PIN, and the thermostat
 * bonds only if the app set its passkey's two digits as bytes; else that connection drops.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import monitor.ble.com.climate.services.BLEGattAttributes;

public class Thermostat {
    private static final int ADVERTISING_PERIOD = 1000;
    private static final int PAIRING_TIME = 500;

    public final String mac;
    public final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(
            UUID.fromString(BLEGattAttributes.THERMOSTAT_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Map<UUID, byte[]> state = new HashMap<>();
    /** A 62-byte scan record that starts with the advertising packets. */
    private final byte[] record = new byte[62];
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean inRange = true;
    private BluetoothGatt connection;
    /** The passkey's two digits as bytes, null when the thermostat asks for no PIN. */
    private final byte[] pin;
    private boolean bonded = false;
    private boolean pairing = false;

    /**
     * @param temperature    room temperature, 0xFF for no reading
     * @param availableModes ten characters of 0 or 1, in the order of BLEManager's modes
     * @param passkey        two digits, or null for a thermostat that asks for no PIN
     */
    public Thermostat(String mac, String zoneName, int temperature, int setPoint, String mode,
                      String availableModes, boolean celsius, byte[] unitId, String passkey) {
        this.mac = mac;
        pin = passkey == null ? null : new byte[]{(byte) (passkey.charAt(0) - '0'), (byte) (passkey.charAt(1) - '0')};
        byte[] zone = zoneName.getBytes(StandardCharsets.US_ASCII);
        offer(BLEGattAttributes.ZONE_ID_CHARACTERISTIC, true, Arrays.copyOf(zone, Math.min(zone.length, 7)));
        offer(BLEGattAttributes.CELSIUS_CHARACTERISTIC, false, new byte[]{(byte) (celsius ? 1 : 0)});
        offer(BLEGattAttributes.SET_POINT_CHARACTERISTIC, true, new byte[]{(byte) setPoint});
        offer(BLEGattAttributes.ROOM_TEMPERATURE_CHARACTERISTIC, false, new byte[]{(byte) temperature});
        offer(BLEGattAttributes.MODE_OPERATION_CHARACTERISTIC, true, mode.getBytes(StandardCharsets.US_ASCII));
        byte[] modes = new byte[10];
        for (int i = 0; i < modes.length; i++)
            modes[i] = (byte) (availableModes.charAt(i) == '1' ? 1 : 0);
        offer(BLEGattAttributes.AVAILABLE_MODE_CHARACTERISTIC, false, modes);
        offer(BLEGattAttributes.UNIT_ID_CHARACTERISTIC, false, unitId);

        String packets = BLEGattAttributes.ADVERTISING_PACKETS;
        for (int i = 0; i < packets.length() / 2; i++)
            record[i] = (byte) Integer.parseInt(packets.substring(2 * i, 2 * i + 2), 16);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        mainHandler.post(advertising);
    }

    /** The thermostat's current value of one characteristic. */
    public byte[] value(String characteristicUUID) {
        return state.get(UUID.fromString(characteristicUUID));
    }

    public void away() {
        inRange = false;
        // The link drops at once here, while a real BLE link drops only after its supervision
        // timeout runs out.
        if (isConnected())
            shadowOf(connection).notifyDisconnection(mac);
    }

    public void back() {
        inRange = true;
    }

    /** The app's process ends: the phone drops the app's connection, and the thermostat is free again. */
    public void appClosed() {
        connection = null;
    }

    private void offer(String uuid, boolean writable, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | (writable ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0),
                BluetoothGattCharacteristic.PERMISSION_READ | (writable ? BluetoothGattCharacteristic.PERMISSION_WRITE : 0));
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        state.put(characteristic.getUuid(), value);
    }

    private boolean isConnected() {
        return pairing || connection != null && shadowOf(connection).isConnected();
    }

    private boolean answers(BluetoothGatt gatt) {
        return inRange && gatt == connection && isConnected();
    }

    /** A new gatt from the app's connectGatt: connects later, if in range and free. */
    private void accept(final BluetoothGatt gatt) {
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setGattCallback(new Link(shadowOf(gatt).getGattCallback()));
        mainHandler.post(() -> {
            if (!inRange || isConnected())
                return;
            connection = gatt;
            if (pin == null || bonded) {
                shadowOf(gatt).notifyConnection(mac);
                return;
            }
            pairing = true;
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
            mainHandler.postDelayed(() -> {
                pairing = false;
                bonded = Arrays.equals(shadowOf(device).getPin(), pin);
                if (bonded && inRange && gatt == connection)
                    shadowOf(gatt).notifyConnection(mac);
                else
                    shadowOf(gatt).notifyDisconnection(mac);
            }, PAIRING_TIME);
        });
    }

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            if (inRange && !isConnected()) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // The RSSI given is always -60, unlike a real device, whose signal strength varies
                // with distance.
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
                    callback.onLeScan(device, -60, record);
            }
            mainHandler.postDelayed(this, ADVERTISING_PERIOD);
        }
    };

    /** Stands between a gatt and the app's callback: reads and writes reach the thermostat only over its connection. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            if (!answers(gatt))
                return;
            characteristic.setValue(state.get(characteristic.getUuid()));
            app.onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!answers(gatt))
                return;
            state.put(characteristic.getUuid(), characteristic.getValue());
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
