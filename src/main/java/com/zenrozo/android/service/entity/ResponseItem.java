/*
 * Immutable key and value pair that ServiceClient.toItems builds from each JSON list entry, where
 * a missing key or value becomes an empty string rather than null.
 */
package com.zenrozo.android.service.entity;

/**
 * One key and value of a service answer: a card key and the member's name, a card side and its
 * image URL, or a provider site.
 */
public class ResponseItem {

    private final String key;
    private final String value;

    public ResponseItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
