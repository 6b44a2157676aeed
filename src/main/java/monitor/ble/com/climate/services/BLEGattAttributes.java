/*
 * Holds the UUID strings for the thermostat service, its characteristics and one descriptor, plus
 * an advertising packet in hex text, for matching against what a device exposes.
 */
package monitor.ble.com.climate.services;

public class BLEGattAttributes {
    /**
     * Written as hex characters, two per byte, not in UUID form.
     */
    public static String ADVERTISING_PACKETS = "02010611071F0681FA66C004A91B498046232728C904FFFFFFAA";
    public static String THERMOSTAT_SERVICE = "C9282723-4680-491B-A904-C066FA81061F";
    public static String ROOM_TEMPERATURE_CHARACTERISTIC = "382B4008-084A-4158-B378-66674091B1E2";
    public static String ZONE_ID_CHARACTERISTIC = "BEB89473-05FE-41A0-9896-2C082660F19A";
    public static String SET_POINT_CHARACTERISTIC = "09996813-FE7D-48CE-9B47-11634C80263C";
    /**
     * Written in the Bluetooth base UUID form with the 16-bit value 0x2906, the standard Valid
     * Range descriptor.
     */
    public static String VALID_RANGE_DESCRIPTOR ="00002906-0000-1000-8000-00805f9b34fb";
    public static String AVAILABLE_MODE_CHARACTERISTIC = "0575CDB7-D448-4BFF-BC53-3B900D2A829F";
    public static String MODE_OPERATION_CHARACTERISTIC = "9230A9EF-347C-4645-8FD9-CBB830D714BF";
    public static String CELSIUS_CHARACTERISTIC = "3016E3FC-1DBB-455E-B268-80750E36C950";
    public static String UNIT_ID_CHARACTERISTIC = "E21B2B2C-379E-4166-B835-C71EF7EADFDF";

}
