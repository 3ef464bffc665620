// Stand-in for the album host's colour helper: the host application can't be had from any registry.
package se.datadosen.util;

import java.awt.Color;
import java.util.Locale;

/** Reads colours written as HTML does. */
public class Colors {

    /**
     * @param s "#rrggbb", "rrggbb" or a colour name of java.awt.Color, such as white, black or gray
     * @throws IllegalArgumentException for any other text
     */
    public static Color getHTMLColor(String s) {
        String text = s.trim();
        String hex = text.startsWith("#") ? text.substring(1) : text;
        if (hex.matches("[0-9a-fA-F]{6}"))
            return new Color(Integer.parseInt(hex, 16));
        try {
            Object named = Color.class.getField(text.toLowerCase(Locale.ROOT)).get(null);
            if (named instanceof Color)
                return (Color) named;
        } catch (ReflectiveOperationException e) {
            // not a colour name
        }
        throw new IllegalArgumentException("not a colour: " + s);
    }
}
