package com.evlaren.max.postdata;

import java.util.IdentityHashMap;

/**
 * Keys are compared by reference, so equal strings from different instances become separate
 * entries. This allows repeated keys with the same text. Public, so that scripts can call addEntry.
 */
public class IdentityStringMap extends IdentityHashMap<String, String> {
    public void addEntry(String key, String value) {
        super.put(key, value);
    }
}
