/*
 * Reads a byte stream line by line. A backslash tag at the start of a line chooses, through a
 * tag-to-charset table, how the text after it and any untagged lines that follow are decoded.
 * Bytes arrive in 100-byte blocks through nextByte, readTagOrContent cuts one tag or content chunk
 * at a time, and readLine joins a tag to its content, switches currentCharset and strips the line
 * end. The File constructor first scans the whole file with guessUTF8 to build the table and then
 * reopens it; read(char[], int, int) throws, so readLine is the way to read.
 */
package mpi.annex.data;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * flexible Encoding Reader
 * 
 * reads a textfile, readLine() returns null if end-of-stream was reached.
 * A tag at the start of a line selects the charset (via the encodings table)
 * in which the content following it is decoded.
 * 
 * a tag is
 *   \xy, with x and y characters different from \n and ' '
 *   backslash after a linefeed indicates a new tag
 * 
 * content is read in chunks from a tag to the end-of-line or
 * upto the next tag
 */
public class FlexEncReader extends Reader {
    public static final int BUFFER_SIZE = 100; // at reading
    public static final int SUBBUFFER_SIZE = 1000; // concatenating chunks
    public static final boolean DEBUG = false;
    public static final byte SPACE_CHAR = (byte)' ';
    public static final byte BACKSLASH_CHAR = (byte)'\\';
    public static final byte LF_CHAR = (byte)'\n';
    public static final byte CR_CHAR = (byte)'\r';
    
    private byte[] buffer;
    private int position;
    private int bytesInBuffer;
    private InputStream in;
    private String currentCharset;
    private Hashtable<String, String> encodings; // tag name to charset name
    /**
     * True when the previous line ended with CR, so a lone LF read next is taken as the second
     * half of a CRLF and skipped.
     */
    private boolean windowsLineDelim;
    
    
    public FlexEncReader(InputStream in, Hashtable<String, String> encodings){
        this.in = in;
        this.encodings = encodings;
        // A null table becomes an empty one, so every tag falls back to ISO-8859-1.
        if (this.encodings==null) { this.encodings = new Hashtable<String, String>(); }
        buffer = new byte[BUFFER_SIZE];
        currentCharset = "ISO-8859-1";
        windowsLineDelim = false;
    }
    
