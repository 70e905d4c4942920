/*
 * Serves parsed API responses from a database cache keyed by tag, cache tag and asset name, and
 * falls back to a text asset bundled with the app. load parses the stored text unless the row is
 * missing or was written under an older app version code. In either of those cases it reparses the
 * asset and stores a new row. save inserts a row or updates the existing one with the latest raw
 * text and version code.
 */
package com.zenletia.sdk.base.http;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.zenletia.internal.sdk.base.CacheDatabase;
import com.zenletia.internal.sdk.base.AppInfo;
import com.zenletia.sdk.base.bean.HttpApiCache;
import com.zenletia.sdk.base.log.StreamUtils;

import java.io.InputStream;

public class CachedLoader {
    public AssetManager assets;

    public CachedLoader(Context context) {
        assets = context.getAssets();
    }

    /**
     * Stores a row only when parsing succeeded, stamped with the current version code, so later
     * loads under the same version read the row instead of the asset.
     */
    private ParseResult loadAndCache(String assetName, String tag, String cacheTag, ResponseParser parser) {
        ParseResult parseResult = loadAsset(assetName, parser);
        if(parseResult != null){
            HttpApiCache cache = new HttpApiCache();
            cache.mainKey = tag;
            cache.extKey = cacheTag;
            cache.assetName = assetName;
            cache.version = AppInfo.getInstance().getVersionCode();
            cache.data = parseResult.text;
            cache.modTime = cache.creTime = System.currentTimeMillis();
            CacheDatabase.getInstance().saveApiCache(cache);
        }
        return parseResult;
    }

    /**
     * Returns null on any open, read or parse failure; the stream is closed in every case.
     */
    private ParseResult loadAsset(String assetName, ResponseParser parser) {
        InputStream stream = null;
        try {
            stream = assets.open(assetName);
            String content = new StreamUtils().readStream(stream);
            return parser.parse(content);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            StreamUtils.closeQuietly(stream);
        }
    }

    public ParseResult load(String tag, String cacheTag, String assetName, ResponseParser parser) {
        HttpApiCache cache = CacheDatabase.getInstance().queryApiCache(tag, cacheTag, assetName);
        if(cache == null){
            // Without an asset there is nothing to fall back on, so an uncached key yields null.
            if(!TextUtils.isEmpty(assetName)){
                return loadAndCache(assetName, tag, cacheTag, parser);
            }else{
                return null;
            }
        }
        int currVersion = AppInfo.getInstance().getVersionCode();
        // a newer app version reloads the bundled asset
        if(currVersion > cache.version){
            return loadAndCache(assetName, tag, cacheTag, parser);
        }else{
            return parser.parse(cache.data);
        }

    }

    public void save(String tag, String cacheTag, String assetName, ParseResult parseResult) {
        HttpApiCache cache = CacheDatabase.getInstance().queryApiCache(tag, cacheTag, assetName);
        if(cache == null){
            cache = new HttpApiCache();
            cache.mainKey = tag;
            cache.extKey = cacheTag;
            cache.assetName = assetName;
            cache.version = AppInfo.getInstance().getVersionCode();
            cache.data = parseResult.text;
            cache.modTime = cache.creTime = System.currentTimeMillis();
            CacheDatabase.getInstance().saveApiCache(cache);
        }else{
            int currVersion = AppInfo.getInstance().getVersionCode();
            // An existing row keeps its keys and gets the current version code and the new text.
            CacheDatabase.getInstance().updateApiCache(cache.id, currVersion, parseResult.text);
        }
    }
}
