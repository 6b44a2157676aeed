/*
 * Keeps the connected and registered device lists and a counter in one shared instance, so every
 * caller of getInstance works on the same lists.
 */
package monitor.ble.com.climate.globals;

import java.util.ArrayList;

import monitor.ble.com.climate.models.BLEObject;

public class UserSettings {
    public ArrayList<BLEObject> connectedDevices = new ArrayList<>();
    public ArrayList<BLEObject> registeredDevices = new ArrayList<>();
    public int itemCount=0;

    public final static int MAX_DEVICE = 3;

    private static UserSettings instance = null;
    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static UserSettings getInstance(){
        if(instance == null)
            instance = new UserSettings();
        return instance;
    }
}
