/*
 * Wraps a string-to-string HashMap in a Serializable holder; the map is stored and returned as is,
 * and stays null until set.
 */
package com.fenromex.story.mobile.android.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 让 HashMap 可以放进 Intent/Bundle 传递
 */
public class SerializableMap implements Serializable {
    private HashMap<String, String> map;

    public HashMap<String, String> getMap() {
        return map;
    }

    public void setMap(HashMap<String, String> map) {
        this.map = map;
    }
}
