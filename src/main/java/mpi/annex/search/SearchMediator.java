package mpi.annex.search;

/**
 * Gives the search dialogs access to the values kept between sessions (preferences).
 */
public interface SearchMediator {
	/**
	 * Returns the kept value of a key.
	 * 
	 * @param key the key
	 * @return the value, or null when nothing is kept under the key
	 */
	public String getPersistent(String key);

	/**
	 * Keeps a value under a key.
	 * 
	 * @param key the key
	 * @param value the value
	 */
	public void putPersistent(String key, String value);
}
