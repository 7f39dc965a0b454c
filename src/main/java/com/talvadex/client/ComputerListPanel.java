/*
 * Shows the category-and-computer tree from ClientOM in a scroll pane, with a clickable banner
 * below it. Refresh rebuilds the whole tree on each call, replacing the previous tree and its
 * listeners. It must run before GetSelectedObject, because only Refresh creates the tree.
 * Selecting a row, by keyboard or mouse, makes the main frame update its computers menu, and
 * pressing the mouse on a computer row also opens a LaunchPad popup for it. SetBanner swaps the
 * banner image and the one URL that a banner click opens in the desktop browser.
 */
package com.talvadex.client;

import com.talvadex.jni.ClientOM;
import com.talvadex.jni.ClientOM.OMCategoryInfo;
import com.talvadex.jni.ClientOM.OMComputerInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ComputerListPanel extends JPanel
{
    private static final long serialVersionUID = 1L;
    private JTree             tree;
    /**
     * Owner frame. The constructor sets it before calling SetBanner, which reads its m_AppBanner
     * to find the default banner image.
     */
    private MainFrame         m_mainFrame      = null;
    /**
     * Recomputed by each Refresh. It is true unless one of the returned categories has the fixed
     * id checked there, and it stays true when there are no categories.
     */
    public boolean            m_fPersonalizedView = false;
    private JButton           m_banner           = null;
	
    public ComputerListPanel(MainFrame mainFrame)
    {
	super(new BorderLayout());
	
	m_mainFrame = mainFrame;
	
	m_banner = new JButton("");
	m_banner.setBorderPainted(false);
	m_banner.setOpaque(false);
	m_banner.setBackground(Color.WHITE);
	
	// Gives the banner the default image and link, so the button carries exactly one click
	// listener from the start.
	SetBanner(null, null);
    }
    
    public void Refresh()
    {
	// root
	DefaultMutableTreeNode top = new DefaultMutableTreeNode(this, true);
	
	// Each category becomes a child of the hidden root, and each of its computers a leaf under it,
	// in the order ClientOM returns them.
	OMCategoryInfo[] rgCategories = ClientOM.GetCategories();
	
	// Assumed true until the loop meets the fixed category.
	m_fPersonalizedView = true;
	
	for (int i=0;i<rgCategories.length;i++) {
	    // a category with this fixed id turns off the personalized view
	    if (0 == rgCategories[i].guidCategoryId.compareTo(UUID.fromString("00000000-0000-0000-0000-000000000001"))) {
		m_fPersonalizedView = false;
	    }
	    DefaultMutableTreeNode category = new DefaultMutableTreeNode(rgCategories[i], true);
	    top.add(category);
	    
	    OMComputerInfo[] rgComputers = ClientOM.GetComputersByCategory(rgCategories[i].guidCategoryId);
	    for (int j=0;j<rgComputers.length;j++) {
		DefaultMutableTreeNode computer = new DefaultMutableTreeNode(rgComputers[j], false);
		category.add(computer);
	    }
	}

	// A new JTree is built on every refresh, so any earlier selection and expansion state is
	// dropped.
	tree = new JTree(top);
	tree.setCellRenderer(new ComputerListTreeCellRenderer());
	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	// getRowCount is read again on each pass, so rows revealed by expanding a category are visited
	// too. Computer rows are leaves, and expanding them changes nothing.
	for(int i=0;i<tree.getRowCount();i++) {
	    tree.expandRow(i);
	}
	// The root is hidden so categories appear as top-level rows. Its user object is this panel,
	// which the renderer would draw as a blank label.
	tree.setRootVisible(false);
	
	InitContextMenu(tree);
	InitSelectionListener(tree);
	
	tree.putClientProperty("JTree.lineStyle", "None");
	
	JScrollPane treeView = new JScrollPane(tree);
	// Drops the previous scroll pane and banner before adding both again, so repeated refreshes
	// never stack components.
	removeAll();
	add(treeView, BorderLayout.CENTER);
	// add the banner if we have one
	if (null != m_banner) {
	    add(m_banner, BorderLayout.SOUTH);
	}
	// Needed because the children changed while the panel may already be on screen.
	revalidate();
	repaint();
    }

    /**
     * Click handler that opens one fixed URL in the desktop browser. When the platform has no
     * Desktop support the click does nothing, and a malformed URL or a browse failure is only
     * printed.
     */
    class OpenUrlAction implements ActionListener 
    {
	private String m_url = null;
	
	public OpenUrlAction(String url) {
	    m_url = url;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)  {
	    if (Desktop.isDesktopSupported()) 
	    {
		try 
		{
		    URI uri = new URI(m_url);
		    Desktop.getDesktop().browse(uri);
		} 
		catch (Exception ex)
		{
		    ex.printStackTrace();
		}
	    }
	}
    }
    
    /**
     * A null banner falls back to the bundled image named by the main frame, and a null url falls
     * back to a built-in home link.
     */
    public void SetBanner(Image banner, String url) 
    {
	if (null == banner) {
	    try 
	    {
		banner = ImageIO.read(getClass().getResource("/img/"+m_mainFrame.m_AppBanner));
	    } 
	    catch (IOException e) 
	    {
		e.printStackTrace();
	    }
	}
	m_banner.setIcon(new ImageIcon(banner));
	
	if (null == url) {
	    url = "http://www.vendor-home.example";
	}
	
	// SetBanner always adds exactly one listener, so removing the first one leaves none, and a
	// click opens only the newest URL.
	if (m_banner.getActionListeners().length>0) {
	    m_banner.removeActionListener(m_banner.getActionListeners()[0]);
	}
	m_banner.addActionListener(new OpenUrlAction(url));
    }
    
    /**
     * Builds a fresh label for each cell. A category gets its name and an arrow showing whether it
     * is expanded; a computer gets its alias or name, plus an icon and font weight showing its
     * online state.
     */
    class ComputerListTreeCellRenderer implements TreeCellRenderer
    {
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
	    JLabel label = new JLabel();
	    
	    Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
	    
	    if (userObject instanceof OMCategoryInfo) {

		OMCategoryInfo category = (OMCategoryInfo)userObject;

		label.setText(category.strCategoryName);
		try
		{
		    ImageIcon icon = null;

		    if (expanded) {
			icon = new ImageIcon(getClass().getResource("/img/arrow_down.png"));
		    }
		    else {
			icon = new ImageIcon(getClass().getResource("/img/arrow_right.png"));
		    }

		    label.setIcon(icon);
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
	    }
	    else if (userObject instanceof OMComputerInfo) {
		
		OMComputerInfo computer = (OMComputerInfo)userObject;
		
		// An empty alias falls back to the computer name.
		label.setText(computer.strComputerAlias.length()>0 ? computer.strComputerAlias : computer.strComputerName);
		
		// The icon is chosen from the edition code and the online flag, and offline variants add a
		// 1. For example, edition MAC offline gives pcmac1.png, and an unknown code gives
		// computer.png or computer1.png.
		String iconName = null;
		if (computer.strSoftwareEdition.equals("WIN"))
		    iconName = computer.fOnline ? "pcwin.png" : "pcwin1.png";
		else if (computer.strSoftwareEdition.equals("MAC"))
		    iconName = computer.fOnline ? "pcmac.png" : "pcmac1.png";
		else if (computer.strSoftwareEdition.equals("LIN"))
		    iconName = computer.fOnline ? "pclin.png" : "pclin1.png";
		else if (computer.strSoftwareEdition.equals("FBS"))
		    iconName = computer.fOnline ? "pcfbs.png" : "pcfbs1.png";
		else if (computer.strSoftwareEdition.equals("AND"))
		    iconName = computer.fOnline ? "pcand.png" : "pcand1.png";
		else
		    iconName = computer.fOnline ? "computer.png" : "computer1.png";
		
		Font font = label.getFont();
		// Online computers are drawn bold and offline ones plain, at the label's current font
		// size.
		if (computer.fOnline) {
		    Font boldFont = new Font(font.getFontName(), Font.BOLD, font.getSize());
		    label.setFont(boldFont);
		}
		else
		{
		    Font normalFont = new Font(font.getFontName(), Font.PLAIN, font.getSize());
		    label.setFont(normalFont);
		}
		
		try
		{
		    ImageIcon icon = new ImageIcon(getClass().getResource("/img/"+iconName));
		    
		    label.setIcon(icon);
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
	    }
	    
	    // Unselected labels stay transparent so the tree background shows through; selected ones
	    // get a light gray fill.
	    if (selected) {
		label.setOpaque(true);
		label.setBackground(Color.LIGHT_GRAY);
	    }
	    
	    return label;
	}
    }
    
    /**
     * Returns the selected row's OMCategoryInfo or OMComputerInfo, or null when nothing is
     * selected.
     */
    public Object GetSelectedObject()
    {
	TreePath path = tree.getSelectionPath();

	if (path == null) {
	    return null;
	}

	return ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
    }
    
    private void InitContextMenu(JTree tree)
    {
	MouseAdapter ma = new MouseAdapter()
	{
	    // A press of any mouse button selects the row under the pointer, which also fires the
	    // selection listener. Only computer rows then get a LaunchPad popup, shown 10 pixels to
	    // the right of the pointer.
	    public void mousePressed(MouseEvent e)
	    {
		int x = e.getX();
		int y = e.getY();
		JTree tree = (JTree)e.getSource();
		TreePath path = tree.getPathForLocation(x, y);
		if (path == null) {
		    return;
		}
		tree.setSelectionPath(path);
		
		Object o = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
		if (!(o instanceof OMComputerInfo)) {
		    return;
		}
		
		JPopupMenu popup = new LaunchPad(m_mainFrame, (OMComputerInfo)o);
		popup.show(tree, x + 10, y);
	    }
	};
	tree.addMouseListener(ma);
    }
    
    /**
     * Every selection change, including one made by the context menu handler, asks the main frame
     * to refresh its computers menu.
     */
    private void InitSelectionListener(JTree tree)
    {
        TreeSelectionListener tsl = new TreeSelectionListener()
        {
            @Override
            public void valueChanged(TreeSelectionEvent event) 
            {
                m_mainFrame.UpdateComputersMenu();
            }
        };
        tree.addTreeSelectionListener(tsl);
    }
}
