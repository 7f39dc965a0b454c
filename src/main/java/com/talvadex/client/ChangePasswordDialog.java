/*
 * Modal dialog that collects the old password and a new one typed twice. It calls
 * MainFrame.ChangePassword only when the two new entries match and the old one is not empty. The
 * constructor lays out three labelled password fields with a GroupLayout, with the labels in one
 * column and the fields in another. Buttons are told apart by their label text, and a resize
 * listener keeps the window at 340 by 200.
 */
package com.talvadex.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class ChangePasswordDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Owner that receives the old and new passwords; its m_Frame is the parent of this modal
	 * dialog and the window it is centred on.
	 */
	MainFrame m_MainFrame = null;
	
	public ChangePasswordDialog(MainFrame owner) {		
		super(owner.m_Frame, "Change Password", true);
		
		setLayout(new FlowLayout());
		setSize(340, 200);
		
		setLocationRelativeTo(owner.m_Frame);
		
		m_MainFrame = owner;
		
		JPanel pnlContainer = new JPanel();
		pnlContainer.setLayout(new BoxLayout(pnlContainer, BoxLayout.Y_AXIS));
		pnlContainer.setAlignmentX(Component.CENTER_ALIGNMENT);
		pnlContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		// Create the input field container
		JPanel pnlFrame = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlFrame.setBorder(BorderFactory.createTitledBorder("Change User Password"));
		JPanel pnlField = new JPanel();
		pnlField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// GroupLayout must have every component it manages in both a horizontal and a vertical
		// group, and the two setters below do that for all six components.
		GroupLayout gl = new GroupLayout(pnlField);
		pnlField.setLayout(gl);
		gl.setAutoCreateGaps(true);
				
		// Password field
		JLabel l1 = new JLabel("Old Password:");
		pnlField.add(l1);
		m_OldPassword = new JPasswordField();
		// Only this field is given a preferred size, 150 by 24; the other two fields use their own
		// defaults.
		m_OldPassword.setPreferredSize(new Dimension(150, 24));
		l1.setLabelFor(m_OldPassword);
		pnlField.add(m_OldPassword);
		
		JLabel l2 = new JLabel("New Password:");
		pnlField.add(l2);
		m_NewPassword = new JPasswordField();
		l2.setLabelFor(m_NewPassword);
		pnlField.add(m_NewPassword);
		
		JLabel l3 = new JLabel("Confirm Password:");
		pnlField.add(l3);
		m_ConfirmPassword = new JPasswordField();
		l3.setLabelFor(m_ConfirmPassword);
		pnlField.add(m_ConfirmPassword);	
		
		// Horizontally, two parallel columns follow one another, labels first and then fields,
		// each aligned to its leading edge.
		gl.setHorizontalGroup(gl.createSequentialGroup()
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(l1)
						.addComponent(l2)
						.addComponent(l3))
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(m_OldPassword)
						.addComponent(m_NewPassword)
						.addComponent(m_ConfirmPassword)));
		
		// Vertically, three rows are stacked, and in each row the label and its field share a text
		// baseline.
		gl.setVerticalGroup(gl.createSequentialGroup()
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(l1)
						.addComponent(m_OldPassword))
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(l2)
						.addComponent(m_NewPassword))
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(l3)
						.addComponent(m_ConfirmPassword)));
				
		pnlFrame.add(pnlField);
		
		pnlContainer.add(pnlFrame);
		
		// Create an ok and cancel button on the screen
		JPanel buttonPanel = new JPanel(new FlowLayout());		
		m_btnOk = new JButton("  Ok  ");
		m_btnOk.addActionListener(this);
		buttonPanel.add(m_btnOk);
		m_btnCancel = new JButton("Cancel");
		m_btnCancel.addActionListener(this);
		buttonPanel.add(m_btnCancel);	
		pnlContainer.add(buttonPanel);
				
		add(pnlContainer);
				
		// Handle component resize event
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension size = getSize();
				size.width = 340;
				size.height = 200;
				setSize(size);
			}        	
		});			
	}
	
	JPasswordField m_OldPassword = null;
	JPasswordField m_NewPassword = null;
	JPasswordField m_ConfirmPassword = null;
	JButton m_btnOk = null, m_btnCancel = null;

	public void actionPerformed(ActionEvent event) {
		// Get the parameter
		String cmd = event.getActionCommand();
		if (cmd == m_btnOk.getText())
		{
			// Get the passwords that the user input
			String strNewPassword = new String(m_NewPassword.getPassword());
			String strConfirmPassword = new String(m_ConfirmPassword.getPassword());
			String strOldPassword = new String(m_OldPassword.getPassword());
			// Mismatched new passwords or an empty old password leave the dialog open with no
			// message. An empty new password is accepted when the confirm field is empty too. For
			// example, old "a" with new "b" and confirm "b" passes, while confirm "B" does not.
			if (0 == strNewPassword.compareTo(strConfirmPassword) && strOldPassword.length() > 0)				
			{
				m_MainFrame.ChangePassword(strOldPassword, strNewPassword);
				dispose();
			}			
		}
		else if (cmd == m_btnCancel.getText())
			dispose();
	}
}
