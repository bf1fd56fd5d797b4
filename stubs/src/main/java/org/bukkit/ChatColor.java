// Stand-in for the Bukkit API (not served by any registry): only what BukkitLoader calls.
package org.bukkit;

public final class ChatColor {
    private static final String CODES = "0123456789abcdefklmnor";

    private ChatColor() {}

    /** Turns altColorChar before a colour or format code into the section sign that chat reads. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        StringBuilder text = new StringBuilder(textToTranslate);
        for (int i = 0; i + 1 < text.length(); i++) {
            char code = Character.toLowerCase(text.charAt(i + 1));
            if (text.charAt(i) == altColorChar && CODES.indexOf(code) >= 0) {
                text.setCharAt(i, '\u00A7');
                text.setCharAt(i + 1, code);
            }
        }
        return text.toString();
    }
}
