/*
 * Small replacement for the androidvcard library's VCardComposer: writes a contact as vCard 3.0
 * text (RFC 2426).
 */
package com.androidvcard.android.syncml.pim.vcard;

import android.provider.ContactsContract.CommonDataKinds.Phone;

public class VCardComposer {

    private static final String CRLF = "\r\n";

    /**
     * Every version asked for is written as vCard 3.0.
     */
    public String createVCard(ContactStruct struct, int vcardVersion) {
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCARD").append(CRLF);
        // The vcardVersion argument is ignored in this stub, unlike the androidvcard library,
        // which writes VERSION:2.1 or VERSION:3.0 depending on the version constant passed.
        sb.append("VERSION:3.0").append(CRLF);
        String name = struct.name == null ? "" : escape(struct.name);
        sb.append("FN:").append(name).append(CRLF);
        sb.append("N:").append(name).append(";;;;").append(CRLF);
        for (ContactStruct.PhoneData phone : struct.phoneList) {
            sb.append("TEL;TYPE=").append(phoneType(phone.type));
            if (phone.isPrimary) {
                sb.append(",PREF");
            }
            sb.append(':').append(phone.data == null ? "" : escape(phone.data)).append(CRLF);
        }
        sb.append("END:VCARD").append(CRLF);
        return sb.toString();
    }

    private static String phoneType(int type) {
        switch (type) {
            case Phone.TYPE_HOME:
                return "HOME";
            case Phone.TYPE_MOBILE:
                return "CELL";
            case Phone.TYPE_WORK:
                return "WORK";
            default:
                return "VOICE";
        }
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n");
    }
}
