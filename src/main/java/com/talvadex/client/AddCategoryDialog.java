/*
 * Modal dialog that asks for a category name and passes it to the owning MainFrame's AddCategory
 * when Ok is pressed with a non-empty name. The constructor builds the form and wires both buttons
 * to actionPerformed, which tells them apart by the event's command string. A component listener
 * keeps the window at 350 by 170.
 */
package com.talvadex.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddCategoryDialog extends JDialog implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Owner whose AddCategory receives the typed name; its m_Frame is both the parent of this
	 * modal dialog and the window it is centred on.
	 */
	MainFrame m_MainFrame = null;

	public AddCategoryDialog(MainFrame owner) {		
		super(owner.m_Frame, "Add Category", true);
		
		m_MainFrame = owner;
		
		setLayout(new FlowLayout());
		setSize(350, 170);
		setLocationRelativeTo(owner.m_Frame);
		
		// Content
		JPanel pnlContainer = new JPanel();		
		pnlContainer.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		pnlContainer.setLayout(new BorderLayout());		
		
		// Header
		JPanel pnlInfo = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlInfo.setBorder(BorderFactory.createTitledBorder("Category Information"));
		pnlContainer.add(pnlInfo);
		JPanel pnlName = new JPanel(new FlowLayout());
		JLabel l1 = new JLabel("Category Name:");		
		// The only input field, read in actionPerformed; its text goes to AddCategory unchanged,
		// so leading or trailing spaces are kept.
		m_CategoryName = new JFormattedTextField();
		m_CategoryName.setColumns(15);
		l1.setLabelFor(m_CategoryName);		
		pnlName.add(l1);
		pnlName.add(m_CategoryName);		
		pnlInfo.add(pnlName);

		// Bottom button panel
		JPanel buttonPanel = new JPanel(new FlowLayout());	
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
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
				size.width = 350;
				size.height = 170;
				setSize(size);
			}        	
		});	
	}

	JTextField m_CategoryName = null;
	JButton m_btnOk = null, m_btnCancel = null;
	

	public void actionPerformed(ActionEvent event) {
		// Get the parameter
		String cmd = event.getActionCommand();
		String strCategoryName = m_CategoryName.getText();
				
		// Each button's command is its label, so the branch is chosen by comparing against
		// getText(). For Ok with an empty field neither branch runs, and the dialog stays open
		// with no message.
		if (cmd == m_btnOk.getText() && strCategoryName.length() > 0)
		{
			m_MainFrame.AddCategory(strCategoryName);
			dispose();
		}
		else if (cmd == m_btnCancel.getText())
			dispose();
	}
}
