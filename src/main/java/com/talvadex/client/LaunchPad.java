/*
 * Builds the right-click popup for one computer, headed by a bold, HTML-escaped title with its
 * address or offline state. An online computer gets the user's add-on commands plus Copy Address;
 * an offline one gets Wake On LAN. Add-ons are title and script pairs read into a static list,
 * first from an XML file in the user's home folder and otherwise from a bundled copy. SaveAddOns
 * writes that file and replaces the list. Each menu item carries an action command, which
 * actionPerformed decodes by prefix or looks up in the per-popup command map.
 */
package com.talvadex.client;

import com.talvadex.jni.ClientOM.OMComputerInfo;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LaunchPad extends JPopupMenu implements ActionListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Shared across popups. It stays null, and each LoadAddOns call tries again, until a load
     * succeeds.
     */
    private static ArrayList<AddOn> s_AddOns = null;
    private static String s_filepath = System.getProperty("user.home") + "/.TalvaDex/AddOn.xml";
    private static final String c_CopyAddress    = "Copy Address";
    private static final String c_WakeOnLAN      = "Wake On LAN";
    
    private MainFrame m_MainFrame = null;
    /**
     * Maps each add-on item's action command to its argument array, so exec gets arguments that
     * were split before placeholder substitution.
     */
    private HashMap<String, String[]> m_AddOnCommands = new HashMap<String, String[]>();
    
    public LaunchPad(MainFrame owner, OMComputerInfo computer)
    {
	super();
	
	m_MainFrame = owner;
	
	LoadAddOns();
	
	String title = computer.strComputerAlias.length()>0 ? computer.strComputerAlias : computer.strComputerName;
	if (computer.fOnline) {
	    title += " (" + computer.strIPv4 + ")";
	}
	else {
	    title += " (Offline)";
	}
	
	// Escaping keeps a name that contains < or & from being read as HTML markup by the label.
	JLabel label = new JLabel("<html><b>"+replaceHTMLEntities(title)+"</b></html>");
	label.setHorizontalAlignment(JLabel.CENTER);
	add(label);
	
	addSeparator();
	
	if (computer.fOnline)
	{
	    if (s_AddOns != null) {
		for (int i=0;i<s_AddOns.size();i++) 
		{
		    AddOn addOn = s_AddOns.get(i);
		    JMenuItem mi = new JMenuItem(addOn.title);
		    // The action command is the script with both placeholders filled in. Two add-ons that
		    // resolve to the same text share one map entry, holding the later add-on's arguments.
		    String command = addOn.script.replace("$NRIPAddress", computer.strIPv4);
		    command = command.replace("$NRComputerName", computer.strComputerName);
		    m_AddOnCommands.put(command, buildCommand(addOn.script, computer));
		    mi.setActionCommand(command);
		    mi.addActionListener(this);
		    add(mi);
		}
	    }
	    JMenuItem mi = new JMenuItem(c_CopyAddress);
	    // The address follows the label text in the action command, and actionPerformed strips
	    // that prefix to get it back.
	    String command = c_CopyAddress+computer.strIPv4;
	    mi.setActionCommand(command);
	    mi.addActionListener(this);
	    add(mi);
	}
	else
	{
	    JMenuItem mi = new JMenuItem(c_WakeOnLAN);
	    // Same prefix scheme, here carrying the computer's id for the main frame's WakeOnLan.
	    String command = c_WakeOnLAN+computer.guidComputerId.toString();
	    mi.setActionCommand(command);
	    mi.addActionListener(this);
	    add(mi);
	}
    }
    
    private static String[] buildCommand(String script, OMComputerInfo computer)
    {
	StringTokenizer st = new StringTokenizer(script);
	String[] args = new String[st.countTokens()];
	for (int i=0; st.hasMoreTokens(); i++) {
	    args[i] = st.nextToken().replace("$NRIPAddress", computer.strIPv4).replace("$NRComputerName", computer.strComputerName);
	}
	return args;
    }
    
    private static String replaceHTMLEntities(String text)
    {
	// The & is replaced first so the & inside the later &lt; and &gt; is not escaped again; for
	// example, A<B becomes A&lt;B.
	if (-1 != text.indexOf("<") ||
	    -1 != text.indexOf(">") ||
	    -1 != text.indexOf("&")) 
	{
	    text = text.replaceAll("&", "&amp;");
	    text = text.replaceAll("<", "&lt;");
	    text = text.replaceAll(">", "&gt;");
	}
	return text;
    }

    static class AddOn
    {
	public String title  = null;
	public String script = null;
	
	public String toString()
	{
	    return title;
	}
    }
    
    /**
     * Reads the first Title and Script child of every addon element. An addon missing either
     * child, or any parse failure, makes the whole result null rather than a partial list.
     */
    private static ArrayList<AddOn> parseAddOnXml(InputStream xml)
    {
	try 
	{
	    ArrayList<AddOn> addons = new ArrayList<AddOn>();
	    
	    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	    // keep external entities out of the parsed document
	    docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    docFactory.setXIncludeAware(false);
	    docFactory.setExpandEntityReferences(false);
	    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	    Document doc = docBuilder.parse(xml);
	    doc.getDocumentElement().normalize();
	    NodeList nList = doc.getElementsByTagName("addon");
	    for (int i=0;i<nList.getLength();i++) 
	    {
		Element node = (Element)nList.item(i);
		AddOn addOn = new AddOn();
		addOn.title = node.getElementsByTagName("Title").item(0).getTextContent();
		addOn.script = node.getElementsByTagName("Script").item(0).getTextContent();
		addons.add(addOn);
	    }
	    
	    return addons;
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
	
	return null;
    }
    
    /**
     * Returns the cached list, loading it only while it is still null. If both sources give null,
     * popups show no add-on items.
     */
    public static ArrayList<AddOn> LoadAddOns()
    {
	// the first try load from disk
	if (s_AddOns == null) 
	{
	    try {
		s_AddOns = parseAddOnXml(new FileInputStream(s_filepath));
	    }
	    catch (FileNotFoundException fe) {
		// ignore
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }
	}
	
	// last try system default
	if (s_AddOns == null) 
	{
	    try {
		// Reached when the user file is absent or cannot be parsed, since parseAddOnXml returns
		// null on failure.
		s_AddOns = parseAddOnXml(ClassLoader.getSystemResourceAsStream("file/AddOn.xml"));
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }
	}
	return s_AddOns;
    }
    
    public static void SaveAddOns(ArrayList<AddOn> addons)
    {
	try 
	{
	    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	    
	    Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("addons");
            doc.appendChild(rootElement);
            
            for (int i=0;i<addons.size();i++) 
            {
        	Element addonElement = doc.createElement("addon");
        	rootElement.appendChild(addonElement);
        	
        	Element titleElement = doc.createElement("Title");
        	titleElement.appendChild(doc.createTextNode(addons.get(i).title));
        	addonElement.appendChild(titleElement);
        	
        	Element scriptElement = doc.createElement("Script");
        	scriptElement.appendChild(doc.createTextNode(addons.get(i).script));
        	addonElement.appendChild(scriptElement);
            }
            
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            
            File f = new File(s_filepath);
            // Creates the settings folder if it is missing; only that one folder level is made.
            f.getParentFile().mkdir();
            
            StreamResult result = new StreamResult(f);
            transformer.transform(source, result);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	    // The list still applies for this run, but the user is told that it was not saved.
	    JOptionPane.showMessageDialog(null, "Failed to save the add-ons to " + s_filepath, "Add-ons Manager", JOptionPane.ERROR_MESSAGE);
	}
	
	s_AddOns = addons;
    }

    @Override
    public void actionPerformed(ActionEvent event) 
    {
	try 
	{
	    // The prefixes are checked before the add-on map, so an add-on command that starts with
	    // either menu label is handled as that built-in action.
	    if (event.getActionCommand().startsWith(c_WakeOnLAN)) 
	    {
		m_MainFrame.WakeOnLan(event.getActionCommand().substring(c_WakeOnLAN.length()));
	    }
	    else if (event.getActionCommand().startsWith(c_CopyAddress)) 
	    {
		StringSelection stringSelection = new StringSelection (event.getActionCommand().substring(c_CopyAddress.length()));
		Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
		clpbrd.setContents (stringSelection, null);
	    }
	    else
	    {
		// Add-on items have stored argument arrays. Any other command string is handed to exec
		// whole, which splits it on whitespace.
		String[] args = m_AddOnCommands.get(event.getActionCommand());
		if (args != null)
		    Runtime.getRuntime().exec(args);
		else
		    Runtime.getRuntime().exec(event.getActionCommand());
	    }
	} 
	catch (IOException e) 
	{
	    e.printStackTrace();
	}
    }
}
