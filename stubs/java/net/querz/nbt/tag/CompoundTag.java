// Stand-in for Querz NBT's CompoundTag: a compound of string tags.
package net.querz.nbt.tag;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds string tags only, unlike Querz NBT, whose compound takes tags of any type.
 */
public class CompoundTag {
    private final Map<String, String> strings = new LinkedHashMap<>();

    public void putString(String key, String value) {
        strings.put(key, value);
    }

    public Map<String, String> strings() {
        return strings;
    }

    public String valueToString() {
        JSONObject value = new JSONObject();
        strings.forEach((key, string) -> value.put(key, new JSONObject().put("type", "StringTag").put("value", string)));
        return value.toString();
    }
}
