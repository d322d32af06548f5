/*
 * Sets a Bluetooth pairing PIN by reflection, invoking the given class's public setPin(byte[]) on
 * the device with the PIN's UTF-8 bytes and returning its Boolean result.
 */
package com.example.zhang.blue;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * 通过反射调用蓝牙设备的隐藏方法
 */
public class ClsUtils {

    /**
     * 配对时自动填入 pin 码
     */
    public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String pin) throws Exception {
        Method setPinMethod = btClass.getMethod("setPin", byte[].class);
        return (Boolean) setPinMethod.invoke(btDevice, new Object[]{pin.getBytes("utf-8")});
    }
}
