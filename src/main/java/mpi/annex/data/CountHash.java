package mpi.annex.data;

import java.util.HashMap;

/**
 * Adds up counts per key.
 */
public class CountHash {
    private HashMap<String, Integer> counts = new HashMap<String, Integer>();

    /**
     * Adds n to the count of key.
     */
    public void put(String key, int n) {
        counts.put(key, getCount(key) + n);
    }

    /**
     * @return the count of key, 0 for an unknown key
     */
    public int getCount(String key) {
        Integer count = counts.get(key);
        return count == null ? 0 : count.intValue();
    }

    public String toString() {
        return counts.toString();
    }
}
