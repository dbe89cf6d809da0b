package mpi.annex.search;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.border.TitledBorder;

import mpi.eudico.client.annotator.export.ExportTabCustomizePanel;

/**
 * Extends ExportResultStatsDialog to allow selection of columns of interest.
 *
 */
public class ExportResultsComplexOptionsDialog extends ExportResultStatsDialog {
	/**
	 * Built in initComponents; either restored from the persisted order and selection or
	 * defaulting to every complex header selected.
	 */
	private ExportTabCustomizePanel custPanel;
	private TitledBorder columnBorder;
	private JCheckBox multiRowCB;

	/**
	 * Creates a dialog without owner.
	 * @throws HeadlessException
	 */
	public ExportResultsComplexOptionsDialog() throws HeadlessException {
		super();
	}

	/**
	 * Creates a dialog without owner.
	 * 
	 * @param bundle the resourcebundle
	 * @throws HeadlessException
	 */
	public ExportResultsComplexOptionsDialog(ResourceBundle bundle)
			throws HeadlessException {
		super(bundle);
	}
	
	/**
	 * Creates a dialog with a frame as owner.
	 * 
	 * @param owner the parent frame
	 * @throws HeadlessException
	 */
	public ExportResultsComplexOptionsDialog(Frame owner)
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
	public ExportResultsComplexOptionsDialog(Frame owner, ResourceBundle bundle, SearchMediator mediator)
			throws HeadlessException {
		super(owner, bundle, mediator);
	}
	
	/**
	 * Creates a dialog with a dialog as owner.
	 * 
	 * @param owner the parent dialog
	 * @throws HeadlessException
	 */
	public ExportResultsComplexOptionsDialog(Dialog owner)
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
	public ExportResultsComplexOptionsDialog(Dialog owner,
			ResourceBundle bundle, SearchMediator mediator) throws HeadlessException {
		super(owner, bundle, mediator);
	}
	
	/**
	 * Create the components for this dialog.
	 */
	protected void initComponents() {
		// The superclass builds the base layout first; everything below rearranges or extends its
		// content pane.
		super.initComponents();
		multiRowCB = new JCheckBox();
		columnBorder = new TitledBorder("");
		
		// restore order and selection
		if (mediator != null) {
			// The stored order is a comma-separated list of column names. The included indices are
			// only read when an order exists.
			String s = mediator.getPersistent("MFSearchResultComplex.ExportColumnOrder");	

			if (s != null) {
				String[] colOrder = s.split(",");
				int[] included = null;
				s = mediator.getPersistent("MFSearchResultComplex.ExportColumnIncluded");	
				
				if (s != null) {
					String[] strs = s.split(",");
					included = new int[strs.length];
					for (int i = 0; i < strs.length; i++) {
						try {
							// Entries that do not parse become 0. The array length follows the
							// stored string, not the number of columns.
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
			
			// Restored independently of the column order, so it applies even when no order was
			// saved.
			s = mediator.getPersistent("MFSearchResultComplex.ExportMultipleRowsPerHit");
			
			if (s != null) {
				multiRowCB.setSelected(Boolean.valueOf(s));
			}
		}
		// is not visible, remove
		distinguishHitsCB.setVisible(false);
		// Removing it from the content pane, not just hiding it, keeps it from taking grid space.
		this.getContentPane().remove(distinguishHitsCB);

		Insets insets = new Insets(2, 6, 2, 6);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = insets;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0d;
		// Uses default constraints, so the checkbox goes into the superclass panel after its
		// existing components.
		panel.add(multiRowCB, gridBagConstraints);
		
		// Reached when nothing was persisted or there is no mediator. Every complex header then
		// starts selected.
		if (custPanel == null) {
			boolean[] sel = new boolean[Constants.EXPORT_HEADERS_COMPLEX.length];
			
			for (int i = 0; i < Constants.EXPORT_HEADERS_COMPLEX.length; i++) {
				sel[i] = true;
			}
			
			custPanel = new ExportTabCustomizePanel(Constants.EXPORT_HEADERS_COMPLEX, sel);
		}
		
		custPanel.setBorder(columnBorder);
		custPanel.setPreferredSize(new Dimension(550, 80));
		// The button panel is taken out and re-added at row 2, so the column panel can occupy row
		// 1 above it.
		this.getContentPane().remove(buttonPanel);
		
		// add the columnselection
		gridBagConstraints = new GridBagConstraints();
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
		// Pack first so getSize reflects the preferred size before widening. For a parent 1000
		// wide the minimum becomes 990; for a parent 600 wide it stays 640. The height is kept.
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
		
		if (bundle != null) {
			if (columnBorder != null) {
				columnBorder.setTitle("");
			}

			if (multiRowCB != null) {
				multiRowCB.setText("");
			}
		} else {
			if (columnBorder != null) {
				columnBorder.setTitle("Select and order columns");
			}
			if (multiRowCB != null) {
				multiRowCB.setText("Export multiple rows per hit");
			}
		}
	}
		
	/**
	 * Handles button events.
	 * @param ae the action event
	 */
	public void actionPerformed(ActionEvent ae) {
		if (mediator != null) {
			// This runs for every button event before the superclass handles it. The join gives,
			// for example, "A,B,C" and "0,2", with no trailing comma.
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
				
				mediator.putPersistent("MFSearchResultComplex.ExportColumnOrder", sb.toString());
				sb = new StringBuilder();
				
				for (int i = 0; i < indices.length; i++) {
					sb.append(indices[i]);
					
					if (i != indices.length - 1) {
						sb.append(',');
					}
				}

				mediator.putPersistent("MFSearchResultComplex.ExportColumnIncluded", sb.toString());
			}			
                        
			// Saved even when the column order is null.
			mediator.putPersistent("MFSearchResultComplex.ExportMultipleRowsPerHit", String.valueOf(multiRowCB.isSelected()));
		}
		super.actionPerformed(ae);
	}
}
