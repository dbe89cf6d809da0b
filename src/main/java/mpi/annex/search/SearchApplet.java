package mpi.annex.search;

import javax.swing.JApplet;
import javax.swing.JLabel;

/**
 * ANNEX search applet. Most of the work is done in the 
 * mediator.
 * 
 *
 */
public class SearchApplet extends JApplet {
	
	public void init() {
		String sessionId = getParameter("sessionId");
		String domainId = getParameter("domainId");
		SearchAppletMediator mediator = new SearchAppletMediator(sessionId, domainId, this);
		getContentPane().setBackground(mediator.getBackgroundColor());

		// some initial setup
		getContentPane().setLayout(null);		
		JLabel initLabel = new JLabel("ANNEX Search, initializing...");
		initLabel.setBounds(10, 100, 300, 20);
		getContentPane().add(initLabel);
		setVisible(true);
		
		// The placeholder stays visible until the mediator finishes init, then the content pane is
		// replaced with the search component.
		mediator.init();
		setContentPane(mediator.getSearchComponent());
	}
}
