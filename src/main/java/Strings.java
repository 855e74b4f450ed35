/*
 * Reads the whole resource into one string when constructed, then splits it at newlines into a
 * table that lookup reads.
 */
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The texts of the game, read from /strings.txt: one key=value a line.
 */
public class Strings {
    private Hashtable texts = new Hashtable();

    public Strings() {
        // Any exception, a missing resource among them, ends loading quietly; a failure while
        // reading leaves the table empty.
        try {
            InputStream is = getClass().getResourceAsStream("/strings.txt");
            StringBuffer sb = new StringBuffer();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = is.read(buffer)) > 0) {
                sb.append(new String(buffer, 0, n, "UTF-8"));
            }
            is.close();
            String all = sb.toString();
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                // trim also drops a trailing carriage return.
                String line = all.substring(start, end).trim();
                int eq = line.indexOf('=');
                // Splits at the first '=', so values may hold '='; lines without one or starting
                // with one are skipped, and a repeated key keeps its last value.
                if (eq > 0) {
                    texts.put(line.substring(0, eq), line.substring(eq + 1));
                }
                start = end + 1;
            }
        } catch (Exception e) {
        }
    }

    public String lookup(String key) {
        // Null for an unknown key.
        return (String) texts.get(key);
    }
}
