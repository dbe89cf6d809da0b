/*
 * Collects readable files ending in .eaf, in any letter case, from directories searched
 * recursively and from listed paths, and returns them as one sorted list without duplicates. The
 * remaining static helpers work on raw input: they pick a charset name from a leading byte order
 * mark, read a file or an InputSource as lines, and classify a file by markers in its first two
 * lines.
 */
package mpi.annex.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.TreeSet;

import org.xml.sax.InputSource;

public class DataUtil {


    /**
     * Returns an ArrayList of Files which are
     * a) Unique
     * b) EAF
     * c) Readable
     * @param pathsAndUrls - list of Urls and paths
     * @return all paths and child-paths which are unique and sorted in a list, the list is non-null
     */
    public ArrayList getUniqueEAFFilesIn(ArrayList pathsAndUrls) {
        ArrayList dirs = new ArrayList();
        ArrayList urls = new ArrayList();
        // Entries naming an existing directory go to dirs; all others, including URLs and missing
        // paths, are passed on as candidate file paths.
        for (int i = 0; i < pathsAndUrls.size(); i++) {
            File fileTmp =  new File((String)pathsAndUrls.get(i));
            if (fileTmp.isDirectory()) {
                dirs.add(pathsAndUrls.get(i));
            }
            else {
                urls.add(pathsAndUrls.get(i));
            }
        }
        return getUniqueEAFFilesIn(dirs, urls);
    }
    
    public static ArrayList getUniqueEAFFilesIn(ArrayList dirs, ArrayList urls) {
        // TreeSet orders Files by pathname and drops equal ones, so a file found both inside a
        // directory and in the path list appears once. Different spellings of one file, such as
        // relative and absolute, stay separate.
        TreeSet uniquePathSet = new TreeSet();
        for (int i = 0; i < dirs.size(); i++) {
            File file = new File((String)dirs.get(i));
            if (file.exists() && file.isDirectory() && file.canRead()) {
                uniquePathSet.addAll(getAllEafFilesUnder(file));
            }
        }
        for (int i=0; i<urls.size(); i++){
            String path = (String)urls.get(i);
            // Only paths that end in .eaf in any case, exist and can be read are kept; the rest
            // are skipped silently.
            if (path.toLowerCase().endsWith(".eaf")){
                File file = new File(path);
                if (file.exists() && file.canRead()){
                    uniquePathSet.add(file);
                }
            }
        }
        ArrayList result = new ArrayList();
        result.addAll(uniquePathSet);
        return result;
    }
    
    /**
     *
     * @param dir - directory
     * @return all files below (recursive), which are eaf and readable in a List, the List is non-null
     */
    public static ArrayList getAllEafFilesUnder(File dir) {
        ArrayList currentList = new ArrayList();
        // dir must be a directory that can be listed: otherwise listFiles returns null and the
        // length access throws. getUniqueEAFFilesIn checks this before calling.
        File[] fileArray = dir.listFiles();
        for (int i = 0; i < fileArray.length ; i++) {
            File file = fileArray[i];
            if (file.isFile() && file.canRead()){
                if (file.getName().toLowerCase().endsWith(".eaf")){
                    currentList.add(file);
                }
            }
            else {
                if (file.isDirectory() && file.canRead()) {
                    currentList.addAll(getAllEafFilesUnder(file));
                }
            }
        }
        return currentList;
    }
    
    /**
     *
     * @param f
     * @return utf8 or utf16 or defaultTo iso
     */
    public static String getCharsetName(File f){
        try{
            FileInputStream in = new FileInputStream(f);
            // Reads up to three bytes; a shorter file leaves the rest zero, and any IOException
            // falls back to ISO-8859-1.
            byte[] bom = new byte[3];
            in.read(bom);
            in.close();
            return getCharsetName(bom);            
        }catch (IOException e){
            e.printStackTrace();
        }
        return "ISO-8859-1";
    }
    
    public static String getCharsetName(InputSource is){
        try{
            // The source must carry a byte stream, which is consumed and closed here, so the same
            // InputSource cannot supply these bytes again afterwards.
            InputStream in = is.getByteStream();
            byte[] bom = new byte[3];
            in.read(bom);
            in.close();
            return getCharsetName(bom);            
        }catch (IOException e){
            e.printStackTrace();
        }
        return "ISO-8859-1";        
    }

