/*
 * Wraps a Gson JsonElement so callers can walk parsed JSON and read values without null checks or
 * exceptions. parse turns text into a wrapper, getChild steps into object keys, and the get/opt
 * readers convert a primitive leaf to a value, or return null or a caller default when the leaf is
 * absent or has the wrong type. Failed parses and lookups return the shared getInstance wrapper,
 * whose json is null, so a chain such as parse(s).getChild("a").optInt(0) always reaches its end.
 */
package com.zenletia.sdk.base.log;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

/**
 * json 对象工具类
 */
public class JsonWrapper {

    /**
     * Shared wrapper holding null; every failed lookup or parse returns it to mean "no value".
     */
    public static JsonWrapper instance;

    /**
     * json对象
     */
    public JsonElement json;


    public JsonWrapper(JsonElement json) {
        this.json = json;
    }

    /**
     * 获取实例
     */
    public static JsonWrapper getInstance() {
        // Double-checked creation: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (JsonWrapper.class) {
                if (instance == null) {
                    instance = new JsonWrapper(null);
                }
            }
        }
        return instance;
    }

    /**
     * 合并多个JsonWrapper，数组与数组合并，对象与对象合并
     */
    public static JsonWrapper merge(JsonWrapper source, JsonWrapper... others) {
        //判断数据源是否为空
        if (source == null || source.getJson() == null) {
            // A missing source gives null, not the shared empty wrapper, so callers of merge must
            // check the result.
            return null;
        }
        //判断是不是数组
        if (source.getJson().isJsonArray()) {
            // Elements go into a new array, so the source array is not extended; any entry in
            // others that is not an array is skipped.
            JsonArray jsonArray = new JsonArray();
            jsonArray.addAll(source.getJson().getAsJsonArray());//添加到这个数组中
            //判断 另辅助数据是否有值
            if (others != null && others.length > 0) {
                for (JsonWrapper other : others) {
                    if (other.getJson() != null && other.getJson().isJsonArray()) {
                        jsonArray.addAll(other.getJson().getAsJsonArray());//添加到这个数组中
                    }
                }
            }
            return new JsonWrapper(jsonArray);
        }
        //判断是不是对象
        if (source.getJson().isJsonObject()) {
            //创建一个jsonobject
            JsonObject sourceJSONObject = new JsonObject();
            //将整个source 放到这个object中
            putAll(sourceJSONObject, source.getJson().getAsJsonObject());
            //判断 另辅助数据是否有值
            if (others != null && others.length > 0) {
                // Objects are copied key by key in argument order, so a later key wins: {"a":1}
                // merged with {"a":2,"b":3} gives {"a":2,"b":3}.
                for (JsonWrapper other : others) {
                    if (other.getJson() != null && other.getJson().isJsonObject()) {
                        //同样放入整个 辅助数据
                        putAll(sourceJSONObject, other.getJson().getAsJsonObject());
                    }
                }
            }
            return new JsonWrapper(sourceJSONObject);
        }
        // Reached for a primitive or JsonNull source.
        return null;
    }


    /**
     * 解析json
     */
    public static JsonWrapper parse(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                // Null or empty input, or any parse exception, yields the shared empty wrapper.
                JsonElement json = new Gson().fromJson(jsonStr, JsonElement.class); //解析成JsonElement 对象
                return new JsonWrapper(json);
            } catch (Exception ignored) {
            }
        }
        return JsonWrapper.getInstance();
    }

    /**
     * 获取对象中指定键的子元素，不存在时返回空实例
     */
    public JsonWrapper getChild(String key) {
        //判断原数据是否对象
        if (this.json != null && this.json.isJsonObject()) {
            //从原数据获取json 子对象
            JsonElement jsonElement = this.json.getAsJsonObject().get(key);
            //如果子对象有值 则返回该对象
            if (jsonElement != null) {
                return new JsonWrapper(jsonElement);
            }
        }
        // Returned when this is not an object or the key is absent, so chained lookups never
        // return null.
        return JsonWrapper.getInstance();
    }


    /**
     * 获取json所代表的对象
     */
    public JsonElement getJson() {
        return json;
    }

    /**
     * 获取字符串 将相应的类型转成字符串
     */
    public String getAsString() {
        try {
            if (json != null && json.isJsonPrimitive()) {
                return json.getAsJsonPrimitive().getAsString();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * 获取整数
     */
    public Integer getInteger() {
        try {
            if (json != null && json.isJsonPrimitive()) {
                // getAsInt truncates numbers and parses numeric text, so 3.7 gives 3 and "12"
                // gives 12; text such as "abc" throws inside the try and yields null.
                return json.getAsJsonPrimitive().getAsInt();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * 返回 json所代表的对象转成int输出，失败时返回默认值
     */
    public int optInt(int defaultValue) {
        try {
            if (json != null && json.isJsonPrimitive()) {
                return json.getAsJsonPrimitive().getAsInt();
            }
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    /**
     * json所代表的对象转成long输出，失败时返回默认值
     */
    public long optLong(long defaultValue) {
        try {
            if (json != null && json.isJsonPrimitive()) {
                return json.getAsJsonPrimitive().getAsLong();
            }
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    /**
     * json所代表的对象转成boolean输出，失败时返回默认值
     */
    public boolean optBoolean(boolean defaultValue) {
        try {
            if (json != null && json.isJsonPrimitive()) {
                // Non-boolean primitives are parsed as text, so "true" gives true while 1 or "yes"
                // give false; the default applies when json is null or not a primitive.
                return json.getAsJsonPrimitive().getAsBoolean();
            }
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    @Override
    public String toString() {
        if (json != null) {
            return json.toString();
        }
        // A wrapper holding null prints as the JSON literal null.
        return JsonNull.INSTANCE.toString();
    }

    /**
     * 将src中的键值对全部添加到dest中
     */
    public static void putAll(JsonObject dest, JsonObject src) {
        //获取src的键值对集合
        Set<Map.Entry<String, JsonElement>> srcItems = src.entrySet();

        //将键值对中每一个元素 put到 dest中
        for (Map.Entry<String, JsonElement> item : srcItems) {
            // add replaces an existing key, so values from src overwrite those already in dest.
            dest.add(item.getKey(), item.getValue());
        }
    }
}
