package mpi.annex.search;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The work of the search applet. It speaks the line protocol of SearchServlet.doGetAppletRequest
 * (posted lines domainId, queryId, command, arguments; the answer one value a line, lists as a
 * count and the items) and builds the search component: the domain, pattern and modes, a tier
 * choice, a second layer (pattern, tier choice, vertical constraint against the first layer),
 * Search, the hits, the statistics and the exports of hits and statistics.
 */
public class SearchAppletMediator implements SearchMediator, ActionListener {
	private static final String NULL_STRING = "xxxNULL_STRINGxxx";
	private static final String COMPLEX_QUERY_INDICATOR = "xxxCOMPLEX_QUERY_INDICATORxxx";
	private static final int CONTEXT_SIZE = 2;
	private static final Color BACKGROUND = new Color(230, 234, 242);

	private String sessionId;
	private String domainId;
	private JApplet applet;
	private String queryId = "-1";
	private String domainTypes = "";
	private HashMap persistent = new HashMap();

	private JPanel searchComponent;
	JTextField patternField = new JTextField(20);
	JComboBox targetBox;
	JComboBox caseBox;
	JComboBox matchBox;
	JComboBox tierBox = new JComboBox();
	JTextField secondPatternField = new JTextField(20);
	JComboBox secondTierBox = new JComboBox();
	JComboBox constraintBox = new JComboBox(new String[] {"cns none", "cns overlap", "cns aligned", "cns within",
			"cns surrounding", "cns l overlap", "cns r overlap", "cns no overlap"});
	JButton searchButton = new JButton("Search");
	private JButton exportHitsButton = new JButton("Export hits");
	private JButton exportStatsButton = new JButton("Export statistics");
	DefaultTableModel hitsModel = new DefaultTableModel(
			new Object[] {"Annotation", "Tier", "Begin Time", "End Time", "Transcription"}, 0);
	JLabel statisticsLabel = new JLabel(" ");
	/** the running or last search */
	Thread searchThread;
	/** the hits of the last search (SearchHit) */
	volatile ArrayList hits = new ArrayList();

	public SearchAppletMediator(String sessionId, String domainId, JApplet applet) {
		this.sessionId = sessionId;
		this.domainId = domainId;
		this.applet = applet;
	}

	public Color getBackgroundColor() {
		return BACKGROUND;
	}

	/**
	 * Asks the servlet for the domain (initCMD) and a query (createQueryCMD) and builds the search
	 * component; where that fails the component tells why.
	 */
	public void init() {
		searchComponent = new JPanel(new BorderLayout());
		searchComponent.setBackground(BACKGROUND);
		try {
			Iterator it = send("initCMD").iterator();
			String domainNames = (String) it.next();
			String[] types = {"eaf", "chat", "shoebox", "plaintext", "xmltext", "htmltext"};
			for (int i = 0; i < types.length; i++) {
				if (Integer.parseInt((String) it.next()) > 0) domainTypes += types[i] + " ";
			}
			// tier names, tier types and participants of each of the six kinds of transcription
			String[] labels = {" Tier Name: ", " Tier Type: ", " Participant: "};
			TreeSet[] choices = {new TreeSet(), new TreeSet(), new TreeSet()};
			for (int i = 0; i < 18; i++) choices[i % 3].addAll(readList(it));
			Vector tiers = new Vector();
			tiers.add(" All Tiers ");
			for (int i = 0; i < labels.length; i++) {
				for (Iterator c = choices[i].iterator(); c.hasNext();) tiers.add(labels[i] + c.next());
			}
			tierBox.setModel(new DefaultComboBoxModel(tiers));
			secondTierBox.setModel(new DefaultComboBoxModel(tiers));
			// the search modes: target, case and match labels in that order
			List modes = readList(it);
			int nTarget = Constants.targetModes.length;
			int nCase = Constants.caseModes.length;
			targetBox = new JComboBox(modes.subList(0, nTarget).toArray());
			caseBox = new JComboBox(modes.subList(nTarget, nTarget + nCase).toArray());
			matchBox = new JComboBox(modes.subList(nTarget + nCase, modes.size()).toArray());
			queryId = (String) send("createQueryCMD").get(0);

			JPanel queryPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			queryPanel.add(patternField);
			queryPanel.add(searchButton);
			JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			modePanel.add(targetBox);
			modePanel.add(caseBox);
			modePanel.add(matchBox);
			modePanel.add(tierBox);
			JPanel secondLayerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			secondLayerPanel.add(new JLabel("Second layer:"));
			secondLayerPanel.add(secondPatternField);
			secondLayerPanel.add(secondTierBox);
			secondLayerPanel.add(constraintBox);
			JPanel north = new JPanel(new GridLayout(4, 1));
			north.add(new JLabel(" Domain: " + domainNames));
			north.add(queryPanel);
			north.add(modePanel);
			north.add(secondLayerPanel);
			modePanel.setOpaque(false);
			secondLayerPanel.setOpaque(false);
			JPanel south = new JPanel(new FlowLayout(FlowLayout.LEFT));
			south.add(statisticsLabel);
			south.add(exportHitsButton);
			south.add(exportStatsButton);
			north.setOpaque(false);
			queryPanel.setOpaque(false);
			south.setOpaque(false);
			searchComponent.add(north, BorderLayout.NORTH);
			searchComponent.add(new JScrollPane(new JTable(hitsModel)), BorderLayout.CENTER);
			searchComponent.add(south, BorderLayout.SOUTH);
			searchButton.addActionListener(this);
			patternField.addActionListener(this);
			exportHitsButton.addActionListener(this);
			exportStatsButton.addActionListener(this);
		} catch (Exception e) {
			searchComponent.add(new JLabel(" Search could not start: " + e));
		}
	}

