/*
 * Immutable HTTP header name/value pair whose equality and hash combine both fields.
 */
package com.mbridge.msdk.foundation.same.net.header;

import android.text.TextUtils;

/**
 * HTTP头
 */
public final class Header {
    // 名称
    private final String name;
    // 值
    private final String value;

    public Header(String name, String value) {
        super();
        this.name = name;
        this.value = value;
    }

    /**
     * 获取名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取值
     */
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || this.getClass() != object.getClass()) {
            return false;
        }

        final Header header = (Header) object;
        // TextUtils.equals treats two nulls as equal and otherwise compares by content, so two
        // headers match only when both names and both values match.
        return (TextUtils.equals(this.name, header.name))
                && (TextUtils.equals(this.value, header.value));
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination: the name's hash is multiplied by 31, then the
        // value's hash is added.
        int result = name.hashCode();
        result = 31 * result + value.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Header" + "[name=" + name + "," + "value=" + value + "]";
    }
}
