/*
 * A response parser whose cache time is the response's data.version number, falling back to 0 when
 * it is missing.
 */
package com.zenletia.internal.sdk.base;

import com.zenletia.sdk.base.http.DefaultResponseParser;
import com.zenletia.sdk.base.log.JsonWrapper;

public class ConfigParser extends DefaultResponseParser {
    public ConfigParser() {
        super(true);
    }

    @Override
    public long getCacheTime(JsonWrapper data) {
        return data.getChild("data")
                .getChild("version")
                .optLong(0);
    }
}