	public JPanel getSearchComponent() {
		return searchComponent;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == exportHitsButton) {
			export(false);
		} else if (e.getSource() == exportStatsButton) {
			export(true);
		} else if (searchThread == null || !searchThread.isAlive()) {
			final String query = encodeQuery();
			searchThread = new Thread(new Runnable() {
				public void run() {
					try {
						if (regularExpressionsAreValid()) search(query);
					} catch (Exception e) {
						showStatus("Search failed: " + e);
					}
				}
			});
			searchThread.start();
		}
	}

	/**
	 * The encoded query: no time window or durations (XXXX), then per layer its tier choice and one
	 * cell (pattern, target, case and match mode, not, horizontal and vertical constraint). The
	 * second layer is there where its pattern is filled.
	 */
	private String encodeQuery() {
		String query = "XXXX:XXXX:XXXX:XXXX" + encodeLayer(tierBox, patternField, "cns none");
		if (secondPatternField.getText().length() == 0) return query;
		return query + encodeLayer(secondTierBox, secondPatternField, (String) constraintBox.getSelectedItem());
	}

	private String encodeLayer(JComboBox tiers, JTextField pattern, String vertical) {
		String m = SearchQuery.MODE_SPLITTER;
		return SearchQuery.LAYER_SPLITTER + tiers.getSelectedItem() + SearchQuery.SAFE_SPLITTER + pattern.getText() + m +
				targetBox.getSelectedItem() + m + caseBox.getSelectedItem() + m + matchBox.getSelectedItem() + m +
				"false" + m + "cns none" + m + vertical;
	}

	/**
	 * Where the match mode is regular expression, asks the servlet (checkRegularExpressionCMD, the
	 * n-gram tokens one by one) about each pattern; shows the first problem pattern.
	 */
	private boolean regularExpressionsAreValid() throws Exception {
		if (!" regular expression".equals(matchBox.getSelectedItem())) return true;
		String mode = " Annotation".equals(targetBox.getSelectedItem()) ? "whole" : "split";
		JTextField[] fields = {patternField, secondPatternField};
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getText().length() == 0) continue;
			HttpURLConnection c = connect("SearchServlet?command=checkRegularExpressionCMD&mode=" + mode +
					"&regexp=" + URLEncoder.encode(fields[i].getText(), "UTF-8"));
			Element answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(c.getInputStream()).getDocumentElement();
			if ("false".equals(answer.getAttribute("valid"))) {
				showStatus("Not a valid regular expression: " + answer.getAttribute("problem"));
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs the query, shows the statistics until it is done, then reads and lists the hits; a
	 * multi-layer hit as its cells' annotations.
	 */
	void search(String encodedQuery) {
		try {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					hitsModel.setRowCount(0);
				}
			});
			send("doQueryCMD", domainTypes.trim(), encodedQuery);
			ArrayList stat;
			do {
				Thread.sleep(200);
				stat = send("getStatisticsCMD");
				showStatus(stat.get(1) + " hits in " + stat.get(2) + " annotations (" + stat.get(3) + " annotations searched)");
			} while (Float.parseFloat((String) stat.get(4)) < 1.0f);
			int n = Math.min(Integer.parseInt((String) stat.get(1)), SearchQuery.MAX_HITS);
			final ArrayList found = readHits(send("getHitsCMD", "0", "" + n, "" + CONTEXT_SIZE));
			hits = found;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (int i = 0; i < found.size(); i++) {
						SearchHit h = (SearchHit) found.get(i);
						String annotation = h.annotation;
						if (COMPLEX_QUERY_INDICATOR.equals(h.tierType)) {
							ArrayList cells = complexCells(h);
							annotation = "";
							for (int k = 0; k < cells.size(); k++) annotation += (k > 0 ? " | " : "") + ((String[]) cells.get(k))[0];
						}
						hitsModel.addRow(new Object[] {annotation, h.tierName, h.beginTime, h.endTime, h.transcriptionName});
					}
				}
			});
		} catch (Exception e) {
			showStatus("Search failed: " + e);
		}
	}

	private void showStatus(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				statisticsLabel.setText(text);
			}
		});
	}

	private boolean hitsAreComplex() {
		return hits.size() > 0 && COMPLEX_QUERY_INDICATOR.equals(((SearchHit) hits.get(0)).tierType);
	}

	/** Shows the options dialog, then a file chooser, then writes the export. */
	private void export(boolean statistics) {
		Frame frame = JOptionPane.getFrameForComponent(applet);
		ExportResultStatsDialog dialog = statistics ? new ExportResultStatsDialog(frame, null, this)
				: hitsAreComplex() ? new ExportResultsComplexOptionsDialog(frame, null, this)
				: new ExportResultsOptionsDialog(frame, null, this);
		dialog.setVisible(true);
		if (!dialog.isOkPressed()) return;
		JFileChooser chooser = new JFileChooser();
		if (chooser.showSaveDialog(searchComponent) != JFileChooser.APPROVE_OPTION) return;
		try {
			if (statistics) writeStatisticsExport(chooser.getSelectedFile(), dialog.distinguishHitsCB.isSelected());
			else writeHitsExport(chooser.getSelectedFile());
		} catch (IOException e) {
			JOptionPane.showMessageDialog(searchComponent, "Export failed: " + e.getMessage());
		}
	}

	/**
	 * Writes the hits, tab-delimited UTF-8, with the columns of the persisted order and included
	 * indices (all columns where nothing is kept); a multi-layer hit gives one row, or one row per
	 * cell where multiple rows per hit is chosen.
	 */
	void writeHitsExport(File file) throws IOException {
		boolean complex = hitsAreComplex();
		String prefix = complex ? "MFSearchResultComplex." : "MFSearchResult.";
		String s = getPersistent(prefix + "ExportColumnOrder");
		String[] order = s != null ? s.split(",") : complex ? Constants.EXPORT_HEADERS_COMPLEX : Constants.EXPORT_HEADERS;
		ArrayList columns = new ArrayList(Arrays.asList(order));
		s = getPersistent(prefix + "ExportColumnIncluded");
		if (s != null) {
			columns.clear();
			String[] included = s.split(",");
			for (int i = 0; i < included.length; i++) {
				if (included[i].length() > 0) columns.add(order[Integer.parseInt(included[i])]);
			}
		}
		boolean rowPerCell = "true".equals(getPersistent("MFSearchResultComplex.ExportMultipleRowsPerHit"));
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			for (int i = 0; i < hits.size(); i++) {
				SearchHit h = (SearchHit) hits.get(i);
				if (!complex) {
					if (i == 0) writeRow(w, headers(columns, ""));
					ArrayList row = new ArrayList();
					for (int c = 0; c < columns.size(); c++) row.add(hitValue(h, (String) columns.get(c)));
					writeRow(w, row);
					continue;
				}
				ArrayList cells = complexCells(h);
				ArrayList row = new ArrayList();
				ArrayList header = new ArrayList();
				for (int k = 0; k < cells.size(); k++) {
					String[] cell = (String[]) cells.get(k);
					if (rowPerCell) row = new ArrayList();
					for (int c = 0; c < columns.size(); c++) {
						int index = Arrays.asList(Constants.EXPORT_HEADERS_COMPLEX).indexOf(columns.get(c));
						if (index == 4 && !rowPerCell) continue; // once at the end of the row
						header.add(quote(columns.get(c) + (rowPerCell ? "" : cell[4])));
						row.add(index == 4 ? h.transcriptionName : cell[index]);
					}
					if (rowPerCell) {
						if (i == 0 && k == 0) writeRow(w, headers(columns, ""));
						writeRow(w, row);
					}
				}
				if (!rowPerCell) {
					if (columns.contains("TranscriptionName")) {
						header.add(quote("TranscriptionName"));
						row.add(h.transcriptionName);
					}
					if (i == 0) writeRow(w, header);
					writeRow(w, row);
				}
			}
		} finally {
			w.close();
		}
	}

	/**
	 * Writes one row of HitStats figures per distinct hit annotation, or per tier and annotation:
	 * occurrences, minimum, maximum, total and median duration, first occurrence (ms).
	 */
	void writeStatisticsExport(File file, boolean perTier) throws IOException {
		LinkedHashMap stats = new LinkedHashMap();
		for (int i = 0; i < hits.size(); i++) {
			SearchHit h = (SearchHit) hits.get(i);
			String key = (perTier ? quote(h.tierName) + "\t" : "") + quote(h.annotation);
			HitStats s = (HitStats) stats.get(key);
			if (s == null) stats.put(key, s = new HitStats());
			long duration = h.endTime - h.beginTime;
			s.numOcc++;
			s.minDur = Math.min(s.minDur, duration);
			s.maxDur = Math.max(s.maxDur, duration);
			s.totalDur += duration;
			s.durList.add(Long.valueOf(duration));
			s.firstOcc = Math.min(s.firstOcc, h.beginTime);
		}
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			w.write((perTier ? "\"TierName\"\t" : "") + "\"Annotation\"\t\"Occurrences\"\t\"MinimalDuration\"\t" +
					"\"MaximalDuration\"\t\"TotalDuration\"\t\"MedianDuration\"\t\"FirstOccurrence\"\n");
			for (Iterator it = stats.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				HitStats s = (HitStats) stats.get(key);
				Collections.sort(s.durList);
				int n = s.durList.size();
				s.medianDur = n % 2 == 1 ? ((Long) s.durList.get(n / 2)).longValue()
						: (((Long) s.durList.get(n / 2 - 1)).longValue() + ((Long) s.durList.get(n / 2)).longValue()) / 2;
				w.write(key + "\t" + s.numOcc + "\t" + s.minDur + "\t" + s.maxDur + "\t" + s.totalDur + "\t" +
						s.medianDur + "\t" + s.firstOcc + "\n");
			}
		} finally {
			w.close();
		}
	}

	/** A column of a simple hit as SearchServlet.getHitAsTabDelimited writes it. */
	private static String hitValue(SearchHit h, String column) {
		switch (column) {
		case "Annotation": return quote(h.annotation);
		case "HitPositionInAnnotation": return "" + (h.hitPositionInAnnotation + 1);
		case "HitLength": return "" + h.hitLength;
		case "HitNumberInAnnotation": return "" + h.hitNumberInAnnotation;
		case "AnnotationBeginTime": return "" + h.beginTime;
		case "AnnotationEndTime": return "" + h.endTime;
		case "HitPositionInTier": return "" + h.positionInTier;
		case "TierName": return quote(h.tierName);
		case "TierType": return quote(h.tierType);
		case "LeftContext": {
			String context = "";
			for (int i = 0; i < h.leftContext.size(); i++) context = h.leftContext.get(i) + (i > 0 ? "  " : "") + context;
			return quote(context);
		}
		case "RightContext": {
			String context = "";
			for (int i = 0; i < h.rightContext.size(); i++) context += (i > 0 ? "  " : "") + h.rightContext.get(i);
			return quote(context);
		}
		default: return h.transcriptionName;
		}
	}

	/** The non-empty cells of a multi-layer hit string: annotation, position, begin, end, "layer-cell". */
	private static ArrayList complexCells(SearchHit h) {
		ArrayList cells = new ArrayList();
		String[] layers = h.annotation.trim().split(SearchQuery.LAYER_SPLITTER);
		for (int i = 1; i < layers.length; i++) {
			String[] items = layers[i].trim().split(SearchQuery.SAFE_SPLITTER);
			for (int j = 1; j < items.length; j++) {
				if (items[j].charAt(1) == '|') continue;
				String[] p = items[j].split(SearchQuery.NUMBER_SPLITTER);
				cells.add(new String[] {p[0].substring(1, p[0].length() - 1), p[1], p[2], p[3], i + "-" + j});
			}
		}
		return cells;
	}

	private static ArrayList headers(ArrayList columns, String suffix) {
		ArrayList header = new ArrayList();
		for (int i = 0; i < columns.size(); i++) header.add(quote(columns.get(i) + suffix));
		return header;
	}

	private static String quote(String s) {
		return "\"" + (s == null ? "" : s.replaceAll("\"", "\"\"")) + "\"";
	}

	private static void writeRow(Writer w, ArrayList row) throws IOException {
		for (int i = 0; i < row.size(); i++) w.write((i > 0 ? "\t" : "") + row.get(i));
		w.write("\n");
	}

	public String getPersistent(String key) {
		if (persistent.containsKey(key)) return (String) persistent.get(key);
		try {
			ArrayList answer = send("getPersistentMD", key);
			return answer.isEmpty() || NULL_STRING.equals(answer.get(0)) ? null : (String) answer.get(0);
		} catch (IOException e) {
			return null;
		}
	}

	public void putPersistent(String key, String value) {
		persistent.put(key, value);
		try {
			send("putPersistentCMD", key, value == null ? NULL_STRING : value);
		} catch (IOException e) {
			// kept here for this session anyway
		}
	}

	/**
	 * Posts the lines domainId, queryId, command and arguments (text/plain, UTF-8, the session as
	 * JSESSIONID cookie) to the SearchServlet beside the applet's document base; gives the lines
	 * of the answer.
	 */
	ArrayList send(String command, String... arguments) throws IOException {
		HttpURLConnection c = connect("SearchServlet");
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
		Writer w = new OutputStreamWriter(c.getOutputStream(), "UTF-8");
		w.write(domainId + "\n" + queryId + "\n" + command + "\n");
		for (int i = 0; i < arguments.length; i++) w.write(arguments[i].replaceAll("[\r\n]", " ") + "\n");
		w.close();
		ArrayList lines = new ArrayList();
		BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
		try {
			for (String line = r.readLine(); line != null; line = r.readLine()) lines.add(line);
		} finally {
			r.close();
		}
		return lines;
	}

	/** A connection to the given path beside the applet's document base, with the session's cookie. */
	private HttpURLConnection connect(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(applet.getDocumentBase(), path).openConnection();
		c.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
		return c;
	}

	/** A list as the servlet sends it: the count, then the items. */
	private static ArrayList readList(Iterator it) {
		int n = Integer.parseInt((String) it.next());
		ArrayList list = new ArrayList();
		for (int i = 0; i < n; i++) list.add(it.next());
		return list;
	}

	/** The hits of a getHitsCMD answer (SearchServlet.sendHit). */
	private static ArrayList readHits(ArrayList lines) {
		Iterator it = lines.iterator();
		int n = Integer.parseInt((String) it.next());
		ArrayList result = new ArrayList();
		for (int i = 0; i < n; i++) {
			it.next(); // the number of fields
			SearchHit h = new SearchHit();
			h.annotation = (String) it.next();
			h.aligned = Boolean.parseBoolean((String) it.next());
			h.beginTime = Long.parseLong((String) it.next());
			h.endTime = Long.parseLong((String) it.next());
			h.hitLength = Integer.parseInt((String) it.next());
			h.hitNumberInAnnotation = Integer.parseInt((String) it.next());
			h.hitPositionInAnnotation = Integer.parseInt((String) it.next());
			h.positionInTier = Integer.parseInt((String) it.next());
			h.tierName = (String) it.next();
			h.tierType = (String) it.next();
			h.participant = (String) it.next();
			h.transcriptionNodeId = (String) it.next();
			h.transcriptionName = (String) it.next();
			h.leftContext = readList(it);
			h.rightContext = readList(it);
			result.add(h);
		}
		return result;
	}
}
