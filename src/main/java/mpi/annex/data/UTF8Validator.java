package mpi.annex.data;

/**
 * Checks whether bytes form valid UTF-8, counting the multi-byte sequences on the way.
 */
public class UTF8Validator {

    /**
     * @param buffer the bytes
     * @param length how many bytes from the start of buffer are checked
     * @param verbose print the position of the first invalid byte
     * @return the number of multi-byte sequences in the first length bytes, or -1 where those bytes
     *         are not valid UTF-8
     */
    public static int validateUTF8(byte[] buffer, int length, boolean verbose) {
        int multibytes = 0;
        int i = 0;
        while (i < length) {
            int b = buffer[i] & 0xFF;
            int following;
            if (b < 0x80) {
                following = 0;
            } else if (b >= 0xC2 && b <= 0xDF) {
                following = 1;
            } else if (b >= 0xE0 && b <= 0xEF) {
                following = 2;
            } else if (b >= 0xF0 && b <= 0xF4) {
                following = 3;
            } else {
                return invalid(i, verbose);
            }
            if (i + following >= length && following > 0) {
                return invalid(i, verbose);
            }
            for (int j = 1; j <= following; j++) {
                if ((buffer[i + j] & 0xC0) != 0x80) {
                    return invalid(i + j, verbose);
                }
            }
            if (following > 0) {
                multibytes++;
            }
            i += following + 1;
        }
        return multibytes;
    }

    private static int invalid(int position, boolean verbose) {
        if (verbose) {
            System.out.println("invalid UTF-8 at byte " + position);
        }
        return -1;
    }
}
