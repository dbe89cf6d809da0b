package mpi.annex.search;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A modal dialog with the options for exporting search results or statistics: an options panel
 * (row 0) and the OK and Cancel buttons (row 1). Subclasses add their own components.
 */
public class ExportResultStatsDialog extends JDialog implements ActionListener {
	protected ResourceBundle bundle;
	protected SearchMediator mediator;
	protected JPanel panel;
	protected JPanel buttonPanel;
	protected JCheckBox distinguishHitsCB;
	private JButton okButton;
	private JButton cancelButton;
	private boolean okPressed = false;

	/**
	 * Creates a dialog without owner.
	 * @throws HeadlessException
	 */
	public ExportResultStatsDialog() throws HeadlessException {
		this((Frame) null, null, null);
	}

	/**
	 * Creates a dialog without owner.
	 * 
	 * @param bundle the resourcebundle
	 * @throws HeadlessException
	 */
	public ExportResultStatsDialog(ResourceBundle bundle) throws HeadlessException {
		this((Frame) null, bundle, null);
	}

	/**
	 * Creates a dialog with a frame as owner.
	 * 
	 * @param owner the parent frame
	 * @throws HeadlessException
	 */
	public ExportResultStatsDialog(Frame owner) throws HeadlessException {
		this(owner, null, null);
	}

	/**
	 * Creates a dialog with a frame as owner.
	 * 
	 * @param owner the parent frame
	 * @param bundle the resourcebundle
	 * @param mediator the search mediator
	 * @throws HeadlessException
	 */
	public ExportResultStatsDialog(Frame owner, ResourceBundle bundle, SearchMediator mediator)
			throws HeadlessException {
		super(owner, true);
		this.bundle = bundle;
		this.mediator = mediator;
		initDialog();
	}

	/**
	 * Creates a dialog with a dialog as owner.
	 * 
	 * @param owner the parent dialog
	 * @throws HeadlessException
	 */
	public ExportResultStatsDialog(Dialog owner) throws HeadlessException {
		this(owner, null, null);
	}

	/**
	 * Creates a dialog with a dialog as owner.
	 * 
	 * @param owner the parent dialog
	 * @param bundle the resourcebundle
	 * @param mediator the search mediator
	 * @throws HeadlessException
	 */
	public ExportResultStatsDialog(Dialog owner, ResourceBundle bundle, SearchMediator mediator)
			throws HeadlessException {
		super(owner, true);
		this.bundle = bundle;
		this.mediator = mediator;
		initDialog();
	}

	private void initDialog() {
		initComponents();
		updateLocale();
		postInit();
	}

	/**
	 * Create the components for this dialog.
	 */
	protected void initComponents() {
		getContentPane().setLayout(new GridBagLayout());
		Insets insets = new Insets(2, 6, 2, 6);

		panel = new JPanel(new GridBagLayout());
		distinguishHitsCB = new JCheckBox();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = insets;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0d;
		panel.add(distinguishHitsCB, gbc);

		gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.insets = insets;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0d;
		getContentPane().add(panel, gbc);

		buttonPanel = new JPanel(new GridLayout(1, 2, 6, 0));
		okButton = new JButton();
		okButton.addActionListener(this);
		cancelButton = new JButton();
		cancelButton.addActionListener(this);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = insets;
		gbc.weightx = 1.0d;
		getContentPane().add(buttonPanel, gbc);
	}

	/**
	 * Dialog adjustments.
	 */
	protected void postInit() {
		pack();
		setLocationRelativeTo(getParent());
	}

	/**
	 * Updates the strings in this dialog using the current locale. As in the subclasses the
	 * English texts are used without a bundle.
	 */
	public void updateLocale() {
		if (bundle != null) {
			setTitle("");
			distinguishHitsCB.setText("");
			okButton.setText("");
			cancelButton.setText("");
		} else {
			setTitle("Export Options");
			distinguishHitsCB.setText("Distinguish hits per tier");
			okButton.setText("OK");
			cancelButton.setText("Cancel");
		}
	}

	/**
	 * Notes whether OK was pressed and closes the dialog.
	 * @param ae the action event
	 */
	public void actionPerformed(ActionEvent ae) {
		okPressed = ae.getSource() == okButton;
		setVisible(false);
		dispose();
	}

	/**
	 * @return true when the dialog was closed with OK
	 */
	public boolean isOkPressed() {
		return okPressed;
	}
}
