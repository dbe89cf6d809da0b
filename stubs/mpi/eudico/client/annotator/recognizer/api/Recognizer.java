/*
 * Stand-in for the annotator's mpi.eudico.client.annotator.recognizer.api.Recognizer (an outside
 * library); no member of it is called through this type.
 */
package mpi.eudico.client.annotator.recognizer.api;

public interface Recognizer {
}
