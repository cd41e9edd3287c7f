import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The language table. The language list (/lang/languages.txt) is read when the instance is
 * made; load reads one language's table (/lang/<file>.txt) and remembers the choice in storage.
 * Both files are UTF-8 text, one entry a line; lines starting with '#' and empty lines are
 * skipped. A table line is "id=text", where "\n" in the text is a line break and "\\" a
 * backslash; ids with no line are empty strings.
 */
final class Strings
{
    // storage index of the chosen language (0, 1 and 2 are taken); holds index + 1
    private static final int RECORD = 3;

    private static Strings instance;

    // display names of the languages, in list order
    public static String[] names;

    // languages offered in the language menu
    public boolean[] enabled;

    // the loaded language's strings by id; null until a language is loaded
    public String[] table;

    // table file of each language, and its more-games address (null: none)
    private String[] files;
    private String[] addresses;

    // the more-games link is offered in demo copies [0] and in full copies [1]
    private boolean[] links = new boolean[2];

    public static Strings getInstance()
    {
        if(instance == null)
            instance = new Strings();
        return instance;
    }

    private Strings()
    {
        // list lines: "link|demo|full" (1 or 0) and "lang|file|listed (1 or 0)|name|address"
        Vector lines = readLines("/lang/languages.txt");
        Vector langs = new Vector();
        for(int i = 0; i < lines.size(); i++)
        {
            // A "link" line needs three fields and a "lang" line at least four, or the indexing
            // below throws. Lines with any other first field are ignored.
            String[] f = split((String) lines.elementAt(i));
            if(f[0].equals("link"))
            {
                links[0] = f[1].equals("1");
                links[1] = f[2].equals("1");
            }
            else if(f[0].equals("lang"))
                langs.addElement(f);
        }
        int n = langs.size();
        names = new String[n];
        enabled = new boolean[n];
        files = new String[n];
        addresses = new String[n];
        for(int i = 0; i < n; i++)
        {
            String[] f = (String[]) langs.elementAt(i);
            files[i] = f[1];
            enabled[i] = f[2].equals("1");
            names[i] = f[3];
            // The address is the optional fifth field; a missing or empty one gives null.
            addresses[i] = (f.length > 4 && f[4].length() > 0) ? f[4] : null;
        }
    }

    /**
     * Reads the table of language index from dir, from the named file or, when file is null, from
     * that language's own file, and remembers the language for the next start.
     */
    public void load(String dir, String file, int index)
    {
        Vector lines = readLines(dir + "/" + (file != null ? file : files[index]) + ".txt");
        // The table grows to the highest id + 1. Ids 0 and 40 give 41 entries with 1..39 null,
        // which get returns as "".
        String[] t = new String[0];
        for(int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.elementAt(i);
            int eq = line.indexOf('=');
            // Every line needs an '=' with a non-negative integer before it, else substring,
            // parseInt or the array store throws. The text after the first '=' may itself contain
            // '='.
            int id = Integer.parseInt(line.substring(0, eq).trim());
            if(id >= t.length)
            {
                String[] grown = new String[id + 1];
                System.arraycopy(t, 0, grown, 0, t.length);
                t = grown;
            }
            t[id] = unescape(line.substring(eq + 1));
        }
        table = t;
        // Stored as index + 1 in one signed byte, so index must stay below 127, and a stored 0
        // reads back as -1. The record is written only when the choice changed.
        if(getLanguageIndex() != index)
            ResourceCache.writeRecord(RECORD, new byte[] { (byte) (index + 1) });
    }

    public static String get(int id)
    {
        // load must have run first; until then table is null.
        String[] t = getInstance().table;
        return (id < t.length && t[id] != null) ? t[id] : "";
    }

    /**
     * The language remembered in storage, or -1 when none (or no listed one) is.
     */
    public int getLanguageIndex()
    {
        int i = -1;
        try
        {
            if(ResourceCache.recordExists(RECORD))
                i = ResourceCache.readRecord(RECORD)[0] - 1;
        }
        catch(Exception e)
        {
            i = -1;
        }
        return (i >= 0 && i < names.length && enabled[i]) ? i : -1;
    }

    /**
     * The more-games address of language i, or null where the list has none.
     */
    public String getLanguageName(int i)
    {
        return addresses[i];
    }

    /**
     * Whether the more-games link is offered in demo copies (true) or in full copies (false).
     */
    public boolean checkStatus(boolean demo)
    {
        return links[demo ? 0 : 1];
    }

    /**
     * The more-games address of a language as the help text lists it, or "" where the link is
     * not offered for this kind of copy or the language has no address.
     */
    public String lookup(int language, boolean isDemo)
    {
        return (checkStatus(isDemo) && addresses[language] != null) ? addresses[language] : "";
    }

    // the UTF-8 resource as lines, without comment and empty lines
    private Vector readLines(String name)
    {
        Vector lines = new Vector();
        try
        {
            InputStream in = getClass().getResourceAsStream(name);
            InputStreamReader r = new InputStreamReader(in, "UTF-8");
            StringBuffer sb = new StringBuffer();
            int c;
            do
            {
                c = r.read();
                // End of stream also ends a line, so a last line without '\n' is kept. '\r' is
                // dropped, so CRLF files read the same.
                if(c == '\n' || c == -1)
                {
                    String line = sb.toString();
                    // '#' marks a comment only in the first column.
                    if(line.length() > 0 && line.charAt(0) != '#')
                        lines.addElement(line);
                    sb.setLength(0);
                }
                else if(c != '\r')
                    sb.append((char) c);
            }
            while(c != -1);
            r.close();
        }
        catch(IOException e)
        {
            throw new RuntimeException("cannot read " + name + ": " + e);
        }
        return lines;
    }

    // the fields of a list line, split at '|'
    private static String[] split(String line)
    {
        Vector v = new Vector();
        int from = 0;
        int bar;
        // Empty fields are kept: "a||b" gives "a", "" and "b".
        while((bar = line.indexOf('|', from)) >= 0)
        {
            v.addElement(line.substring(from, bar));
            from = bar + 1;
        }
        v.addElement(line.substring(from));
        String[] f = new String[v.size()];
        v.copyInto(f);
        return f;
    }

    // "\n" becomes a line break and "\\" a backslash
    private static String unescape(String s)
    {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Any escaped character other than n is taken as is, so "\\" gives a backslash and
            // "\t" a plain t. A lone trailing backslash stays.
            if(c == '\\' && i + 1 < s.length())
            {
                c = s.charAt(++i);
                if(c == 'n')
                    c = '\n';
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
