/*
 * Stand-in for the annotator's mpi.eudico.client.annotator.recognizer.api.RecognizerHost (an outside
 * library); no member of it is called.
 */
package mpi.eudico.client.annotator.recognizer.api;

public interface RecognizerHost {
}
