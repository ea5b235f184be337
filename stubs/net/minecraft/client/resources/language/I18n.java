// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1): client translation lookup, written from the mod's calls; not the real class.
package net.minecraft.client.resources.language;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;

/**
 * Answers from the mod's en_us.json on the classpath (which also carries the few vanilla keys the
 * mod uses), loaded once on first use. An unknown key answers the key itself.
 */
public final class I18n {
    private static final String LANG_FILE = "assets/analogleverdrag/lang/en_us.json";
    /** The argument forms a translation may use: %s, %1$s and a literal %%. */
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private static Map<String, String> table;

    private I18n() {
    }

    public static String get(String key, Object... args) {
        return format(translations().getOrDefault(key, key), args == null ? new Object[0] : args);
    }

    public static boolean exists(String key) {
        return translations().containsKey(key);
    }

    /**
     * Fills %s in order and %N$s by 1-based index; a Component argument is shown by its
     * getString(). Any other form, or an index with no argument, is left as written.
     */
    private static String format(String pattern, Object[] args) {
        Matcher m = ARGUMENT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replacement = m.group();
            if ("%".equals(m.group(2)) && m.group(1) == null) {
                replacement = "%";
            } else if ("s".equals(m.group(2))) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (index >= 0 && index < args.length) {
                    replacement = argumentText(args[index]);
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String argumentText(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    private static synchronized Map<String, String> translations() {
        if (table == null) {
            table = load();
        }
        return table;
    }

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        ClassLoader loader = I18n.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(LANG_FILE)) {
            if (in == null) return Collections.emptyMap();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    map.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read " + LANG_FILE, e);
        }
        return Collections.unmodifiableMap(map);
    }
}
