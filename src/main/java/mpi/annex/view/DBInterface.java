package mpi.annex.view;

/**
 * A database connection kept in the SessionData.
 */
public interface DBInterface {
}
