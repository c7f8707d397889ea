package com.lansavex.bramelin.mobile.bbpos;

import com.bbpos.wisepad.WisePadController;

/**
 * Set by startEMV. The reply is sent by enterPin, which uses a fixed value.
 */
public abstract class onRequestPinEntryCallback {

    /**
     * callback method used to return pin event message
     * @param i result code
     * @param pinEntrySource where the PIN is entered
     */
    public abstract void callback(int i,  WisePadController.PinEntrySource pinEntrySource);
}
