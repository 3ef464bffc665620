// Stand-in for the album host's attribute tokenizer: the host application can't be had from any registry.
package se.datadosen.tags;

import java.util.NoSuchElementException;

/**
 * Reads attribute text such as {@code class=XBorderFilter thumbnails frWidth=5,0,2,0 name="a b"}
 * as names, each followed by its value.
 */
public class AttributeTokenizer {

    private final String text;
    private int pos;

    public AttributeTokenizer(String text) {
        this.text = text;
    }

    public boolean hasMoreTokens() {
        skipSpace();
        return pos < text.length();
    }

    /** @throws NoSuchElementException past the end */
    public String nextName() {
        if (!hasMoreTokens())
            throw new NoSuchElementException();
        int start = pos;
        while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && text.charAt(pos) != '=')
            pos++;
        return text.substring(start, pos);
    }

    /**
     * @return the value of the name just read, or null for a name that has none
     * @throws ElementException for a quote that is never closed; the rest of the text is passed over
     */
    public String nextValue() throws ElementException {
        int mark = pos;
        skipSpace();
        if (pos >= text.length() || text.charAt(pos) != '=') {
            pos = mark;
            return null;
        }
        pos++;
        skipSpace();
        if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
            char quote = text.charAt(pos);
            int end = text.indexOf(quote, pos + 1);
            if (end < 0) {
                pos = text.length();
                throw new ElementException("no closing " + quote + " in: " + text);
            }
            String value = text.substring(pos + 1, end);
            pos = end + 1;
            return value;
        }
        int start = pos;
        while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)))
            pos++;
        return text.substring(start, pos);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }
}
