/*
 * Parses response text as JSON, first decoding it when the parser was built with encrypt set.
 */
package com.zenletia.sdk.base.http;

import com.zenletia.sdk.base.log.EncodeUtils;
import com.zenletia.sdk.base.log.JsonWrapper;

public class DefaultResponseParser implements ResponseParser {
    public boolean encrypt;

    public DefaultResponseParser(boolean encrypt) {
        this.encrypt = encrypt;
    }

    @Override
    public ParseResult parse(String text) {
        String decoded = text;
        if(encrypt){
            decoded = EncodeUtils.decode(text);
        }
        ParseResult parseResult = new ParseResult();
        JsonWrapper json = JsonWrapper.parse(decoded);
        parseResult.parsed = json;
        // the raw text is kept so that it can be cached and parsed again
        parseResult.text = text;
        parseResult.cacheTime = getCacheTime(json);
        return parseResult;
    }

    /**
     * Returns 0 here; a subclass can override it to derive cacheTime from the parsed JSON.
     */
    public long getCacheTime(JsonWrapper wrapper) {
        return 0;
    }
}
