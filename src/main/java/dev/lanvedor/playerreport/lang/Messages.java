/*
 * Loads a YAML language file from the plugin's data folder and turns its entries into chat-ready
 * text. Every lookup goes through getRaw, which falls back to a visible missing-key notice instead
 * of null. render substitutes {prefix} and translates hex and & colour codes. format also wraps
 * the result in the header and footer entries when the main config enables it. reload swaps in a
 * fresh configuration, so later lookups see the new values.
 */
package dev.lanvedor.playerreport.lang;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class Messages {

    /**
     * Matches a six-digit hex colour written as &#rrggbb or #rrggbb, case-insensitively; group 1
     * holds only the digits, so &#FF8800 yields FF8800.
     */
    private static final Pattern HEX_PATTERN =
            Pattern.compile("(?i)(?:&#|#)([0-9a-f]{6})");

    private final JavaPlugin plugin;
    private final String fileName;

    /**
     * Replaced as a whole by reload; each lookup reads whichever configuration is current at that
     * moment.
     */
    private FileConfiguration lang;

    public Messages(JavaPlugin plugin, String fileName) {
        this.plugin = plugin;
        this.fileName = fileName;
        reload();
    }

    public void reload() {
        File file = new File(plugin.getDataFolder(), fileName);
        lang = YamlConfiguration.loadConfiguration(file);
    }

    public String getRaw(String key) {
        // A missing key returns a red notice that names the key, so callers never need a null
        // check.
        return lang.getString(key, "&cMissing lang key: &f" + key);
    }

    public String get(String key) {
        return format(getRaw(key));
    }

    /**
     * Same as get but never adds the header and footer.
     */
    public String getPlain(String key) {
        return render(getRaw(key));
    }

    public List<String> getRawList(String key) {
        return lang.getStringList(key);
    }

    public List<String> getPlainList(String key) {
        List<String> out = new ArrayList<>();
        for (String line : getRawList(key)) {
            out.add(render(line));
        }
        return out;
    }

    public String format(String s) {
        if (s == null) return "";

        String out = render(s);

        // This switch is read from the plugin's main config on each call, not from the language
        // file.
        boolean hfEnabled = plugin.getConfig().getBoolean("messages.headerFooter.enabled", false);
        if (!hfEnabled) return out;

        // The header and footer are rendered separately; if either key is missing, its notice text
        // is not blank and so gets shown.
        String header = render(getRaw("header"));
        String footer = render(getRaw("footer"));

        StringBuilder sb = new StringBuilder();
        // Blank parts are left out along with their newline, so header H, message M and an empty
        // footer give "H\nM".
        if (!header.isBlank()) {
            sb.append(header).append("\n");
        }
        sb.append(out);
        if (!footer.isBlank()) {
            sb.append("\n").append(footer);
        }

        return sb.toString();
    }

    public String render(String input) {
        if (input == null) return "";

        // The prefix is colorized before it is substituted, and the whole string is colorized
        // again afterwards; a {prefix} inside the prefix entry itself is not expanded.
        String prefix = colorize(getRaw("prefix"));
        return colorize(input.replace("{prefix}", prefix));
    }

    /**
     * Hex codes are converted before & codes, so the & in &#rrggbb is consumed by the hex pass
     * rather than read as a legacy code.
     */
    private String colorize(String input) {
        if (input == null) return "";

        String s = input;

        Matcher m = HEX_PATTERN.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String hex = "#" + m.group(1);
            String repl;
            try {
                repl = ChatColor.of(hex).toString();
            } catch (Exception ex) {
                // If the colour cannot be built, the code is simply dropped from the text.
                repl = "";
            }
            // quoteReplacement keeps any $ or backslash in the colour string literal instead of
            // treating it as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(repl));
        }
        m.appendTail(sb);
        s = sb.toString();

        return org.bukkit.ChatColor.translateAlternateColorCodes('&', s);
    }
}