    public static String getCharsetName(byte[] bom){
        // The three-byte UTF-8 mark is tested first, and the UTF-16 marks look only at two bytes.
        // Any other start, including no mark at all, yields ISO-8859-1.
        if((bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF){
            return "UTF-8";
        }else if ((bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF){
            return "UTF-16BE";
        }else if ((bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE){
            return "UTF-16LE";
        }
        return "ISO-8859-1";        
    }

    public static String[] readLines(File f, String enc) throws Exception{
        String[] result = {""};
        if(f == null){
            return new String[] {""};
        }
        FileInputStream fis = null;
        try{
            Charset chset = Charset.forName("ISO-8859-1");
            if(enc != null){
                chset = Charset.forName(enc);
            }
            fis = new FileInputStream(f);
            FileChannel fc = fis.getChannel();
            // The whole file is memory-mapped and decoded at once; a decoder from newDecoder
            // reports malformed input, so bytes that are invalid in the chosen charset throw
            // instead of being replaced.
            int size = (int)fc.size();
            MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, size);
            CharsetDecoder decoder = chset.newDecoder();
            CharBuffer cb = decoder.decode(mbb);
            // Splits on LF or CRLF; split drops trailing empty strings, so a final newline adds no
            // empty line and an empty file gives one empty string.
            result = cb.toString().split("\r?\n");
            fc.close();
            fis.close();        
        }catch(Exception e){
            throw e;
        }finally{
            // closing the stream closes its channel too
            if(fis != null){
                fis.close();
            }
        }
        return result;
    }
    
    public static String[] readLines(InputSource is, String enc) throws Exception{
        // A non-null enc overrides the source's encoding; when neither is set, InputStreamReader
        // uses the platform default charset. The stream is not closed here.
        if(enc != null){
            is.setEncoding(enc);
        }
        ArrayList result = new ArrayList();
        InputStream is2 = is.getByteStream();
        BufferedReader br = new BufferedReader(is.getEncoding() == null ? new InputStreamReader(is2)
                : new InputStreamReader(is2, is.getEncoding()));
        String line = br.readLine();
        while(line != null){
            result.add(line);
            line = br.readLine();
        }
        String[] lines = new String[result.size()];
        for(int i=0; i<result.size(); i++){
            lines[i] = (String)result.get(i);
        }
        return lines;
    }
    
    /**
     * 
     * @param f
     * @return 0 for ELAN, 2 for Shoebox, 1 for files starting with "@Begin", -1 otherwise
     */
    public static int getAnnotationType(File f){
        // Stays -1 when no marker matches or when reading fails, because the exception is
        // swallowed.
        int result = -1;
        try{
            String[] header = readLines(f, null);
            String first = null;
            String second = null;
            if(header.length > 0){
                first = header[0];
            }
            if(header.length > 1){
                second = header[1];
            }
            int elan1 = -1,
                shb1 = -1,
                ta1 = -1,
                typc1 = -1,
                elan2 = -1,
                shb2 = -1,
                ta2 = -1,
                typc2 = -1;
            if(first != null){
                // indexOf matches anywhere in the line, so a UTF-8 byte order mark, decoded here
                // as ISO-8859-1 characters in front of the tag, does not hide the tag.
                elan1 = first.indexOf("<ANNOTATION_DOCUMENT");
                shb1 = first.indexOf("\\_sh");
                ta1 = first.indexOf("@Begin");
                typc1 = first.indexOf("<!DOCTYPE Trans");
            }
            if(second != null){
                elan2 = second.indexOf("ANNOTATION_DOCUMENT");
                shb2 = second.indexOf("\\_sh");
                ta2 = second.indexOf("@Begin");
                typc2 = second.indexOf("<!DOCTYPE Trans");
            } 
            // The order of the tests decides ties: 0 wins over 2, and 2 over 1. An XML declaration
            // followed by <ANNOTATION_DOCUMENT on line two gives 0.
            if(elan1 >= 0 || elan2 >= 0){
                result = 0;
            }else if(shb1 >= 0 || shb2 >= 0){
                result = 2;
            }else if(ta1 >= 0 || ta2 >= 0){
                result = 1;
            }
        }catch(Exception e){
            
        }
        return result;
    }
}
