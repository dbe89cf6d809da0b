// Stands in for the annotator's outside class mpi.eudico.client.annotator.export.ExportTabCustomizePanel,
// which cannot be had here: a small working panel with the members the export dialogs call.
package mpi.eudico.client.annotator.export;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Lists column names with a check box each; the buttons move the selected name up or down.
 */
public class ExportTabCustomizePanel extends JPanel implements ActionListener {
	private DefaultTableModel model;
	private JTable table;
	private JButton upButton;
	private JButton downButton;

	/**
	 * @param names the column names in their order
	 * @param selected whether each column is included
	 */
	public ExportTabCustomizePanel(String[] names, boolean[] selected) {
		super(new BorderLayout(4, 0));
		model = new DefaultTableModel(new Object[] {"", ""}, 0) {
			public Class getColumnClass(int col) {
				return col == 0 ? Boolean.class : String.class;
			}

			public boolean isCellEditable(int row, int col) {
				return col == 0;
			}
		};
		for (int i = 0; i < names.length; i++) {
			model.addRow(new Object[] {Boolean.valueOf(selected[i]), names[i]});
		}
		table = new JTable(model);
		table.setTableHeader(null);
		table.setShowGrid(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getColumnModel().getColumn(0).setMaxWidth(30);
		add(new JScrollPane(table), BorderLayout.CENTER);

		upButton = new JButton("Up");
		upButton.addActionListener(this);
		downButton = new JButton("Down");
		downButton.addActionListener(this);
		JPanel buttons = new JPanel(new GridLayout(2, 1, 0, 2));
		buttons.add(upButton);
		buttons.add(downButton);
		add(buttons, BorderLayout.EAST);
	}

	/**
	 * @param order the column names in their order, all included
	 */
	public ExportTabCustomizePanel(String[] order) {
		this(order, all(order.length, true));
	}

	/**
	 * @param order the column names in their order
	 * @param included the indices (in the order) of the included columns
	 */
	public ExportTabCustomizePanel(String[] order, int[] included) {
		this(order, all(order.length, false));
		for (int i = 0; i < included.length; i++) {
			model.setValueAt(Boolean.TRUE, included[i], 0);
		}
	}

	private static boolean[] all(int n, boolean value) {
		boolean[] b = new boolean[n];
		for (int i = 0; i < n; i++) {
			b[i] = value;
		}
		return b;
	}

	/**
	 * @return the column names in the current order
	 */
	public String[] getColumnOrder() {
		String[] names = new String[model.getRowCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = (String) model.getValueAt(i, 1);
		}
		return names;
	}

	/**
	 * @return the indices, in the current order, of the included columns
	 */
	public int[] getSelectedColumnIndices() {
		ArrayList list = new ArrayList();
		for (int i = 0; i < model.getRowCount(); i++) {
			if (Boolean.TRUE.equals(model.getValueAt(i, 0))) {
				list.add(Integer.valueOf(i));
			}
		}
		int[] indices = new int[list.size()];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = ((Integer) list.get(i)).intValue();
		}
		return indices;
	}

	/**
	 * Moves the selected row up or down.
	 * @param ae the action event
	 */
	public void actionPerformed(ActionEvent ae) {
		int row = table.getSelectedRow();
		int to = ae.getSource() == upButton ? row - 1 : row + 1;
		if (row < 0 || to < 0 || to >= model.getRowCount()) {
			return;
		}
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		model.moveRow(row, row, to);
		table.getSelectionModel().setSelectionInterval(to, to);
	}
}
