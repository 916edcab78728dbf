package com.mibenor.bt20lib;

import android.bluetooth.BluetoothDevice;

/**
 * Pairing calls made through the device's class, as BT20Manager's receiver asks for them. Each
 * throws what the call throws; the callers catch it.
 */
public class ClsUtils {

    public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        // getMethod finds only public methods; a missing one throws NoSuchMethodException.
        return (Boolean) btClass.getMethod("createBond").invoke(btDevice);
    }

    public static boolean setPairingConfirmation(Class<?> btClass, BluetoothDevice btDevice, boolean isConfirm)
            throws Exception {
        return (Boolean) btClass.getMethod("setPairingConfirmation", boolean.class).invoke(btDevice, isConfirm);
    }

    public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String pin) throws Exception {
        // The cast to Object passes the array as the one argument instead of spreading it as
        // varargs. getBytes uses the default charset.
        return (Boolean) btClass.getMethod("setPin", byte[].class).invoke(btDevice, (Object) pin.getBytes());
    }
}
