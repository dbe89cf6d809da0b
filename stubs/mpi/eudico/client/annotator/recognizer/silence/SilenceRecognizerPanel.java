/*
 * Stand-in for the annotator's mpi.eudico.client.annotator.recognizer.silence.SilenceRecognizerPanel
 * (an outside library): an empty control panel.
 */
package mpi.eudico.client.annotator.recognizer.silence;

import javax.swing.JPanel;

public class SilenceRecognizerPanel extends JPanel {
	public void updateLocale() {
	}
}
