package mpi.annex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

/**
 * The export options dialogs opened modally in a real window (run under xvfb-run), a button pressed
 * from a timer on the event thread, and the values they keep through a mediator of the test.
 */
public class ExportOptionsDialogTest {
	/**
	 * The kept map holds the persistent values that the anonymous mediator below reads and writes,
	 * so a test can seed keys before a dialog opens and read back what OK or Cancel stored.
	 */
	private final Map<String, String> kept = new HashMap<String, String>();
	private final SearchMediator mediator = new SearchMediator() {
		public String getPersistent(String key) {
			return kept.get(key);
		}

		public void putPersistent(String key, String value) {
			kept.put(key, value);
		}
	};

	/** Shows the modal dialog, presses button 0 (OK) or 1 (Cancel), returns isOkPressed. */
	private static boolean press(final ExportResultStatsDialog d, final int button) throws Exception {
		// setVisible on a modal dialog blocks until it closes, so it runs on the event thread and
		// the one-shot timer presses the button from inside the modal loop.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Timer t = new Timer(100, e -> ((JButton) d.buttonPanel.getComponent(button)).doClick());
				// Without this the timer would click again after the dialog closed.
				t.setRepeats(false);
				t.start();
				d.setVisible(true);
			}
		});
		// Returning from setVisible means the button closed the dialog.
		assertFalse(d.isVisible());
		return d.isOkPressed();
	}

	private static String join(String[] names) {
		return String.join(",", names);
	}

	@Test(timeout = 20000)
	public void simpleDialogStartsWithAllColumnsRestoresAndPersists() throws Exception {
		String p = "MFSearchResult.";
		// Even Cancel on a first opening stores the default order and includes every index, 0 to
		// 11.
		assertFalse(press(new ExportResultsOptionsDialog((Frame) null, null, mediator), 1));
		assertEquals(join(Constants.EXPORT_HEADERS), kept.get(p + "ExportColumnOrder"));
		assertEquals("0,1,2,3,4,5,6,7,8,9,10,11", kept.get(p + "ExportColumnIncluded"));

		kept.put(p + "ExportColumnOrder", "TierName,Annotation,HitLength");
		kept.put(p + "ExportColumnIncluded", "2,0");
		// The seeded included list "2,0" is stored back in ascending order as "0,2" after OK.
		assertTrue(press(new ExportResultsOptionsDialog((Frame) null, null, mediator), 0));
		assertEquals("TierName,Annotation,HitLength", kept.get(p + "ExportColumnOrder"));
		assertEquals("0,2", kept.get(p + "ExportColumnIncluded"));

		// an order without included indices: all of them included
		kept.remove(p + "ExportColumnIncluded");
		assertTrue(press(new ExportResultsOptionsDialog((Frame) null, null, mediator), 0));
		// The seeded order has three names, so all three indices are included.
		assertEquals("0,1,2", kept.get(p + "ExportColumnIncluded"));
		// Each dialog keeps its own key prefix, so the complex dialog's keys stay unset.
		assertEquals(null, kept.get("MFSearchResultComplex.ExportColumnOrder"));
	}

	@Test(timeout = 20000)
	public void complexDialogKeepsColumnsAndMultipleRows() throws Exception {
		String p = "MFSearchResultComplex.";
		// Defaults of the complex dialog: its header list, indices 0 to 4, and one row per hit.
		assertTrue(press(new ExportResultsComplexOptionsDialog((Frame) null, null, mediator), 0));
		assertEquals(join(Constants.EXPORT_HEADERS_COMPLEX), kept.get(p + "ExportColumnOrder"));
		assertEquals("0,1,2,3,4", kept.get(p + "ExportColumnIncluded"));
		assertEquals("false", kept.get(p + "ExportMultipleRowsPerHit"));

		kept.put(p + "ExportColumnOrder", "End Time,Annotation");
		kept.put(p + "ExportColumnIncluded", "1");
		kept.put(p + "ExportMultipleRowsPerHit", "true");
		// Cancel leaves all three seeded values as they were.
		assertFalse(press(new ExportResultsComplexOptionsDialog((Frame) null, null, mediator), 1));
		assertEquals("End Time,Annotation", kept.get(p + "ExportColumnOrder"));
		assertEquals("1", kept.get(p + "ExportColumnIncluded"));
		assertEquals("true", kept.get(p + "ExportMultipleRowsPerHit"));
		assertEquals(null, kept.get("MFSearchResult.ExportColumnOrder"));
	}
}
