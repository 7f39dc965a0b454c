package com.talvadex.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Modal form for one add-on's title and script. The caller reads the result through isCancelled(),
 * getAddOnTitle() and getScript() after setVisible returns.
 */
public class AddOnProperties extends JDialog implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	public AddOnProperties(JDialog owner, String title, String script) {		
		super(owner, "Add-on Properties", true);
				
		setLayout(new FlowLayout());
		setSize(350, 320);						
		setLocationRelativeTo(owner);
		
		// Content
		JPanel pnlContainer = new JPanel();		
		pnlContainer.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		pnlContainer.setLayout(new BorderLayout());
		
		// Header		
		JPanel pnlHeader = new JPanel(new FlowLayout());		
		pnlHeader.setLayout(new BoxLayout(pnlHeader, BoxLayout.Y_AXIS));
		pnlHeader.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		JPanel pnlHeader2 = new JPanel();
		pnlHeader2.setLayout(new BoxLayout(pnlHeader2, BoxLayout.X_AXIS));
		pnlHeader2.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel l1 = new JLabel("Title:");
		l1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		m_Title = new JFormattedTextField(title);
		l1.setLabelFor(m_Title);
		pnlHeader2.add(l1);
		pnlHeader2.add(m_Title);
		pnlHeader.add(pnlHeader2);
		
		JLabel l2 = new JLabel("Script:");
		l2.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		pnlHeader.add(l2);
		
		pnlContainer.add(pnlHeader, BorderLayout.NORTH);
		
		// Text area
		JPanel pnScript = new JPanel();
		pnScript.setLayout(new BoxLayout(pnScript, BoxLayout.Y_AXIS));
		pnScript.setAlignmentX(Component.LEFT_ALIGNMENT);
		pnScript.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		m_Script = new JTextArea(script);
		JScrollPane spScript = new JScrollPane(m_Script, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		// The visible area has the fixed size, so that a longer or wider script scrolls.
		spScript.getViewport().setPreferredSize(new Dimension(300, 160));
		pnScript.add(spScript);
		
		pnlContainer.add(pnScript, BorderLayout.CENTER);
						
		// Bottom button panel
		JPanel buttonPanel = new JPanel(new FlowLayout());	
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
		m_btnOk = new JButton("  Ok  ");
		m_btnOk.addActionListener(this);
		buttonPanel.add(m_btnOk);
		m_btnCancel = new JButton("Cancel");
		m_btnCancel.addActionListener(this);
		buttonPanel.add(m_btnCancel);
		
		pnlContainer.add(buttonPanel, BorderLayout.SOUTH);
				
		add(pnlContainer);
				
		// Handle component resize event
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension size = getSize();
				// Any resize is undone by restoring the 350x320 size set in the constructor, so
				// keep both pairs of numbers equal.
				size.width = 350;
				size.height = 320;
				setSize(size);
			}        	
		});	
	}
	
	JTextField m_Title = null;
	JTextArea m_Script = null;
	JButton m_btnOk = null, m_btnCancel = null;
	
	/**
	 * Becomes false only when Ok is pressed. Closing from the title bar never reaches
	 * actionPerformed, so isCancelled() then reports true, as for Cancel.
	 */
	boolean m_fCancel = true;
	
	public boolean isCancelled()
	{
		return m_fCancel;
	}
	
	public String getAddOnTitle()
	{
		// Called after dispose(). The text components keep their contents, so the entered values
		// are still returned.
		return m_Title.getText();
	}
	
	public String getScript()
	{
		return m_Script.getText();
	}
	
	public void actionPerformed(ActionEvent event) {
		// Any button other than Cancel confirms the dialog
		m_fCancel = event.getActionCommand() == m_btnCancel.getText();
		dispose();				
	}
}