    public FlexEncReader(File f) throws FileNotFoundException {
        in = new FileInputStream(f);
        buffer = new byte[BUFFER_SIZE];
        try {
            try {
                // The scan uses up the first stream, which is then closed; a fresh stream and
                // reset counters make reading start again at the first byte.
                encodings = guessUTF8();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        position=0;
        bytesInBuffer=0;
        in = new FileInputStream(f);
        currentCharset = "ISO-8859-1";
        windowsLineDelim = false;
    }
    
    private byte nextByte() throws EOFException, IOException {
        // Refills once every buffered byte is used. At end of input read returns -1, so
        // bytesInBuffer is no longer positive and this call and every later call throws.
        if (position==bytesInBuffer) {
            bytesInBuffer=in.read(buffer);
            position=0;
        }
        if (bytesInBuffer>0) {
            return buffer[position++];
        } else {
            throw new EOFException();
        }
    }
    
    public int read(char[] cbuf, int off, int len) throws IOException {
        throw new RuntimeException("not implemented. use readLine");
    }
    
    /**
     * read upto end of line, or for a tag (starting with a backslash) upto the next space;
     * tags are decoded as ISO-8859-1, content with the given charset
     */
    public String readTagOrContent(String cset) throws EOFException, IOException {
        byte[] subbuffer = new byte[SUBBUFFER_SIZE];
        boolean backslash = false;
        int sbl=0;
        // A first byte of LF or CR comes back alone as a one-character chunk, so an empty line, or
        // the LF of a CRLF, arrives separately.
        subbuffer[0] = nextByte();
        if (subbuffer[0]==BACKSLASH_CHAR) {
            backslash = true;
        } else if (subbuffer[0]==LF_CHAR || subbuffer[0]==CR_CHAR) {
            return new String(subbuffer, 0, 1, cset);
        }
        // A tag ends at a space, LF or CR, and content ends at LF or CR; the delimiter is kept as
        // the last byte. A backslash later in a chunk is plain content. Chunks over 1000 bytes,
        // delimiter included, throw RuntimeException, and end of input in the middle of a chunk
        // drops the partial chunk.
        do {
            sbl++;
            if (sbl>=SUBBUFFER_SIZE)
                {throw new RuntimeException("this implementation supports lines of max length " + SUBBUFFER_SIZE);}
            subbuffer[sbl]=nextByte();
        } while (
                (!backslash || subbuffer[sbl]!=' ')
                && subbuffer[sbl]!=LF_CHAR && subbuffer[sbl]!=CR_CHAR
        );
        String content=null;
        if (backslash) {
            content = new String(subbuffer, 0, sbl+1, "ISO-8859-1"); // raw
        } else {
            content = new String(subbuffer, 0, sbl+1, cset); // use currentCharset
        }
        return content;
    }
    /**
     * Same scan into a caller buffer of at least SUBBUFFER_SIZE bytes. It returns the index of the
     * delimiter, such as 3 for a backslash, l, x and a space; a lone LF or CR returns 1.
     */
    public int readTagOrContent(byte[] subbuffer)
        throws EOFException, IOException
    {
        boolean backslash=false;
        int sbl=0;
        subbuffer[0]=nextByte();
        if (subbuffer[0]==BACKSLASH_CHAR) {
            backslash=true;
        } else if (subbuffer[0]==LF_CHAR || subbuffer[0]==CR_CHAR) {
            return 1;
        }
        do {
            sbl++;
            if (sbl>=SUBBUFFER_SIZE)
                {throw new RuntimeException("this implementation supports lines of max length " + SUBBUFFER_SIZE);}
            subbuffer[sbl]=nextByte();
        } while (
                (!backslash || subbuffer[sbl]!=' ')
                && subbuffer[sbl]!=LF_CHAR && subbuffer[sbl]!=CR_CHAR
        );
        return sbl;
    }
    
    /**
     * returns null if end-of-stream was reached before the next '\n' or '\r'
     * 
     * returns the String for a line without the line-feed or carriage-return
     */
    public String readLine() throws IOException {
        String line=null;
        try {
            line = readTagOrContent(currentCharset);
        } catch (EOFException e) {
            return null;
        }
        if (line.startsWith("\\")) { // at the start of a line i.e. after a line feed
            // substring drops the backslash and the delimiter, so the tag lx is looked up as lx,
            // the key guessUTF8 builds. An unknown tag selects ISO-8859-1, and the charset stays
            // in force for untagged lines until the next tag.
            currentCharset = this.encodings.get(line.substring(1, line.length()-1));
            if(currentCharset==null) {
                currentCharset = "ISO-8859-1";
            }
            if(line.charAt(line.length()-1)==' ') {
                try {
                    line = line + readTagOrContent(currentCharset);
                } catch (EOFException e) {
                    return line;
                }
            }
        }
        // For ab\r\ncd\n, the chunk ab\r sets the flag and returns ab; on the next call the lone
        // \n is skipped by this recursive call, which returns cd.
        if (line.equals("\n") && windowsLineDelim) {
            // linefeed following a carriage return of the previous line
            windowsLineDelim=false;
            return readLine();
        } else {
            windowsLineDelim=line.endsWith("\r");
        }
        return line.substring(0, line.length()-1);
    }
    
    public Hashtable<String, String> guessUTF8() throws IOException {
        
        System.out.println("Guessing encodings of Shoebox tiers");
        CountHash multibytes = new CountHash();
        CountHash errors = new CountHash();
        Vector<String> tiers = new Vector<String>();
        byte[] subbuffer = new byte[SUBBUFFER_SIZE];
        int length;
        String tier = "";
        while (true) {
            try {
                length = readTagOrContent(subbuffer);
            } catch (EOFException e) {
                break;
            }
            // A tag sets the tier that later content counts under, and content before any tag
            // counts under the empty name. The name is the bytes from index 1 up to the delimiter.
            if (subbuffer[0]==BACKSLASH_CHAR) {
                tier = new String(subbuffer, 1, length-1, "ISO-8859-1");
            } else {
                // Checks the first length bytes, which for a normal chunk excludes the delimiter;
                // -1 is recorded in errors and any other result in multibytes.
                int mb = UTF8Validator.validateUTF8(subbuffer, length, false);
                tiers.add(tier);
                if (mb==-1) {
                    errors.put(tier, 1);
                } else {
                    multibytes.put(tier, mb);
                }
            }
        }
        Hashtable encodings = new Hashtable();
        for (String t : tiers) {
            // A tier maps to UTF-8 only if errors holds 0 for it and multibytes more than 0; tiers
            // left out fall back to ISO-8859-1 in readLine.
            if (errors.getCount(t)==0 && multibytes.getCount(t)>0) {
                encodings.put(t, "UTF-8");
            }
        }
        System.out.println("multibytes: " + multibytes + ", errors: " + errors +
                ", conclusion: " + encodings);
        return encodings;
    }
    
    public void close() throws IOException {
        in.close();
    }
    
    private JTextArea textAreaGUI;
    
    public void buildGUI() {
        JFrame frame = new JFrame();
        textAreaGUI = new JTextArea();
        textAreaGUI.setFont(new Font("Arial Unicode MS", Font.PLAIN, 12));
        frame.getContentPane().add(new JScrollPane(textAreaGUI));
        frame.pack();
        frame.setVisible(true);
    }
    
    private void test() {
        buildGUI();
        String line=null;
        try {
            while ((line=readLine())!=null) {
                System.out.println("[LINE] " + line);
                textAreaGUI.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    
    public static void main(String[] args) {
        // Reads the file named by args[0] with a fixed table, iso to ISO-8859-1 and uni to UTF-8,
        // printing each line and showing it in a window.
        Hashtable encodings = new Hashtable();
        encodings.put("iso", "ISO-8859-1");
        encodings.put("uni", "UTF-8");
        
        FileInputStream fis=null;
        try {
            fis = new FileInputStream(args[0]);
            FlexEncReader fer = new FlexEncReader(fis, encodings);
            fer.test();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Declared inside this class, so EOFException here means this checked type, not
     * java.io.EOFException; readLine turns it into null and guessUTF8 into the end of its scan.
     */
    private class EOFException extends Exception {
    }
}
