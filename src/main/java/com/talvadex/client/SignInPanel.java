package com.talvadex.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The sign-in card. Sign In passes the user name, password and domain to the main frame. The user
 * name and domain, not the password, are kept in SignIn.xml beside WindowLocation.xml and fill the
 * card at the next start.
 */
public class SignInPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	private final static String c_filename = "/.TalvaDex/SignIn.xml";
	MainFrame m_MainFrame = null;

	public SignInPanel(MainFrame mainFrame) {
		super(new FlowLayout());
		
		m_MainFrame = mainFrame;
		
		JPanel pnlContainer = new JPanel();
		pnlContainer.setLayout(new BoxLayout(pnlContainer, BoxLayout.Y_AXIS));
		pnlContainer.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
		
		// Logo
		m_Logo = new JLabel();
		m_Logo.setAlignmentX(Component.CENTER_ALIGNMENT);
		SetLogo(null);
		pnlContainer.add(m_Logo);
		
		// Each label stands above its field, so the card fits the narrow frame
		JPanel pnlField = new JPanel(new GridLayout(0, 1));
		pnlField.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
		
		JLabel l1 = new JLabel("User Name:");
		pnlField.add(l1);
		m_UserName = new JTextField(12);
		l1.setLabelFor(m_UserName);
		pnlField.add(m_UserName);
		
		JLabel l2 = new JLabel("Password:");
		pnlField.add(l2);
		m_Password = new JPasswordField(12);
		l2.setLabelFor(m_Password);
		pnlField.add(m_Password);
		
		JLabel l3 = new JLabel("Domain:");
		pnlField.add(l3);
		m_Domain = new JTextField(12);
		l3.setLabelFor(m_Domain);
		pnlField.add(m_Domain);
		
		pnlContainer.add(pnlField);
		
		// Button panel
		JPanel buttonPanel = new JPanel(new FlowLayout());
		m_btnSignIn = new JButton("Sign In");
		m_btnSignIn.setPreferredSize(new Dimension(100, 24));
		m_btnSignIn.addActionListener(this);
		buttonPanel.add(m_btnSignIn);
		pnlContainer.add(buttonPanel);
		
		add(pnlContainer);
		
		Load();
	}
	
	JLabel m_Logo = null;
	JTextField m_UserName = null;
	JPasswordField m_Password = null;
	JTextField m_Domain = null;
	JButton m_btnSignIn = null;
	
	public String GetDomain() {
		return m_Domain.getText();
	}
	
	/**
	 * A null logo, as GetCustomPropertiesCallback passes for a domain that has none, shows the
	 * default one.
	 */
	public void SetLogo(Image logo) {
		try {
			if (null == logo)
				logo = ImageIO.read(getClass().getResource("/img/clientui.png"));
			m_Logo.setIcon(new ImageIcon(logo));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void Load() {
		try {
			File xmlfile = new File(System.getProperty("user.home") + c_filename);
			if (!xmlfile.exists())
				return;
			Element node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlfile).getDocumentElement();
			m_UserName.setText(node.getElementsByTagName("UserName").item(0).getTextContent());
			m_Domain.setText(node.getElementsByTagName("Domain").item(0).getTextContent());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void Save() {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element rootElement = doc.createElement("SignIn");
			doc.appendChild(rootElement);
			Element e = doc.createElement("UserName");
			e.setTextContent(m_UserName.getText());
			rootElement.appendChild(e);
			e = doc.createElement("Domain");
			e.setTextContent(m_Domain.getText());
			rootElement.appendChild(e);
			
			File f = new File(System.getProperty("user.home") + c_filename);
			f.getParentFile().mkdir();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(f));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void actionPerformed(ActionEvent event) {
		String strUserName = m_UserName.getText();
		String strPassword = new String(m_Password.getPassword());
		// An empty user name or password leaves the card as it is and calls nothing.
		if (strUserName.length() > 0 && strPassword.length() > 0)
			m_MainFrame.SignIn(strUserName, strPassword, m_Domain.getText());
	}
}
