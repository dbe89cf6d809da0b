package mpi.annex.view;

/**
 * The data of a logged-in user, kept in the SessionData.
 */
public class UserData {
}
