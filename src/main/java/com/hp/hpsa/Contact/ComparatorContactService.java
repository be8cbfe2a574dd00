/*
 * Orders ContactService objects in ascending order of their Sort string, read as an integer. An
 * empty or null Sort counts as Integer.MAX_VALUE, so those entries sort last.
 */
package com.hp.hpsa.Contact;

import android.text.TextUtils;

import java.util.Comparator;

/**
 * The comparator adapter to sort the List<ContactService> object.
 */

public class ComparatorContactService implements Comparator<ContactService> {
    @Override
    public int compare(ContactService contactService1, ContactService contactService2) {
        // A non-numeric Sort makes parseInt throw. Example: Sort "3" against an empty Sort
        // compares 3 with MAX_VALUE, so the first entry comes earlier.
        Integer sort1 = (TextUtils.isEmpty(contactService1.Sort)) ? Integer.MAX_VALUE : Integer.parseInt(contactService1.Sort);
        Integer sort2 = (!TextUtils.isEmpty(contactService2.Sort)) ? Integer.parseInt(contactService2.Sort) : Integer.MAX_VALUE;
        return sort1.compareTo(sort2);
    }
}
