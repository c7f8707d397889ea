package com.bramelin.mobile.nfc;

import android.nfc.tech.IsoDep;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import stubs.reader.CardReader;

/**
 * The contactless bank card a tester holds to the phone (a shadow of the phone's ISO-DEP link): it answers the
 * payment application's commands (select PPSE, select AID, get processing options, read record) from the card of the
 * card settings (stubs/card.properties): track 2, PAN, expiry, PAN sequence and the chip's cryptogram data.
 */
@Implements(IsoDep.class)
public class ContactlessCard extends ShadowBasicTagTechnology {

    private static final String AID = "A000000333010101";

    @Implementation
    protected void setTimeout(int timeout) {
    }

    @Implementation
    protected byte[] transceive(byte[] data) {
        CardReader card = new CardReader("NFC");
        String apdu = CardReader.hex(data);
        String answer;
        if (apdu.startsWith("00A404000E325041592E5359532E4444463031")) {
            answer = tlv("6F", tlv("84", "325041592E5359532E4444463031")
                    + tlv("A5", tlv("BF0C", tlv("61", tlv("4F", AID) + tlv("50", "50424F43")))));
        } else if (apdu.startsWith("00A40400" + "08" + AID)) {
            answer = tlv("6F", tlv("84", AID) + tlv("A5", tlv("50", "50424F43")
                    + tlv("9F38", "9F66049F02069F03069F1A0295055F2A029A039C019F3704")));
        } else if (apdu.startsWith("80A80000")) {
            Map<String, String> chip = CardReader.tlvMap(card.field55());
            answer = tlv("77", tlv("82", "7C00") + tlv("94", "08010100") + tlv("9F36", chip.get("9F36"))
                    + tlv("9F26", chip.get("9F26")) + tlv("9F27", chip.get("9F27")) + tlv("9F10", chip.get("9F10")));
        } else if (apdu.startsWith("00B2010C")) {
            String track2 = card.track2().replace('=', 'D');
            answer = tlv("70", tlv("57", track2.length() % 2 == 0 ? track2 : track2 + "F")
                    + tlv("5A", card.pan().length() % 2 == 0 ? card.pan() : card.pan() + "F")
                    + tlv("5F24", card.expiry() + "31") + tlv("5F34", card.panSeq().substring(1)));
        } else {
            return CardReader.hex("6D00");
        }
        return CardReader.hex(answer + "9000");
    }

    private static String tlv(String tag, String value) {
        int len = value.length() / 2;
        return tag + (len > 127 ? "81" : "") + String.format("%02X", len) + value;
    }
}
