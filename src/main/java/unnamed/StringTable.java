/*
 * Loads key=value pairs from a UTF-8 text resource chosen by language and looks strings up by key.
 * loadStrings clears the table, then reads the file line by line through an 8192-character buffer,
 * carrying unread characters to the front of the buffer between lines. Each non-empty line is
 * stored split at its first '='. getString returns the key itself for a missing entry.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class StringTable {
    /**
     * Also read by BitmapFont, which uses it for line breaking and glyph escapes.
     */
    public  int         language;
    private final Hashtable strings;

    public StringTable(int lang) {
        strings = new Hashtable();
        language = lang;
    }

    public final void loadStrings(String filename) throws IOException {
        strings.clear();

        // Codes not listed below keep the "en" prefix.
        String langPrefix = "en";
        switch (language) {
            case 1:
                langPrefix = "en";
                break;
            case 2:
                langPrefix = "zhtw";
                break;
            case 3:
                langPrefix = "zhhk";
                break;
            case 4:
                langPrefix = "pl";
                break;
            case 5:
                langPrefix = "deau";
                break;
            case 6:
                langPrefix = "fi";
                break;
            case 7:
                langPrefix = "sv";
                break;
            case 8:
                langPrefix = "zhcn";
                break;
            case 9:
                langPrefix = "jp";
                break;
            case 10:
                langPrefix = "de";
                break;
            case 11:
                langPrefix = "nl";
                break;
            case 12:
                langPrefix = "fr";
                break;
            case 13:
                langPrefix = "kr";
                break;
            case 14:
                langPrefix = "enuk";
                break;
            case 15:
                langPrefix = "da";
                break;
            case 16:
                langPrefix = "es";
                break;
            case 17:
                langPrefix = "enin";
                break;
            default:
                break;
        }

        // For example, language 12 with filename "strings" opens "/frstrings.txt".
        String  fileName = "/" + langPrefix + filename + ".txt";
        InputStreamReader reader = null;

        String cs = "UTF-8";
        try {
            reader = new InputStreamReader(getClass().getResourceAsStream(fileName), cs);
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            System.err.println(unsupportedencodingexception);
        }

        boolean first = true;
        int remainder = 0;
        char[] buf = new char[8192];
        char[] buf2 = new char[buf.length];
        int delim = -1;
        // When remainder is positive, the loop skips the read and reuses the carried characters,
        // with nread becoming 0 plus remainder. Otherwise it reads into the empty buffer and stops
        // at the end of the stream.
        for (int nread = -1; (remainder > 0) || ((nread = reader.read(buf, remainder, buf.length - remainder)) > 0); nread = -1) {
            if (nread < 0) {
                nread = 0;
            }
            nread += remainder;

            String line = null;
            delim = -1;
            int i;
            for (i = 0; i < nread; i++) {
                if ((buf[i] == '\n') || (buf[i] == '\r')) {
                    delim = i;
                    break;
                }
            }
            // Reached when no line end was found in the data read and the buffer still has room.
            if ((delim == -1) && (i < buf.length) && (i >= nread)) {
                // read on for the rest of the line; at the end of the file it is the last line
                int more = reader.read(buf, nread, buf.length - nread);
                if (more > 0) {
                    remainder = nread + more;
                    continue;
                }
                // Setting delim to nread and then bumping nread makes the remainder computed below
                // come out as 0.
                delim = nread++;
            } else if ((delim == -1) && (i >= buf.length)) {
                // A line that fills the whole buffer without a line end cannot be parsed.
                throw new RuntimeException("line too long for buffer size " + buf.length);
            }
            i = 0;
            while ((i < delim) && ((buf[i] == '\n') || (buf[i] == '\r'))) {
                i++;
            }

            line = new String(buf, i, delim - i);
            if (first) {
                first = false;
                // drop a UTF-8 byte order mark at the start of the file
                if (line.length() >= 3) {
                    byte[] bom = line.substring(0, 3).getBytes(cs);
                    if ((bom[0] == -17) && (bom[1] == -69) && (bom[2] == -65)) {
                        bom = line.getBytes(cs);
                        line = new String(bom, 3, bom.length - 3, cs);
                    }
                }
            }
            // Empty lines are skipped, including the empty line between the two characters of a
            // CRLF pair.
            if (line.length() > 0) {
                int equals = line.indexOf('=');
                if (equals < 0) {
                    throw new RuntimeException("line must be the format XX=YY");
                }
                // Splits at the first '=', so "title=a=b" stores "a=b" under "title"; a repeated
                // key keeps the later value.
                strings.put(line.substring(0, equals), line.substring(equals + 1));
            }
            // keep the unread rest of the buffer for the next line
            remainder = nread - (delim + 1);
            System.arraycopy(buf, delim + 1, buf2, 0, remainder);
            System.arraycopy(buf2, 0, buf, 0, remainder);
        }
        reader.close();
    }

    public final void clear() {
        strings.clear();
    }

    /**
     * For a missing key the key itself is returned, so the result is not null.
     */
    public final String getString(String key) {
        String s;
        if ((s = (String) strings.get(key)) == null) {
            return key;
        } else {
            return s;
        }
    }
}
