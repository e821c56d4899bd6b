/*
 * Static helpers that look up an input device by id through InputDevice and report its name or its
 * source bitmask; the SOURCE_ constants are values callers can test that bitmask against.
 */
package com.mivilin.ignition.android.rc.ui.input;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;

@TargetApi( Build.VERSION_CODES.GINGERBREAD )
public class InputDeviceInfo
{  

    public static final int SOURCE_UNKNOWN     = 0x00000000;
    public static final int SOURCE_KEYBOARD    = 0x00000101;
    public static final int SOURCE_DPAD        = 0x00000201;
    public static final int SOURCE_MOUSE       = 0x00002002;
    public static final int SOURCE_TOUCHSCREEN = 0x00001002;
    public static final int SOURCE_TOUCHPAD    = 0x00100008;
    public static final int SOURCE_TRACKBALL   = 0x00010004;

    /**
     * Returns an empty string when no device matches the id or the id is -1.
     */
    public static final String getDeviceName( int deviceId )
    {
        String result = "";
        InputDevice inpDev = InputDevice.getDevice(deviceId);
        if (inpDev != null && deviceId != -1)
        {
            result = inpDev.getName();
        }
        return result;
    }

    /**
     * Returns the device's source bitmask, or SOURCE_UNKNOWN (0) for a null event or an unknown
     * device; test bits with & rather than ==, since a device can report several sources at once.
     */
    public static final int getDeviceType( KeyEvent event )
    {
        int result = SOURCE_UNKNOWN;

        if (event != null)
        {
            InputDevice idev = InputDevice.getDevice(event.getDeviceId());

            if (idev != null)
            {
                result = idev.getSources();
            }

        }

        return result;
    }
}
