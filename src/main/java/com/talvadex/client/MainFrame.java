/*
 * Main Swing window of a client for a native library. It loads version data, builds a frame with
 * three cards (sign-in form, sign-in progress, computer list), and forwards user actions to the
 * static ClientOM API. Requests run asynchronously: the native side signals queued messages, which
 * are drained on the Swing event thread and come back through the IClientOMCallback methods here.
 * Each request records its kind in m_nCurrentCommand so that OnOperationComplete knows how to
 * react, often by starting a follow-up synchronization. Sign-in state in m_nStatus decides which
 * menus BuildMenuBar offers, and main allows one running instance by holding a fixed local port.
 */
package com.talvadex.client;

import com.jgoodies.looks.BorderStyle;
import com.jgoodies.looks.HeaderStyle;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;
import com.jgoodies.looks.plastic.theme.DesertBlue;
import com.talvadex.jni.ClientOM;
import com.talvadex.jni.ClientOMException;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Runnable so that main can build the UI on the Swing event thread; it is also the native callback
 * target and the single listener for every menu item.
 */
public class MainFrame
		implements Runnable,
			ClientOM.IClientOMCallback,
			ActionListener {

	/**
	 * Created in run; every other method assumes run has already executed.
	 */
	public JFrame m_Frame = null;
	private String m_appName = "TalvaDex Network Explorer";
	private String m_copyright = "Copyright \u00a9 2015 Example Software Inc.";
	/**
	 * Switches the frame's content among the cards named SignIn, SignInProgress and ComputerList.
	 */
	private CardLayout m_Layout = null;
	private SignInPanel m_SignIn = null;
	private ComputerListPanel m_ComputerList = null;
	
	/**
	 * Kind of the request awaiting completion; OnOperationComplete switches on it to decide the
	 * follow-up.
	 */
	private enum UI_COMMAND_TYPE {
		utNone,
		utSyncClientDB,
		utAddCategory,
		utDeleteCategory,
		utChangeCategory,
		utAddComputers,
		utDeleteComputer,
		utSyncServerComputers,
		utSyncServerSettings,
		utChangeUserSettings,
		utWakeOnLan,
		utChangePassword,
		utGetSettingList
	};

	/**
	 * Sign-in state; BuildMenuBar offers the account and Computers menus only in US_SIGNEDIN, and
	 * OnComputerStatusChanged ignores events in any other state.
	 */
	private enum USER_STATUS
	{
		US_NOTSIGNIN,
		US_SIGNINGIN,
		US_SIGNEDIN
	};
	
	/**
	 * A single slot, so a new request overwrites the kind of any request still pending; utNone
	 * means nothing is pending. It is null until sign-in sets utSyncClientDB.
	 */
	private UI_COMMAND_TYPE m_nCurrentCommand;
	// A sync that a status change asked for while another command was pending.
	private boolean m_fSyncNeeded = false;
	private USER_STATUS m_nStatus = USER_STATUS.US_NOTSIGNIN;

	
	
	/**
	 * Builds the window in a fixed order. The look and feel must be set before any component
	 * exists, and the frame's size before it is shown. The native layer and version data must be
	 * ready before LoadCustomProperties reads the edition. A look-and-feel or icon failure is only
	 * printed, and the window still opens.
	 */
	@Override
	public void run() {
		
        	
        try {
    		String lookAndFeel = "com.jgoodies.looks.plastic.Plastic3DLookAndFeel";
    		UIManager.setLookAndFeel(lookAndFeel);
    		
    		PlasticLookAndFeel.setCurrentTheme(new DesertBlue());
    		PlasticLookAndFeel.setHighContrastFocusColorsEnabled(true);
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }	
        
        m_Frame = new JFrame(m_appName);
        m_Layout = new CardLayout();
        m_Frame.setLayout(m_Layout);
        

        
        m_Frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        try
        {
        	Image icon = ImageIO.read(getClass().getResource("/img/clientui.png"));
        	m_Frame.setIconImage(icon);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        m_Frame.addComponentListener(new ComponentAdapter() {
        	@Override   
            public void componentResized(ComponentEvent e) {
				Dimension d = m_Frame.getSize();
				// Clamps the window to at least 210 by 400. For example, dragging it to 150 by 300
				// sets it back to 210 by 400, while 500 by 300 becomes 500 by 400.
				int minWidth = 210;
	        	int minHeight = 400;
				
				if (d.width < minWidth) d.width = minWidth;
				if (d.height < minHeight) d.height = minHeight;
				m_Frame.setSize(d);
			}
		
        });
        m_Frame.setPreferredSize(new Dimension(210, 400));
        m_Frame.pack();
        // Loaded after pack, which would set the size back to the preferred 210 by 400.
        LoadWindowLocation(m_Frame);
        m_Frame.setVisible(true);
        
        
        try{
	        // Registers this object as the callback target. A failure is only printed, so the
	        // later ClientOM calls still run.
	        ClientOM.Initialize(this, null, null, false);
        } catch (ClientOMException ex)
        {
        	ex.printStackTrace();
        }
        
        LoadVersionInfo();
        
        BuildMenuBar();
        // The SignIn card is added first, so CardLayout shows it until another card is chosen.
        m_SignIn = new SignInPanel(this);
        m_Frame.add(m_SignIn, "SignIn");
        m_Frame.add(BuildProgressPanel(), "SignInProgress");
        m_ComputerList = new ComputerListPanel(this);
        m_Frame.add(m_ComputerList, "ComputerList");
        
        // The close button's listener saves the window location and shuts down the native layer.
        AddClosingListener();
        
        // For editions that allow it, requests custom logos for the domain held by the sign-in
        // panel; the answer arrives through GetCustomPropertiesCallback.
        LoadCustomProperties();
	}
	
    /**
     * System.load needs a file path, so the library packed as a classpath resource is first copied
     * in 10 KiB chunks to a temporary file, which is deleted when the JVM exits. The copy is then
     * loaded by its absolute path. Any failure, such as the resource being absent, is only
     * printed, and the library stays unloaded.
     */
    public static void LoadNativeLibrary(){
    	try {
	    	// Unpack the .so file
			File temp = File.createTempFile("NRClient", ""); 
			temp.deleteOnExit();
	    	InputStream is = ClassLoader.getSystemResourceAsStream("file/libClientOMJni.so");
			OutputStream os = new FileOutputStream(temp);
	    	
			try {
			    byte[] buffer = new byte[10*1024];

			    int readBytes;
			    // read returns -1 at end of stream; each pass writes only the readBytes actually
			    // filled, not the whole buffer.
			    while ((readBytes = is.read(buffer)) != -1) {
			        os.write(buffer, 0, readBytes);
			    }
			} finally {
			    os.close();
			    is.close();
			}
	    	
	    	System.load (temp.getAbsolutePath());
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    public String m_AppVersion = null;
    public String m_AppEdition = null;
    public String m_AppBanner = null;
    public String m_UpdateConfigFile = null;
    
    /**
     * Reads the Version, Edition, Banner and UpdateConfigFile texts from the bundled Version.xml,
     * taking the first element of each name. They are read in that order, so a missing element
     * stops the method there and leaves that field and every later one null; the error is only
     * printed.
     */
    private void LoadVersionInfo()  {
		try {
			InputStream is = this.getClass().getResourceAsStream("/file/Version.xml");
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(is);
			doc.getDocumentElement().normalize();
			
			Element node = doc.getDocumentElement();
			m_AppVersion = node.getElementsByTagName("Version").item(0).getTextContent();
			m_AppEdition = node.getElementsByTagName("Edition").item(0).getTextContent();
			m_AppBanner = node.getElementsByTagName("Banner").item(0).getTextContent();
			m_UpdateConfigFile = node.getElementsByTagName("UpdateConfigFile").item(0).getTextContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    

	private JButton m_btnCancelSignIn = null;

	/**
	 * Builds the card shown while sign-in runs: three blank rows as a top margin, the progress
	 * text, and a Cancel button kept in m_btnCancelSignIn so that SignIn can enable it again.
	 */
	public JPanel BuildProgressPanel(){
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new FlowLayout());
		
		JPanel pnlContainer = new JPanel();
		pnlContainer.setLayout(new BoxLayout(pnlContainer, BoxLayout.Y_AXIS));
		pnlContainer.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		JPanel p = null;
		
		// Add top margin
		p = new JPanel();
		p.add(new JLabel(" "));
		pnlContainer.add(p);
		p = new JPanel();
		p.add(new JLabel(" "));
		pnlContainer.add(p);
		p = new JPanel();
		p.add(new JLabel(" "));
		pnlContainer.add(p);
		
		
		// Progress message
		p = new JPanel(new GridLayout(1,0));
		p.add(new JLabel("Signin in progress..."));
		pnlContainer.add(p);
		
		p = new JPanel();
		p.setSize(15,15);
		pnlContainer.add(p);
		
		// Button panel
		p = new JPanel(new FlowLayout());
		p.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		final JButton cancelBtn = m_btnCancelSignIn = new JButton("Cancel");
        cancelBtn.setPreferredSize(new Dimension(100,24));
        p.add(cancelBtn);
        pnlContainer.add(p);
        
		p = new JPanel();
		p.setSize(15,15);
		pnlContainer.add(p);

        cancelBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				JButton btn = (JButton) evt.getSource();
				// Disabled on the first click so that SignOut is requested once per attempt;
				// SignIn enables it again for the next attempt.
				btn.setEnabled(false);
				ClientOM.SignOut();
			}
		});	 
        
        p.add(cancelBtn);
        pnlContainer.add(p);
        
        progressPanel.add(pnlContainer);
		return progressPanel;
	}


	static final String c_Menu_Addons = "Add-ons...";
	static final String c_Menu_ChangePassword = "Change Password...";
	static final String c_Menu_SignOut = "Sign Out";
	static final String c_Menu_Exit = "Exit";
	static final String c_Menu_ShowFullView = "Show Full View";
	static final String c_Menu_ShowPersonalView = "Show Personalized View";
	static final String c_Menu_AddComputers = "Add Computers";
	static final String c_Menu_DeleteComputer = "Delete a Computer"; 
	static final String c_Menu_AddCategory = "Add a Category";
	static final String c_Menu_EditCategory = "Edit a Category";
	static final String c_Menu_DeleteCategory = "Delete a Category";
	static final String c_Menu_CheckForUpdates = "Check for Updates...";
	static final String c_Menu_About = "About";
	
	JMenu m_ComputersMenu = null;

	/**
	 * Rebuilds the whole menu bar from m_nStatus, so it is called again after each card change.
	 * When signed out, only File > Exit and the Help items appear. When signed in, File also gets
	 * Add-ons, Change Password and Sign Out, and a Computers menu is added.
	 */
	public void BuildMenuBar(){
		JMenu menu = null;	
		JMenuItem menuItem = null;
		
		boolean fSignedIn = m_nStatus == USER_STATUS.US_SIGNEDIN;
		
		JMenuBar menuBar = new JMenuBar();
        // Client properties read by the JGoodies Plastic look and feel to set the header and
        // border style of the bar.
        menuBar.putClientProperty("jgoodies.headerStyle", HeaderStyle.BOTH);
        menuBar.putClientProperty("Plastic.borderStyle", BorderStyle.SEPARATOR);
        
        menuBar.putClientProperty("Plastic.is3D", Boolean.FALSE);
        
		m_Frame.setJMenuBar(menuBar);
		
		// Add {File} Menu
		menu = new JMenu("File");
		menuBar.add(menu);
		
		if (fSignedIn)
		{
			menuItem = new JMenuItem(c_Menu_Addons);
			menuItem.addActionListener(this);
			menu.add(menuItem);
			
			menuItem = new JMenuItem(c_Menu_ChangePassword);
			menuItem.addActionListener(this);
			menu.add(menuItem);
			
			menu.addSeparator();
			
			menuItem = new JMenuItem(c_Menu_SignOut);
			menuItem.addActionListener(this);
			menu.add(menuItem);
		}
		
        menuItem = new JMenuItem(c_Menu_Exit);
        menuItem.addActionListener(this);
        menu.add(menuItem);
        
        if (fSignedIn)
        {
    		// Add {Computers} Menu
        	m_ComputersMenu = new JMenu("Computers");
    		menuBar.add(m_ComputersMenu);
    		// Needs m_ComputerList, which run creates before the bar can be rebuilt in the
    		// signed-in state.
    		UpdateComputersMenu();
        }
        
        // Add {Help} Menu
		menu = new JMenu("Help");
		menuBar.add(menu);
		
		menuItem = new JMenuItem(c_Menu_CheckForUpdates);
		menuItem.addActionListener(this);
		menu.add(menuItem);
		
		menuItem = new JMenuItem(c_Menu_About);
		menuItem.addActionListener(this);
		menu.add(menuItem);
	}
	
	/**
	 * Refills the Computers menu from the list panel's view mode and current selection. The first
	 * item offers the view the user is not in. Adding computers or categories needs the
	 * personalized view. Deleting a computer also needs a computer selected, and editing or
	 * deleting a category needs a category selected. Items whose condition fails stay visible but
	 * disabled.
	 */
	public void UpdateComputersMenu(){
		JMenuItem menuItem = null;
		m_ComputersMenu.removeAll();
		
		menuItem = new JMenuItem(
				m_ComputerList.m_fPersonalizedView ? c_Menu_ShowFullView : c_Menu_ShowPersonalView);
		menuItem.addActionListener(this);
        m_ComputersMenu.add(menuItem);
        
        m_ComputersMenu.addSeparator();
        
        menuItem = new JMenuItem(c_Menu_AddComputers);
		menuItem.addActionListener(this);
		menuItem.setEnabled(m_ComputerList.m_fPersonalizedView);
	    m_ComputersMenu.add(menuItem);
	    
	    menuItem = new JMenuItem(c_Menu_DeleteComputer);
		menuItem.addActionListener(this);
		menuItem.setEnabled(m_ComputerList.m_fPersonalizedView && (m_ComputerList.GetSelectedObject() instanceof ClientOM.OMComputerInfo));
		m_ComputersMenu.add(menuItem);
	    
	    menuItem = new JMenuItem(c_Menu_AddCategory);
		menuItem.addActionListener(this);
		menuItem.setEnabled(m_ComputerList.m_fPersonalizedView);
	    m_ComputersMenu.add(menuItem);
	    
	    menuItem = new JMenuItem(c_Menu_EditCategory);
		menuItem.addActionListener(this);
		menuItem.setEnabled(m_ComputerList.m_fPersonalizedView && (m_ComputerList.GetSelectedObject() instanceof ClientOM.OMCategoryInfo));
		m_ComputersMenu.add(menuItem);
	    
	    menuItem = new JMenuItem(c_Menu_DeleteCategory);
		menuItem.addActionListener(this);
		menuItem.setEnabled(m_ComputerList.m_fPersonalizedView && (m_ComputerList.GetSelectedObject() instanceof ClientOM.OMCategoryInfo));
		m_ComputersMenu.add(menuItem);
	}
	     
	/**
	 * Shows the progress card and re-enables Cancel, which a previous click left disabled; the
	 * outcome arrives later through OnSignInStatusChanged.
	 */
	public void SignIn(String username, String password, String domain){
		m_nStatus = USER_STATUS.US_SIGNINGIN;
		m_Layout.show(m_Frame.getContentPane(), "SignInProgress");
		m_btnCancelSignIn.setEnabled(true);
		ClientOM.SignIn(username, password, domain);
	}

	public void ShowSignIn()
	{
		m_Layout.show(m_Frame.getContentPane(), "SignIn");
		BuildMenuBar();
	}

	public void ShowComputerList(){
		m_ComputerList.Refresh();
		m_Layout.show(m_Frame.getContentPane(), "ComputerList");
		BuildMenuBar();
	}

	
	/**
	 * Each request method here records its kind before calling ClientOM, so that
	 * OnOperationComplete can react to the completion; only one kind is kept at a time.
	 */
	public void WakeOnLan(String strComputerId){
		m_nCurrentCommand = UI_COMMAND_TYPE.utWakeOnLan;
		ClientOM.WakeOnLan(strComputerId);
	}


	public void AddCategory(String strCategoryName) {
		m_nCurrentCommand = UI_COMMAND_TYPE.utAddCategory;
		ClientOM.AddCategory(strCategoryName);
	}

	public void ChangeCategory(String strCategoryId, String strCategoryName) {
		m_nCurrentCommand = UI_COMMAND_TYPE.utChangeCategory;
		ClientOM.ChangeCategory(strCategoryId, strCategoryName);
	}

	public void DeleteCategory(String strCategoryId) {
		m_nCurrentCommand = UI_COMMAND_TYPE.utDeleteCategory;
		ClientOM.DeleteCategory(strCategoryId);
	}

	/**
	 * Recorded as utAddComputers, so completion triggers a resync like the other list changes.
	 */
	public void SetComputerCategory(String[] rgComputerList, String strCategoryId) {
		m_nCurrentCommand = UI_COMMAND_TYPE.utAddComputers;	
		ClientOM.SetComputerCategory(rgComputerList, strCategoryId);
	}

	public void ChangePassword(String strOldPassword, String strNewPassword) {
		m_nCurrentCommand = UI_COMMAND_TYPE.utChangePassword;
		ClientOM.ChangePassword(strOldPassword, strNewPassword);
	}
	
	/**
	 * Compares dotted numeric versions part by part and returns -1, 0 or 1; a missing part counts
	 * as 0. For example, 1.2 against 1.10 compares 1 with 1, then 2 with 10, and returns -1, while
	 * 1.2 against 1.2.0 returns 0. A part that isn't an integer throws NumberFormatException.
	 */
	public int CompareVersion(String ver1, String ver2){
		int result = 0;
		String[] v1Parts = ver1.split("\\.");
		String[] v2Parts = ver2.split("\\.");
		int len = Math.max(v1Parts.length, v2Parts.length);
		for (int i=0; i< len; i++){
			int v1Part = i < v1Parts.length ? Integer.parseInt(v1Parts[i]) : 0;
			int v2Part = i < v2Parts.length ? Integer.parseInt(v2Parts[i]) : 0;
			if (v1Part < v2Part){
				result = -1;
				break;
			} else if (v1Part > v2Part){
				result = 1;
				break;
			}
		}
		return result;
	} 
	
	/**
	 * Downloads the update description named by m_UpdateConfigFile and reads the first
	 * //UPDATEINFO/GENERAL/VERSION text. An empty version, or an installed version that is equal
	 * or newer, reports no update; an older installed version reports the newer one. An empty
	 * m_UpdateConfigFile, or a document without that node, shows nothing. Any exception, including
	 * a non-numeric version part, reports the installed version as current.
	 */
	public void CheckSoftwareUpdate(){
		try {
			if (!m_UpdateConfigFile.isEmpty()){
				URL updateUrl = new URL(m_UpdateConfigFile);
				BufferedReader in = new BufferedReader(new InputStreamReader(updateUrl.openStream()));
				String inputLine;
				String xml = "";
				try {
					while ((inputLine = in.readLine()) != null) {
						// Line breaks are dropped, so text that spans lines is joined directly.
						xml += inputLine;
					}
				} finally {
					in.close();
				}
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// The update info comes from the network; don't resolve external entities
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setExpandEntityReferences(false);
		        DocumentBuilder docBuilder = dbf.newDocumentBuilder();
		        Document doc =  docBuilder.parse(new InputSource(new StringReader(xml)));
		        
		        //create XPathFactory object
		        XPathFactory pf = XPathFactory.newInstance();
		        //create XPath object
		        XPath xpath = pf.newXPath();
		        XPathExpression expr = xpath.compile("//UPDATEINFO/GENERAL/VERSION");
		        Object result = expr.evaluate(doc, XPathConstants.NODESET);
		        NodeList nodes = (NodeList) result;
		        if (nodes.getLength() > 0){
		        	String strLatestVersion = nodes.item(0).getTextContent();
		        	if (strLatestVersion.isEmpty()){
		        		OnCheckSoftwareUpdateCompleted(true, false, m_AppVersion);
		        	} else {
		        		int compresult = CompareVersion(m_AppVersion, strLatestVersion);
		        		// Zero or more means the installed version is the same or newer.
		        		if (compresult >= 0){
		        			OnCheckSoftwareUpdateCompleted(true, false, strLatestVersion);
		        		}
		        		else {
		        			OnCheckSoftwareUpdateCompleted(false, true, strLatestVersion);
		        		}
		        	}
		        }
			}
		}
		catch (Exception e){
			OnCheckSoftwareUpdateCompleted(true, false, m_AppVersion);	
			e.printStackTrace();			
		}
	}

	
	// IClientOMCallback methods
	@Override	
	public void OnSignInStatusChanged(boolean fSignedIn, int hrReason,
			int nValidDays) {
		
		// On success, the user is first warned when the license has fewer than 14 days left: 13
		// days shows the warning, 14 does not. The state then becomes signed in and a client
		// database sync is recorded, so its completion in OnOperationComplete shows the computer
		// list.
		if (fSignedIn)
		{
			if (nValidDays < 14){
				JOptionPane.showMessageDialog(null, "Your license will expire in " + Integer.toString(nValidDays) + " days.", m_appName, JOptionPane.WARNING_MESSAGE);
			}
			
			m_nStatus = USER_STATUS.US_SIGNEDIN;
			m_nCurrentCommand = UI_COMMAND_TYPE.utSyncClientDB;
			ClientOM.Synchronize();
			m_SignIn.Save();
		}
		else
		{
			// Failure or sign-out returns to the sign-in card. A zero hrReason shows no dialog; a
			// nonzero one shows the native error message.
			m_nStatus = USER_STATUS.US_NOTSIGNIN;
			ShowSignIn();
			if (0 != hrReason)
			{
				JOptionPane.showMessageDialog(null, ClientOM.GetErrorMessage(hrReason), "Sign In Failed", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Clears the pending slot before dispatching so that each case can start a follow-up request.
	 * A finished sync shows the list; for Professional or Mesh editions whose custom properties
	 * were reported stale, it then starts a server settings sync, whose completion reloads the
	 * custom properties. Every change to categories, computers or user settings is followed by a
	 * fresh client sync. hresult is read only for wake-on-LAN and password results, where 0 means
	 * success.
	 */
	@Override
	public void OnOperationComplete(int hresult) {
		UI_COMMAND_TYPE nLastCommand = m_nCurrentCommand;
		m_nCurrentCommand = UI_COMMAND_TYPE.utNone;
		
		switch (nLastCommand)
		{
			case utSyncClientDB:
				ShowComputerList();
				
				// Professional and Mesh Editions can enable advanced settings like custom logo strip and custom webpage link 
				if ((0 == m_AppEdition.compareTo("Professional")) || (0 == m_AppEdition.compareTo("Mesh")))
				{
					// m_fCustomPropertiesUpToDate starts true and only GetCustomPropertiesCallback
					// changes it, so this sync runs only after that callback has reported stale
					// properties.
					if (!m_fCustomPropertiesUpToDate)
					{
						ClientOM.SynchronizeServerSettings();
						m_nCurrentCommand = UI_COMMAND_TYPE.utSyncServerSettings;
					}
				}
				break;
			case utChangeCategory:
			case utDeleteCategory:
			case utAddCategory:
			case utAddComputers:
			case utDeleteComputer:	
			case utChangeUserSettings:
				ClientOM.Synchronize();
				// m_nCurrentCommand is checked again at the end of this method to decide whether
				// the deferred sync may run.
				m_nCurrentCommand = UI_COMMAND_TYPE.utSyncClientDB;
				break;
			case utSyncServerSettings:
				LoadCustomProperties();
				break;
			case utWakeOnLan:
				JOptionPane.showMessageDialog(null, (0 == hresult) ? "The wakeup signal has been sent to the remote computer." : "Failed to send the wakeup signal", m_appName, JOptionPane.INFORMATION_MESSAGE);
				break;
			case utChangePassword:
				JOptionPane.showMessageDialog(null, (0 == hresult) ? "The password has been changed successfully." : "Failed to change the password. Please make sure your old password is correct and try again.", m_appName, JOptionPane.INFORMATION_MESSAGE);
				break;
			// The add dialog opens only after the server computer list has been synchronized.
			case utSyncServerComputers:
		        AddComputersDialog dlg = new AddComputersDialog(this);
		        dlg.setVisible(true);
				break;
			default:
				break;
		}
		
		// Runs the sync deferred by OnComputerStatusChanged, but only if no case above started its
		// own request; otherwise the flag waits for the next completion.
		if (m_fSyncNeeded && UI_COMMAND_TYPE.utNone == m_nCurrentCommand)
		{
			m_fSyncNeeded = false;
			m_nCurrentCommand = UI_COMMAND_TYPE.utSyncClientDB;
			ClientOM.Synchronize();
		}
	}

	@Override
	public void OnComputerStatusChanged(boolean fSyncNeeded) {

		// Computer events are ignored unless the user is signed in.
		if (USER_STATUS.US_SIGNEDIN != m_nStatus){
			return;
		}

		if (fSyncNeeded){
			// A pending command keeps its completion, after which OnOperationComplete syncs.
			if (UI_COMMAND_TYPE.utNone != m_nCurrentCommand){
				m_fSyncNeeded = true;
				return;
			}
			m_nCurrentCommand = UI_COMMAND_TYPE.utSyncClientDB;
			ClientOM.Synchronize();
		}
		else{
			// When no sync is needed, the list panel is only refreshed and no request is sent.
			m_ComputerList.Refresh();
		}
	}

	@Override
	public void OnServiceStatusChanged(boolean fRunDown, int hrReason) {
		// A service rundown signs the user out locally and shows the sign-in card; hrReason is not
		// used here.
		if (fRunDown)
		{
			m_nStatus = USER_STATUS.US_NOTSIGNIN;
			ShowSignIn();
		}
	}

	
	/**
	 * Builds the update message: an available update names both versions; otherwise, text appears
	 * only for a forced check. The application icon is loaded for the dialog, and if loading it
	 * fails, the dialog isn't shown.
	 */
	@Override
	public void OnCheckSoftwareUpdateCompleted(boolean fForceCheck,
			boolean fUpdateAvailable, String strLatestVersion) {
		
		String msg = "";
		if (fUpdateAvailable)
		{
	   		msg = "A new version of TalvaDex is available.   \n\n";
	   		msg += "Your version is:     " + m_AppVersion + "\n";
	   		msg += "Latest version is:   " + strLatestVersion + "\n\n";
		}
		else 
		{
			if (fForceCheck){
				msg = "You already have the latest version installed.\n\n";
				msg += "The latest version is " + m_AppVersion + ".\n";
				msg += "Visit TalvaDex download website for more information.\n\n";
			}
		}

   		try
   		{
	    	Image img = ImageIO.read(getClass().getResource("/img/clientui.png"));
	    	ImageIcon icon = new ImageIcon(img);
   			JOptionPane.showMessageDialog(null, msg, 
					"Check For Updates - TalvaDex",
					JOptionPane.INFORMATION_MESSAGE,icon);
   		}
   		catch (Exception ex){
   			ex.printStackTrace();
   		}
	}

	
	@Override
	public void OnMessageQueued() {
		// Use Swing's event thread to invoke the HandleQueuedMessages() to unqueue the messages. 
		// This will make sure the message is handled when the application is executing on the
		// event thread. So user can do Swing UI operations safely.
		SwingUtilities.invokeLater(
				new Runnable() {
					@Override
					public void run() {
						ClientOM.HandleQueuedMessages();
					}
				});
	}


	@Override
	public int CreateNicDevice(String strVirtualIP, int nPrefixLength,
			String strSubnetMask) {
		return 0;
	}
	
	
	@Override
	public void ProtectSocket(int nSocket) {
	}
	
	
	
	
	/**
	 * Starts true, so no server settings sync runs until GetCustomPropertiesCallback reports stale
	 * properties.
	 */
	boolean m_fCustomPropertiesUpToDate = true;

	/**
	 * Only the Professional and Mesh editions ask. The request uses the domain from the sign-in
	 * panel, and the answer arrives through GetCustomPropertiesCallback.
	 */
	public void LoadCustomProperties()
	{		
		// Professional and Mesh Editions can enable advanced settings like custom logo strip and custom webpage link
		if ((0 == m_AppEdition.compareTo("Professional")) || (0 == m_AppEdition.compareTo("Mesh")))
		{
			ClientOM.GetCustomProperties(m_SignIn.GetDomain());
		}
	}

	@Override
	public void GetCustomPropertiesCallback(byte[] rgLogo1, byte[] rgLogo2, String strLink1, boolean fUpToDate) {
		Image logo1=null, logo2=null;
		if (rgLogo1 != null)
		{
			try {
				logo1 = ImageIO.read(new ByteArrayInputStream(rgLogo1));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (rgLogo2 != null)
		{
			try {
				logo2 = ImageIO.read(new ByteArrayInputStream(rgLogo2));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		m_SignIn.SetLogo(logo1);
		m_ComputerList.SetBanner(logo2, strLink1);
			
		m_fCustomPropertiesUpToDate = fUpToDate;
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Matched by reference against the c_Menu_ constants, so a command string that equals a
		// label but is a different object matches no branch.
		String command = e.getActionCommand();
		
		if (c_Menu_Addons == command)
		{
			AddOnManager dlg = new AddOnManager(m_Frame);
	        dlg.setVisible(true);
		}
		else if (c_Menu_ChangePassword == command)
		{
			ChangePasswordDialog dlg = new ChangePasswordDialog(this);
	        dlg.setVisible(true);
		}
		else if (c_Menu_SignOut == command)
		{
			ClientOM.SignOut();
		}
		else if (c_Menu_Exit == command)
		{	
			// Exit saves the window, shuts down the native layer and ends the JVM, whereas the
			// close button only disposes the frame.
			SaveWindowLocation(m_Frame);
			ClientOM.Uninitialize();
			m_Frame.setVisible(false);
			m_Frame.dispose();
			System.exit(0);
		}
		else if (c_Menu_ShowFullView == command)
		{   
			String msg = "Do you want to switch to full view?\n\n";
			msg += "With full view, you will see all computers in the domain and will be notified when a new computer joins.\n";
			msg += "This option is recommended for most users.\n\n";
			msg += "With personalized view, you can create categories and organize the computer list according to your preference.\n";
			msg += "This option can be useful if you have a large number of computers.\n\n";
			
			int dialogResult = JOptionPane.showConfirmDialog (null, msg,m_appName,JOptionPane.YES_NO_OPTION);
		    if(dialogResult == JOptionPane.YES_OPTION){
		    	// The two arguments are swapped relative to the personalized-view branch below;
		    	// completion triggers a resync through utChangeUserSettings.
		    	ClientOM.ChangeUserSettings(4, 0);
				m_nCurrentCommand = UI_COMMAND_TYPE.utChangeUserSettings;
		    }
		}
		else if (c_Menu_ShowPersonalView == command)
		{   
			String msg = "Do you want to switch to personalized view?\n\n";
			msg += "With full view, you will see all computers in the domain and will be notified when a new computer joins.\n";
			msg += "This option is recommended for most users.\n\n";
			msg += "With personalized view, you can create categories and organize the computer list according to your preference.\n";
			msg += "This option can be useful if you have a large number of computers.\n\n";
			
			int dialogResult = JOptionPane.showConfirmDialog (null, msg, m_appName,JOptionPane.YES_NO_OPTION);
		    if(dialogResult == JOptionPane.YES_OPTION){
				ClientOM.ChangeUserSettings(0, 4);
				m_nCurrentCommand = UI_COMMAND_TYPE.utChangeUserSettings;
		    }
		}
		else if (c_Menu_AddComputers == command)
		{   
			// Completion opens AddComputersDialog through the utSyncServerComputers case.
			ClientOM.SynchronizeServerComputers();
			m_nCurrentCommand = UI_COMMAND_TYPE.utSyncServerComputers;
		}
		else if (c_Menu_DeleteComputer == command)
		{ 
			Object selectedObj = m_ComputerList.GetSelectedObject();
			if (selectedObj instanceof ClientOM.OMComputerInfo)
			{
				ClientOM.OMComputerInfo computerInfo = (ClientOM.OMComputerInfo) selectedObj;
				// ask if the user really wants to delete the computer
				int dialogResult = JOptionPane.showConfirmDialog (null,"Do you want to delete the computer '" +  computerInfo.strComputerName+ "'?",m_appName,JOptionPane.YES_NO_OPTION);
				if(dialogResult == JOptionPane.YES_OPTION){
					// Removes the computer by assigning it a null category; this is recorded as
					// utDeleteComputer, so the list is resynced afterward.
					ClientOM.SetComputerCategory(new String[]{computerInfo.guidComputerId.toString()}, null);
					m_nCurrentCommand = UI_COMMAND_TYPE.utDeleteComputer;
			    }			
			}
		}
		else if (c_Menu_AddCategory == command)
		{ 
			AddCategoryDialog dlg = new AddCategoryDialog(this);
	        dlg.setVisible(true);
		    
		}
		else if (c_Menu_EditCategory == command)
		{   
			Object selectedObj = m_ComputerList.GetSelectedObject();
			if (selectedObj instanceof ClientOM.OMCategoryInfo)
			{
				EditCategoryDialog dlg = new EditCategoryDialog(this, (ClientOM.OMCategoryInfo) selectedObj);
		        dlg.setVisible(true);
			}
		}
		else if (c_Menu_DeleteCategory == command)
		{  
			Object selectedObj = m_ComputerList.GetSelectedObject();
			if (selectedObj instanceof ClientOM.OMCategoryInfo)
			{
				ClientOM.OMCategoryInfo categoryInfo = (ClientOM.OMCategoryInfo) selectedObj;
				// ask if the user really wants to delete the category
				int dialogResult = JOptionPane.showConfirmDialog (null,"Do you want to delete the category '" +  categoryInfo.strCategoryName+ "'?",m_appName,JOptionPane.YES_NO_OPTION);
				if(dialogResult == JOptionPane.YES_OPTION){
					ClientOM.DeleteCategory(categoryInfo.guidCategoryId.toString());
					m_nCurrentCommand = UI_COMMAND_TYPE.utDeleteCategory;
			    }	
			}
		}
		else if (c_Menu_CheckForUpdates == command)
		{   
			CheckSoftwareUpdate();
		}
		else if (c_Menu_About == command)
		{   
			try {
				Image img = ImageIO.read(getClass().getResource("/img/clientui.png"));
		        
		    	ImageIcon icon = new ImageIcon( img );
		    	
		        JOptionPane.showMessageDialog(m_Frame, "TalvaDex " + m_AppEdition + "\n\n" + "Version " + m_AppVersion + "\n\n" + m_copyright + "          \n\n", "About " + m_appName, JOptionPane.PLAIN_MESSAGE, icon);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * The close button saves the location and shuts down the native layer; DISPOSE_ON_CLOSE then
	 * disposes the frame without calling System.exit.
	 */
	private void AddClosingListener(){
		m_Frame.addWindowListener(new WindowAdapter() {
		    @Override
		    public void windowClosing(WindowEvent windowEvent) {
		    	SaveWindowLocation(m_Frame);
    			ClientOM.Uninitialize();    		
		    }
		});
	}
	
	/**
	 * Appended to user.home to form m_filepath.
	 */
	private final static String c_filename = "/.TalvaDex/WindowLocation.xml";
	/**
	 * Set only by LoadWindowLocation, so SaveWindowLocation depends on that having run; if it is
	 * still null, the save fails and the error is only printed.
	 */
	private String m_filepath = null;
	
    /**
     * Restores the position from x and y and the size from w and h; each pair is applied only when
     * both of its elements exist. A missing file leaves the frame as packed, and any parse or
     * number error sets the size to 200 by 400.
     */
    private void LoadWindowLocation(JFrame frame)
    {
    	try
		{
    		m_filepath = System.getProperty("user.home") + c_filename;
    		File xmlfile = new File(m_filepath);
    		
    		// The file doesn't exist. Don't set the window location
    		if (!xmlfile.exists()){
        		return;
        	}
    		
    		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    		Document doc = docBuilder.parse(xmlfile);
    		doc.getDocumentElement().normalize();
    		
    		Element node = doc.getDocumentElement();
			if (node.getElementsByTagName("x").getLength() > 0 && node.getElementsByTagName("y").getLength() > 0)
			{
	    		Point p = new Point();
				p.x = Integer.parseInt(node.getElementsByTagName("x").item(0).getTextContent());
				p.y = Integer.parseInt(node.getElementsByTagName("y").item(0).getTextContent());
				frame.setLocation(p);
			}
			if (node.getElementsByTagName("w").getLength() > 0 && node.getElementsByTagName("h").getLength() > 0)
			{
	    		Dimension d = new Dimension();
				d.width = Integer.parseInt(node.getElementsByTagName("w").item(0).getTextContent());
				d.height = Integer.parseInt(node.getElementsByTagName("h").item(0).getTextContent());
				frame.setSize(d);
			}
		}		
		catch (FileNotFoundException fe)
		{	
			// Do nothing
		}
		catch (Exception e)
		{
			frame.setSize(200, 400);
		}	
    }
    
    /**
     * Writes x, y, w and h under a WindowLocation root with the default Transformer. mkdir creates
     * only the folder directly above the file, and its result is not checked.
     */
    public void SaveWindowLocation(JFrame frame)
    {		
    	try
		{
    		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    		Document doc = docBuilder.newDocument();
    		Element rootElement = doc.createElement("WindowLocation");
    		doc.appendChild(rootElement);
    		
    		Element e = doc.createElement("x");
    		e.setTextContent(Integer.toString(frame.getLocation().x));
    		rootElement.appendChild(e);
    		
    		e = doc.createElement("y");
    		e.setTextContent(Integer.toString(frame.getLocation().y));
    		rootElement.appendChild(e);
    		
    		e = doc.createElement("w");
    		e.setTextContent(Integer.toString(frame.getSize().width));
    		rootElement.appendChild(e);
    		
    		e = doc.createElement("h");
    		e.setTextContent(Integer.toString(frame.getSize().height));
    		rootElement.appendChild(e);
    		
    		TransformerFactory transformerFactory = TransformerFactory.newInstance();
        	Transformer transformer = transformerFactory.newTransformer();
        	DOMSource source = new DOMSource(doc);
        	File f = new File(m_filepath);
        	f.getParentFile().mkdir();
        	StreamResult result = new StreamResult(f);
        	
        	transformer.transform(source, result);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    }

    
    
    /**
     * Kept open in a static field for the life of the process, so the port stays bound and a
     * second instance's bind fails.
     */
    public static ServerSocket m_ss = null;
    
    /**
     * Returns false if the port can't be bound, which happens while another instance holds it.
     */
    private static boolean lockInstance() {
        try {
           m_ss = new ServerSocket(32999);
           return true;
        } 
        catch(Exception ex){
           return false;
        }
    }
    
	/**
	 * A second instance returns quietly; otherwise run builds the UI on the Swing event thread.
	 */
	public static void main(String[] args) {
		
		// Make sure there is only one instance running 
		if (!lockInstance()) return; 
		
		SwingUtilities.invokeLater(new MainFrame());
	}

}
