// Stand-in for Minecraft 1.20.1's Text (intermediary net.minecraft.class_2561), with its JSON Serializer: only what the mod calls.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.List;

public interface class_2561 extends class_5348 {
    class_7417 method_10851();

    class_2583 method_10866();

    List<class_2561> method_10855();

    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(method_10851().asString());
        for (class_2561 sibling : method_10855()) out.append(sibling.getString());
        return out.toString();
    }

    /**
     * Every sibling is copied in turn here. Minecraft's copy puts the same sibling objects into a
     * new list, so changing a sibling of the copy there also changes the original.
     */
    default class_5250 method_27661() {
        class_5250 copy = new class_5250(method_10851(), method_10866());
        for (class_2561 sibling : method_10855()) copy.method_10852(sibling.method_27661());
        return copy;
    }

    static class_5250 method_43473() {
        return new class_5250(new class_2585(""), class_2583.EMPTY);
    }

    static class_5250 method_43470(String text) {
        return new class_5250(new class_2585(text), class_2583.EMPTY);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(new class_2588(key), class_2583.EMPTY);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(new class_2588(key, args), class_2583.EMPTY);
    }

    class class_2562 {
        private class_2562() {
        }

        public static String method_10867(class_2561 text) {
            return toJson(text).toString();
        }

        private static JsonObject toJson(class_2561 text) {
            JsonObject json = new JsonObject();
            if (text.method_10851() instanceof class_2588 translatable) {
                json.addProperty("translate", translatable.method_11022());
                if (translatable.method_11023().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : translatable.method_11023()) {
                        if (arg instanceof class_2561 inner) with.add(toJson(inner));
                        else if (arg instanceof Number number) with.add(new JsonPrimitive(number));
                        else if (arg instanceof Boolean bool) with.add(new JsonPrimitive(bool));
                        else with.add(String.valueOf(arg));
                    }
                    json.add("with", with);
                }
            } else {
                json.addProperty("text", text.method_10851().asString());
            }
            Integer color = text.method_10866().color();
            if (color != null) json.addProperty("color", String.format("#%06X", color));
            if (!text.method_10855().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (class_2561 sibling : text.method_10855()) extra.add(toJson(sibling));
                json.add("extra", extra);
            }
            return json;
        }
    }
}
