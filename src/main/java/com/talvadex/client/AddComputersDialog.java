/*
 * Modal dialog that lets the user pick one category and any number of computers that are not yet
 * in any category, then passes their ids to MainFrame.SetComputerCategory. The constructor asks
 * ClientOM for all categories and server computers, removes each computer already found in a
 * category, and fills a combo box and a multi-select list from what is left. actionPerformed reads
 * both selections back on Ok. Buttons are told apart by their label text, and a resize listener
 * keeps the window at 370 by 270.
 */
package com.talvadex.client;

import com.talvadex.jni.ClientOM;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class AddComputersDialog extends JDialog implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	MainFrame m_MainFrame = null;
	public AddComputersDialog(MainFrame owner) {		
		super(owner.m_Frame, "Add Computers", true);
		
		setLayout(new FlowLayout());
		setSize(370, 270);
		
		m_MainFrame = owner;
		
		setLocationRelativeTo(owner.m_Frame);
				
		// Load categories for the computers
		ClientOM.OMCategoryInfo[] categories = ClientOM.GetCategories(); 
		// Working copy of all server computers; the loop below shrinks it to the computers that no
		// category holds.
		ArrayList<ClientOM.OMComputerInfo> rgComputers = ClientOM.GetServerComputers();
		
		// Drop the computers that already belong to a category
		for (int i = 0; i < categories.length; i++)
		{
			// Get computer in the category
			ClientOM.OMComputerInfo[] c = ClientOM.GetComputersByCategory(categories[i].guidCategoryId);
			// For each member of a category, the first server computer with an equal guid is
			// removed. The break ends the scan right after the removal, so the shifted indices are
			// never visited. A computer that is listed in two categories is removed once, and the
			// second search finds nothing.
			for (int j = 0; j < c.length; j++)
			{																						
				// Remove the computer if it is in the category
				for (int k = 0; k < rgComputers.size(); k++)				
				{
					if (0 == c[j].guidComputerId.compareTo(rgComputers.get(k).guidComputerId))									
					{					
						rgComputers.remove(k);
						break;						
					}
				}			
			}
		}
				
		// Copy to array
		ClientOM.OMComputerInfo[] computers = new ClientOM.OMComputerInfo[rgComputers.size()];
		// The presized array is filled in list order, so the order in which the server returned
		// the computers is kept in the list.
		computers = rgComputers.toArray(computers); 
		
		// Content
		JPanel pnlContainer = new JPanel();		
		pnlContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		pnlContainer.setLayout(new BorderLayout());		
		
		// Header
		JPanel pnlHeader = new JPanel(new FlowLayout());		
		pnlHeader.setLayout(new BoxLayout(pnlHeader, BoxLayout.Y_AXIS));
		pnlHeader.setAlignmentX(Component.LEFT_ALIGNMENT);
		pnlHeader.setPreferredSize(new Dimension(320, 50));
		pnlHeader.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
		
		JPanel pnlHeader2 = new JPanel();
		pnlHeader2.setLayout(new BoxLayout(pnlHeader2, BoxLayout.X_AXIS));
		pnlHeader2.setAlignmentX(Component.LEFT_ALIGNMENT);
		pnlHeader2.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		pnlHeader2.add(new JLabel("Choose a category:"));
		// The combo box holds the OMCategoryInfo objects themselves. With no categories it is
		// empty and getSelectedItem() returns null, which actionPerformed checks before it casts.
		m_Category = new JComboBox(categories);
		m_Category.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		pnlHeader2.add(m_Category);		
		pnlHeader.add(pnlHeader2);
		
		JPanel pnlHeader3 = new JPanel();
		pnlHeader3.setLayout(new BoxLayout(pnlHeader3, BoxLayout.X_AXIS));
		pnlHeader3.setAlignmentX(Component.LEFT_ALIGNMENT);
		pnlHeader3.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		pnlHeader3.add(new JLabel("Choose one or more computers:"));		
		pnlHeader.add(pnlHeader3);
		
		pnlContainer.add(pnlHeader, BorderLayout.NORTH);		
			
		// When every computer already has a category, a single disabled string entry takes the
		// place of the list. Because it is disabled, nothing can be selected, so Ok finds no
		// selection and never casts this string to OMComputerInfo.
		if (computers.length > 0)
			m_ComputerList = new JList(computers); // Create list of available computers to add to category
		else
		{
			m_ComputerList = new JList(new String[] { "No computer available to add" });
			m_ComputerList.setEnabled(false);
		}
		m_ComputerList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// Create Scroll pane containing the computer list
		JScrollPane spComputerList = new JScrollPane(m_ComputerList);
		pnlContainer.add(spComputerList, BorderLayout.CENTER);		
		
		// Bottom button panel
		JPanel buttonPanel = new JPanel(new FlowLayout());	
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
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
				size.width = 370;
				size.height = 270;
				setSize(size);
			}        	
		});	
	}
	
	JList m_ComputerList = null;
	JComboBox m_Category = null;
	JButton m_btnOk = null, m_btnCancel = null;
	
	public void actionPerformed(ActionEvent event) {
		// Get the parameter
		String cmd = event.getActionCommand();

		if (cmd == m_btnOk.getText())
		{
			// Each selected entry is an OMComputerInfo from the filtered list, and its guid is
			// turned into a string. The resulting array has one id per selection, in list order,
			// and is empty when nothing is selected.
			Object[] selections = m_ComputerList.getSelectedValues();
			String[] rgComputerList = new String[selections.length];
			for (int i = 0; i < selections.length; i++)
			{
				rgComputerList[i] = ((ClientOM.OMComputerInfo)selections[i]).guidComputerId.toString();
			}
			// With no category there is none to add the computers to, and Ok only closes.
			if (null != m_Category.getSelectedItem())
			{
				String strCategoryId = ((ClientOM.OMCategoryInfo)m_Category.getSelectedItem()).guidCategoryId.toString();
				m_MainFrame.SetComputerCategory(rgComputerList, strCategoryId);
			}
			dispose();
		}
		else if (cmd == m_btnCancel.getText())
			dispose();
	}
}
