// Stand-in for Minecraft 1.20.1's TranslatableTextContent (intermediary net.minecraft.class_2588): key, arguments and
// a translation table the host fills (e.g. from assets/*/lang/en_us.json).
package net.minecraft;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class class_2588 implements class_7417 {
    public static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final Object[] args;

    public class_2588(String key, Object... args) {
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    public String method_11022() {
        return key;
    }

    public Object[] method_11023() {
        return args;
    }

    @Override
    public String asString() {
        // The template is looked up in TRANSLATIONS on every call, with none of the fallback text
        // that Minecraft's content can carry. A key missing from the table gives the key itself,
        // as it does in Minecraft when no fallback is set.
        String template = TRANSLATIONS.getOrDefault(key, key);
        try {
            return format(template, args);
        } catch (IllegalArgumentException e) {
            return template;
        }
    }

    static String format(String template, Object[] args) {
        StringBuilder out = new StringBuilder();
        Matcher matcher = ARG.matcher(template);
        int next = 0;
        int end = 0;
        while (matcher.find()) {
            out.append(template, end, matcher.start());
            end = matcher.end();
            String type = matcher.group(2);
            if ("%".equals(type) && matcher.group(1) == null) {
                out.append('%');
                continue;
            }
            if (!"s".equals(type)) throw new IllegalArgumentException("Unsupported format: " + matcher.group());
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) throw new IllegalArgumentException("No argument " + (index + 1));
            Object arg = args[index];
            out.append(arg instanceof class_5348 text ? text.getString() : String.valueOf(arg));
        }
        out.append(template.substring(end));
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2588 t && t.key.equals(key) && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
