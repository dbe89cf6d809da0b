/*
 * Tests FlexEncReader, which decodes each marker line with the charset mapped to its tag and
 * decodes lines whose tag has no entry as ISO-8859-1. guessUTF8 scans the input and returns a map
 * holding only the tags whose content proves to be UTF-8. The File constructor reads the same
 * mixed file correctly without a map being passed in.
 */
package mpi.annex.data;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import org.junit.Test;

public class FlexEncReaderTest {

    private static byte[] bytes(String s, String cs) throws Exception {
        return s.getBytes(cs);
    }

    /**
     * Joins byte arrays so one stream can mix encodings line by line.
     */
    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    @Test
    public void tagsChooseTheCharsetOfTheirContent() throws Exception {
        Hashtable<String, String> enc = new Hashtable<String, String>();
        enc.put("uni", "UTF-8");
        // Only uni maps to UTF-8; iso and xx have no entry and are written in ISO-8859-1, with
        // CRLF line ends that readLine drops.
        byte[] data = concat(bytes("\\uni caf\u00e9\r\n", "UTF-8"), bytes("\\iso caf\u00e9\r\n", "ISO-8859-1"),
                bytes("\\xx na\u00efve\r\n", "ISO-8859-1"));
        FlexEncReader r = new FlexEncReader(new ByteArrayInputStream(data), enc);
        assertEquals("\\uni caf\u00e9", r.readLine());
        assertEquals("\\iso caf\u00e9", r.readLine());
        assertEquals("\\xx na\u00efve", r.readLine());
        assertNull(r.readLine());
    }

    @Test
    public void guessUTF8KeepsOnlyTagsWithValidMultiByteContent() throws Exception {
        byte[] data = concat(bytes("\\tx caf\u00e9\n", "UTF-8"), bytes("\\ge caf\u00e9\n", "ISO-8859-1"),
                bytes("\\nt plain\n", "UTF-8"));
        // No map is given, since only the guess is tested here.
        Hashtable<String, String> enc = new FlexEncReader(new ByteArrayInputStream(data), null).guessUTF8();
        assertEquals("UTF-8", enc.get("tx"));
        // ge holds é in Latin-1, which is not valid UTF-8, and nt holds only ASCII, which gives no
        // multi-byte evidence, so neither tag gets an entry.
        assertFalse(enc.containsKey("ge"));
        assertFalse(enc.containsKey("nt"));

        File f = File.createTempFile("flex", ".txt");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        FlexEncReader r = new FlexEncReader(f);
        assertEquals("\\tx caf\u00e9", r.readLine());
        assertEquals("\\ge caf\u00e9", r.readLine());
        r.close();
    }
}
