/*
 * Modal editor for the list of add-ons that LaunchPad loads and saves. The constructor copies
 * LaunchPad.LoadAddOns() into a DefaultListModel. Add, Edit and Delete change only that model,
 * using AddOnProperties as a modal form for a title and a script. Nothing reaches LaunchPad until
 * Ok passes the whole model to LaunchPad.SaveAddOns, so Cancel, or closing the window, discards
 * every change made in the session. Buttons are told apart by their label text, and the window is
 * kept at 400 by 300.
 */
package com.talvadex.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AddOnManager extends JDialog implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	public AddOnManager(Frame owner) {		
		super(owner, "Add-ons Manager", true);
				
		setLayout(new FlowLayout());
		setSize(400, 300);						
		setLocationRelativeTo(owner);
						
		// Content
		JPanel pnlContainer = new JPanel();		
		pnlContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		pnlContainer.setLayout(new BorderLayout());		
		
		// Instruction
		JLabel l1 = new JLabel("<HTML>View and manage add-ons that are installed on your computer.</HTML>");
		l1.setPreferredSize(new Dimension(360, 50));
		pnlContainer.add(l1, BorderLayout.NORTH);
		
		ArrayList<LaunchPad.AddOn> addons = LaunchPad.LoadAddOns();
		
		// Populate the add-on list
		DefaultListModel lm = new DefaultListModel();
		for (int i = 0; i < addons.size(); i++)
		{
			lm.addElement(addons.get(i));
		}
		
		// Create list of installed add-ons
		m_AddOnList = new JList(lm); 		

		// Create Scroll pane containing the add-on list
		JScrollPane spAddOnList = new JScrollPane(m_AddOnList);
		pnlContainer.add(spAddOnList, BorderLayout.CENTER);		
		
		// Bottom button panel
		JPanel buttonPanel = new JPanel(new FlowLayout());	
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(15, 5, 5, 5));
		m_btnAdd = new JButton("Add");
		m_btnAdd.addActionListener(this);		
		buttonPanel.add(m_btnAdd);
		
		m_btnEdit = new JButton("Edit");
		m_btnEdit.addActionListener(this);		
		buttonPanel.add(m_btnEdit);		
		
		m_btnDelete = new JButton("Delete");
		m_btnDelete.addActionListener(this);		
		buttonPanel.add(m_btnDelete);
		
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
				size.width = 400;
				size.height = 300;
				setSize(size);
			}        	
		});	
	}
	
	JList m_AddOnList = null;
	JButton m_btnAdd = null, m_btnEdit = null, m_btnDelete = null, m_btnOk = null, m_btnCancel = null;
	
	public void actionPerformed(ActionEvent event) {
		// Get the parameter
		String cmd = event.getActionCommand();

		if (cmd == m_btnAdd.getText())
		{			
			// An empty title and script open a blank form. A confirmed result is appended at the
			// end of the list, with no check against duplicate titles.
			AddOnProperties dlg = new AddOnProperties(this, "", "");
			dlg.setVisible(true);			
			if (!dlg.isCancelled())
			{
				LaunchPad.AddOn addon = new LaunchPad.AddOn();
				addon.title = dlg.getAddOnTitle();
				addon.script = dlg.getScript();
				DefaultListModel lm = (DefaultListModel) m_AddOnList.getModel();
				lm.addElement(addon);
			}
		}
		else if (cmd == m_btnEdit.getText())
		{
			// With no selection getSelectedValue() returns null, and Edit does nothing.
			LaunchPad.AddOn addon = (LaunchPad.AddOn) m_AddOnList.getSelectedValue();
			if (addon != null)
			{
				AddOnProperties dlg = new AddOnProperties(this, addon.title, addon.script);
				dlg.setVisible(true);			
				if (!dlg.isCancelled())
				{
					// Replace item
					DefaultListModel lm = (DefaultListModel) m_AddOnList.getModel();
					// The edited entry is removed and its replacement is appended, so an edited
					// add-on moves to the end of the list. For example, editing the first of three
					// entries leaves it third.
					lm.removeElementAt(m_AddOnList.getSelectedIndex());
					
					// A new AddOn takes the place of the old one, which Cancel leaves as it was in
					// the list that LaunchPad shows.
					addon = new LaunchPad.AddOn();
					addon.title = dlg.getAddOnTitle();
					addon.script = dlg.getScript();						
					lm.addElement(addon);
				}
			}
		}		
		else if (cmd == m_btnDelete.getText())
		{
			DefaultListModel lm = (DefaultListModel) m_AddOnList.getModel();
			// With nothing selected the index is -1, and Delete does nothing.
			if (m_AddOnList.getSelectedIndex() >= 0)
				lm.removeElementAt(m_AddOnList.getSelectedIndex());
		}
		else if (cmd == m_btnOk.getText())
		{
			DefaultListModel lm = (DefaultListModel) m_AddOnList.getModel();
			ArrayList<LaunchPad.AddOn> addons = new ArrayList<LaunchPad.AddOn>();
			// The saved order is the model's order, so added and edited entries are saved after
			// the untouched ones.
			for (int i = 0; i < lm.size(); i++)
				addons.add( (LaunchPad.AddOn)lm.get(i));
			LaunchPad.SaveAddOns(addons);
			
			dispose();
		}
		else if (cmd == m_btnCancel.getText())
			dispose();
	}
}
