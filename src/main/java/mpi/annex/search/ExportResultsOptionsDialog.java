package mpi.annex.search;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.border.TitledBorder;

import mpi.eudico.client.annotator.export.ExportTabCustomizePanel;

/**
 * Extends ExportResultStatsDialog to allow selection of columns of interest for the table result layout.
 *
 */
public class ExportResultsOptionsDialog extends ExportResultStatsDialog {
	/**
	 * Always non-null after initComponents, which actionPerformed relies on.
	 */
	private ExportTabCustomizePanel custPanel;
	private TitledBorder columnBorder;

	/**
	 * Creates a dialog without owner.
	 * @throws HeadlessException
	 */
	public ExportResultsOptionsDialog() throws HeadlessException {
		super();
	}

	/**
	 * Creates a dialog without owner.
	 * 
	 * @param bundle the resourcebundle
	 * @throws HeadlessException
	 */
	public ExportResultsOptionsDialog(ResourceBundle bundle)
			throws HeadlessException {
		super(bundle);
	}
	
	/**
	 * Creates a dialog with a frame as owner.
	 * 
	 * @param owner the parent frame
	 * @throws HeadlessException
	 */
	public ExportResultsOptionsDialog(Frame owner)
			throws HeadlessException {
		super(owner);
	}

	
	/**
	 * Creates a dialog with a frame as owner.
	 * 
	 * @param owner the parent frame
	 * @param bundle the resourcebundle
	 * @param mediator the search mediator
	 * @throws HeadlessException
	 */
	public ExportResultsOptionsDialog(Frame owner, ResourceBundle bundle, SearchMediator mediator)
			throws HeadlessException {
		super(owner, bundle, mediator);
	}
	
	/**
	 * Creates a dialog with a dialog as owner.
	 * 
	 * @param owner the parent dialog
	 * @throws HeadlessException
	 */
	public ExportResultsOptionsDialog(Dialog owner)
			throws HeadlessException {
		super(owner);
	}

	/**
	 * Creates a dialog with a dialog as owner.
	 * 
	 * @param owner the parent dialog
	 * @param bundle the resourcebundle
	 * @param mediator the search mediator
	 * @throws HeadlessException
	 */
	public ExportResultsOptionsDialog(Dialog owner,
			ResourceBundle bundle, SearchMediator mediator) throws HeadlessException {
		super(owner, bundle, mediator);
	}
	
	/**
	 * Create the components for this dialog.
	 */
	protected void initComponents() {
		// The superclass layout is built first and then adjusted here.
		super.initComponents();
		// not used here, hide
		distinguishHitsCB.setVisible(false);
		columnBorder = new TitledBorder("");
		
		// restore order and selection
		if (mediator != null) {
			// These keys are separate from the complex dialog's keys. The order is a
			// comma-separated list of names, and the included indices are only read when an order
			// exists.
			String s = mediator.getPersistent("MFSearchResult.ExportColumnOrder");	

			if (s != null) {
				String[] colOrder = s.split(",");
				int[] included = null;
				s = mediator.getPersistent("MFSearchResult.ExportColumnIncluded");	
				
				if (s != null) {
					String[] strs = s.split(",");
					included = new int[strs.length];
					for (int i = 0; i < strs.length; i++) {
						try {
							// Unparsable entries fall back to 0. The array length follows the
							// stored string.
							included[i] = Integer.parseInt(strs[i]);
						} catch (NumberFormatException nfe) {
							included[i] = 0;
						}
					}
				}
				
				if (included != null) {
					custPanel = new ExportTabCustomizePanel(colOrder, included);
				} else {
					custPanel = new ExportTabCustomizePanel(colOrder);
				}
			}
		}		
		
		// Reached when nothing was persisted or there is no mediator. Every header then starts
		// selected.
		if (custPanel == null) {
			boolean[] sel = new boolean[Constants.EXPORT_HEADERS.length];
			
			for (int i = 0; i < Constants.EXPORT_HEADERS.length; i++) {
				sel[i] = true;
			}
			
			custPanel = new ExportTabCustomizePanel(Constants.EXPORT_HEADERS, sel);
		}
		
		custPanel.setBorder(columnBorder);
		custPanel.setPreferredSize(new Dimension(550, 80));
		// Removed so the column panel can be placed at row 1 and the buttons re-added below it at
		// row 2.
		this.getContentPane().remove(buttonPanel);
		
		// add the columnselection
		Insets insets = new Insets(2, 6, 2, 6);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = insets;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.weightx = 1.0d;
		gridBagConstraints.weighty = 0.0d;
		this.getContentPane().add(custPanel, gridBagConstraints);	
		
		// add the buttons panel
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.insets = insets;
		gridBagConstraints.weightx = 1.0d;
		gridBagConstraints.weighty = 0.0d;
		this.getContentPane().add(buttonPanel, gridBagConstraints);		
	}
	
	/**
	 * Dialog adjustments.
	 */
	protected void postInit() {
		// Pack before measuring. The width is at least 640, or the parent width minus 10 when the
		// parent is wider, for example 990 for a parent 1000 wide.
		pack();
		
		// there is a special minimum width
		int minimumSize = 640;
		
		if (getParent() != null) {
			if (getParent().getWidth() > minimumSize) {
				minimumSize = getParent().getWidth() - 10;
			}
		}

		setSize((getSize().width < minimumSize ? minimumSize : getSize()
				.width), getSize().height);
		setLocationRelativeTo(getParent());
	}

	/**
	 * Updates the strings in this dialog using the current locale.
	 */
	public void updateLocale() {
		super.updateLocale();
		
		// With a bundle the title is set to empty text; without one the English default is used.
		if (bundle != null) {
			if (columnBorder != null) {
				columnBorder.setTitle("");
			}
		} else {
			if (columnBorder != null) {
				columnBorder.setTitle("Select and order columns");
			}
		}
	}
		
	/**
	 * Handles button events.
	 * @param ae the action event
	 */
	public void actionPerformed(ActionEvent ae) {
		if (mediator != null) {
			// Persisted on every button event, before the superclass handles it. Names and indices
			// are joined with commas and no trailing separator, for example "A,B" and "0,1".
			String[] orderedColNames = custPanel.getColumnOrder();
			int[] indices = custPanel.getSelectedColumnIndices();
			
			if (orderedColNames != null) {
				StringBuilder sb = new StringBuilder();
				
				for (int i = 0; i < orderedColNames.length; i++) {
					sb.append(orderedColNames[i]);
					
					if (i != orderedColNames.length - 1) {
						sb.append(',');
					}
				}
				
				mediator.putPersistent("MFSearchResult.ExportColumnOrder", sb.toString());
				sb = new StringBuilder();
				
				for (int i = 0; i < indices.length; i++) {
					sb.append(indices[i]);
					
					if (i != indices.length - 1) {
						sb.append(',');
					}
				}

				mediator.putPersistent("MFSearchResult.ExportColumnIncluded", sb.toString());
			}
		}

		super.actionPerformed(ae);
	}
}
