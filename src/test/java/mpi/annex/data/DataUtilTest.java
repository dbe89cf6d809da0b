/*
 * Tests DataUtil's three helpers: format detection from a file's opening text, charset detection
 * from a byte order mark, and collection of EAF files from a mix of folders and files. write
 * creates missing parent folders before writing, and typeOf writes a text to a fresh temporary
 * file and returns the number getAnnotationType gives for it.
 */
package mpi.annex.data;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(File f, byte[] content) throws Exception {
        // Needed for nested paths such as sub/deeper/b.EAF, which FileOutputStream would not
        // create.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
        return f;
    }

    private int typeOf(String text) throws Exception {
        // newFile gives a distinct empty file on every call, so cases do not overwrite each other.
        return DataUtil.getAnnotationType(write(tmp.newFile(), text.getBytes("UTF-8")));
    }

    @Test
    public void annotationTypeFromHeader() throws Exception {
        // 0 for an EAF header, 2 for a \_sh line, 1 for a CHAT header, -1 for anything else.
        assertEquals(0, typeOf("<?xml version=\"1.0\"?>\n<ANNOTATION_DOCUMENT AUTHOR=\"\">\n"));
        assertEquals(2, typeOf("\\_sh v3.0  400  Text\n\\ref 1\n"));
        assertEquals(1, typeOf("@UTF8\n@Begin\n"));
        assertEquals(-1, typeOf("just some text\nand more\n"));
    }

    @Test
    public void charsetFromByteOrderMark() {
        assertEquals("UTF-8", DataUtil.getCharsetName(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}));
        assertEquals("UTF-16BE", DataUtil.getCharsetName(new byte[] {(byte) 0xFE, (byte) 0xFF, 0x41}));
        assertEquals("UTF-16LE", DataUtil.getCharsetName(new byte[] {(byte) 0xFF, (byte) 0xFE, 0x41}));
        // Without any byte order mark the answer is ISO-8859-1.
        assertEquals("ISO-8859-1", DataUtil.getCharsetName(new byte[] {0x41, 0x42, 0x43}));
    }

    @Test
    public void uniqueEAFFilesInNestedFolders() throws Exception {
        File root = tmp.newFolder("corpus");
        File a = write(new File(root, "a.eaf"), new byte[] {1});
        // Upper-case extension in a nested folder, so the search must recurse and ignore case.
        File b = write(new File(root, "sub/deeper/b.EAF"), new byte[] {1});
        write(new File(root, "sub/notes.txt"), new byte[] {1});
        ArrayList<String> in = new ArrayList<String>();
        in.add(root.getPath());
        in.add(a.getPath());
        in.add(new File(root, "sub").getPath());
        // The root, a file inside it and a subfolder overlap, yet each EAF file appears once and
        // notes.txt is left out, giving 2 entries.
        ArrayList found = new DataUtil().getUniqueEAFFilesIn(in);
        assertEquals(2, found.size());
        assertTrue(found.contains(a));
        assertTrue(found.contains(b));
    }
}
