/*
 * Small replacement for the androidvcard library's ContactStruct: a contact's name and phones, as
 * VCardComposer writes them.
 */
package com.androidvcard.android.syncml.pim.vcard;

import java.util.ArrayList;
import java.util.List;

public class ContactStruct {

    public String name;
    public List<PhoneData> phoneList = new ArrayList<>();

    public static class PhoneData {
        public int type;
        public String data;
        public String label;
        public boolean isPrimary;
    }

    /**
     * type is one of Android's phone types (1 home, 2 mobile, 3 work).
     */
    public void addPhone(int type, String data, String label, boolean isPrimary) {
        PhoneData phone = new PhoneData();
        phone.type = type;
        phone.data = data;
        phone.label = label;
        phone.isPrimary = isPrimary;
        phoneList.add(phone);
    }
}
