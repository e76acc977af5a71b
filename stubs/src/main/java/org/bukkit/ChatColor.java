// Stand-in for the Minecraft server's API (Bukkit), not the real one: only what the plug-ins call.
package org.bukkit;

public enum ChatColor {
    RED('c'), GREEN('a'), GOLD('6'), YELLOW('e');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "[0-9A-FK-ORa-fk-or]";
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "" + COLOR_CHAR + code;
    }

    /** Turns altColorChar followed by a colour code (as in "&6") into a real colour code. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return text.replaceAll(java.util.regex.Pattern.quote(String.valueOf(altColorChar)) + "(?=" + CODES + ")",
                String.valueOf(COLOR_CHAR));
    }

    public static String stripColor(String text) {
        return text.replaceAll(COLOR_CHAR + CODES, "");
    }
}
