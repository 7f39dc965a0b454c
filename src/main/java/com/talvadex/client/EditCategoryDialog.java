/*
 * Modal dialog that renames one category. It shows the current name read-only and takes a new
 * name; on OK it passes the category id, as a string, and the new name to the main frame's
 * ChangeCategory, then closes. The dialog keeps a fixed 350 by 190 size by resetting itself after
 * any resize.
 */
package com.talvadex.client;

import com.talvadex.jni.ClientOM.OMCategoryInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EditCategoryDialog extends JDialog implements ActionListener
{
    private static final long serialVersionUID = 1L;
    MainFrame     m_MainFrame   = null;
    /**
     * Category being renamed. Its name fills the read-only field, and its id is sent along with
     * the new name.
     */
    OMCategoryInfo  m_CategoryInfo = null;

    JTextField      m_OldCategoryName = null;
    JTextField      m_NewCategoryName = null;
    JButton         m_btnOk           = null;
    JButton         m_btnCancel       = null;

    public EditCategoryDialog(MainFrame owner, OMCategoryInfo categoryInfo)
    {
	super(owner.m_Frame, "Edit Dialog", true);
	setLayout(new FlowLayout());
	setSize(350, 190);

	m_MainFrame            = owner;
	m_CategoryInfo         = categoryInfo;

	setLocationRelativeTo(owner.m_Frame);
	
	JPanel pnlContainer = new JPanel();
        pnlContainer.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pnlContainer.setLayout(new BorderLayout());
	
	JPanel pnlFrame = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pnlFrame.setBorder(BorderFactory.createTitledBorder("Category Information"));

	JPanel pnlField = new JPanel();
        pnlField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	// GroupLayout places the two labels in one column and the two fields in another, with each
	// label aligned on the baseline of its field.
	GroupLayout gl = new GroupLayout(pnlField);
	pnlField.setLayout(gl);
	gl.setAutoCreateGaps(true);
	    
	JLabel oldNameLabel = new JLabel("Old category name:");
	pnlField.add(oldNameLabel);
	m_OldCategoryName = new JFormattedTextField();
	m_OldCategoryName.setColumns(15);
	// Read-only, so the new name is the only value taken from the user.
	m_OldCategoryName.setEditable(false);
	m_OldCategoryName.setText(m_CategoryInfo.strCategoryName);
	oldNameLabel.setLabelFor(m_OldCategoryName);
	pnlField.add(m_OldCategoryName);

	JLabel newNameLabel = new JLabel("New category name:");
	pnlField.add(newNameLabel);
	m_NewCategoryName = new JFormattedTextField();
	m_NewCategoryName.setColumns(15);
	newNameLabel.setLabelFor(m_NewCategoryName);
	pnlField.add(m_NewCategoryName);
	    
	gl.setHorizontalGroup(gl.createSequentialGroup()
		.addGroup(gl.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(oldNameLabel)
			.addComponent(newNameLabel))
		.addGroup(gl.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(m_OldCategoryName)
			.addComponent(m_NewCategoryName)));
	    
	gl.setVerticalGroup(gl.createSequentialGroup()
		.addGroup(gl.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(oldNameLabel)
			.addComponent(m_OldCategoryName))
		.addGroup(gl.createParallelGroup(GroupLayout.Alignment.BASELINE)
			.addComponent(newNameLabel)
			.addComponent(m_NewCategoryName)));
	pnlFrame.add(pnlField);
	pnlContainer.add(pnlFrame);
	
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
	
	// Any resize, whether by the user or the window system, is undone by setting the size back to
	// 350 by 190.
	addComponentListener(new ComponentAdapter()
	{
	    public void componentResized(ComponentEvent e)
	    {
		Dimension size = getSize();
		size.width = 350;
		size.height = 190;
		setSize(size);
	    }
	});
    }

    /**
     * Both buttons share this handler and are told apart by their action command, which defaults
     * to the button text.
     */
    public void actionPerformed(ActionEvent event) 
    {
	String  cmd = event.getActionCommand();
	String  strNewCategoryName = m_NewCategoryName.getText();

	// OK with an empty new name matches neither branch, so the dialog stays open and nothing is
	// changed.
	if (cmd == m_btnOk.getText() && strNewCategoryName.length()>0)
	{
	    // The change is handed to the main frame before the dialog is disposed.
	    m_MainFrame.ChangeCategory(m_CategoryInfo.guidCategoryId.toString(), strNewCategoryName);
	    dispose();
	}
	else if (cmd == m_btnCancel.getText())
	{
	    dispose();
	}
    }
}
