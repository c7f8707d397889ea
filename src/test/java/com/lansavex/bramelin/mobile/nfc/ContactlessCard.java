package com.lansavex.bramelin.mobile.nfc;

import android.nfc.tech.IsoDep;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import stubs.reader.CardReader;

/**
 * The bank card of the reader stand-ins' settings (stubs/card.properties) held to the phone: the IsoDep of a tag answers
 * the contactless payment commands as a quick-payment chip card does (select the payment environment, select its
 * application, get processing options with the cryptogram of the amount, read its record), from the card's data.
 */
@Implements(IsoDep.class)
public class ContactlessCard extends ShadowIsoDep {

    private static final String AID = "A000000333010101";

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) {
        CardReader card = new CardReader("");
        String c = CardReader.hex(apdu);
        String answer;
        if (c.startsWith("00A404000E")) {
            answer = tlv("6F", tlv("84", c.substring(10, 38)) + tlv("A5", tlv("BF0C", tlv("61", tlv("4F", AID)))));
        } else if (c.startsWith("00A40400")) {
            // the terminal data the card asks for: amount, unpredictable number, date, type
            answer = tlv("6F", tlv("84", AID) + tlv("A5", tlv("9F38", "9F02069F37049A039C01")));
        } else if (c.startsWith("80A80000")) {
            Map<String, String> chip = CardReader.tlvMap(card.chipData(c.substring(14, 26)));
            Map<String, String> options = new LinkedHashMap<String, String>();
            options.put("82", chip.get("82"));
            options.put("94", "08010100");
            for (String tag : new String[] { "9F26", "9F27", "9F10", "9F36" }) {
                options.put(tag, chip.get(tag));
            }
            answer = tlv("77", CardReader.tlv(options));
        } else if (c.startsWith("00B2010C")) {
            String track2 = card.track2().replace('=', 'D');
            answer = tlv("70", tlv("57", track2.length() % 2 == 0 ? track2 : track2 + "F") + tlv("5F34", card.panSeq()
                    .substring(card.panSeq().length() - 2)));
        } else {
            return CardReader.hex("6D00");
        }
        return CardReader.hex(answer + "9000");
    }

    protected static String tlv(String tag, String value) {
        Map<String, String> one = new LinkedHashMap<String, String>();
        one.put(tag, value);
        return CardReader.tlv(one);
    }
}
