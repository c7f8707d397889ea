package com.landicorp.android.mpos.reader.util;

import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;

/**
 * Stand-in for the Landi reader SDK (not available here): builds the BasicReader parameters that
 * LandiMPOS hands on.
 */
public class MposLibUtils {

    /** A PIN entry on the reader keypad for the card pan. */
    public static MPosInputPinDataIn createMPosInputPinDataIn(byte mode, byte keyIndex, byte timeout,
            byte[] amount, String pan) {
        MPosInputPinDataIn in = new MPosInputPinDataIn();
        in.setPan(pan);
        return in;
    }

    public static MPosAID parseAid(byte[] version, byte[] data) {
        return new MPosAID();
    }

    public static MPosAddPublicKeyParameter parsePublicKey(byte[] version, byte[] data) {
        return new MPosAddPublicKeyParameter();
    }
}
