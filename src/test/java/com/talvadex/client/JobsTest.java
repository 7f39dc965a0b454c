package com.talvadex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;
import com.jgoodies.looks.plastic.theme.DesertBlue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.UIManager;

import org.junit.Test;

/** One test a job of shared/jobs.md, in its order. */
public class JobsTest extends ClientTest {

	@Test
	public void StartShowsOneSignInFrameWithTheSavedBounds() throws Exception {
		Files.writeString(new File(SETTINGS, "WindowLocation.xml").toPath(),
				"<WindowLocation><x>30</x><y>40</y><w>300</w><h>500</h></WindowLocation>");
		MainFrame.main(new String[0]);
		MainFrame.main(new String[0]);
		m_Frame = WaitFor(() -> {
			Frame found = null;
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && TITLE.equals(f.getTitle())) {
					assertTrue("one frame only", found == null);
					found = f;
				}
			return (JFrame) found;
		});
		MainFrame.m_ss.close();
		Edt(() -> {
			assertEquals(new Rectangle(30, 40, 300, 500), m_Frame.getBounds());
			assertNotNull(m_Frame.getIconImage());
			assertTrue(UIManager.getLookAndFeel() instanceof Plastic3DLookAndFeel);
			assertTrue(PlasticLookAndFeel.getPlasticTheme() instanceof DesertBlue);
			assertEquals("SignInPanel", Card());
			assertEquals(SIGNED_OUT_MENUS, Menus());
			m_Frame.setSize(100, 100);
		});
		Eventually("java.awt.Dimension[width=210,height=400]", () -> m_Frame.getSize().toString());
	}

	@Test
	public void SignInShowsTheListAndSavesTheUserAndDomain() throws Exception {
		Start();
		SignIn("alice", "", "example");
		assertEquals("SignInPanel", Card());
		SignIn("alice", "wrong", "example");
		assertEquals("The user name, password or domain is incorrect.", Answer("Sign In Failed", "OK").getMessage());
		assertEquals("SignInPanel", Card());
		SignIn("alice", "alice-pw", "example");
		assertEquals("JPanel", Card());
		assertEquals("Your license will expire in 0 days.", Answer(TITLE, "OK").getMessage());
		Eventually(FULL_LIST, this::Tree);
		assertEquals("ComputerListPanel", Card());
		assertEquals("File[Add-ons...,Change Password...,Sign Out,Exit] Computers[Show Personalized View,Add Computers,"
				+ "Delete a Computer,Add a Category,Edit a Category,Delete a Category] Help[Check for Updates...,About]", Menus());
		TearDown();
		Start();
		SignInPanel p = Find(m_Frame, SignInPanel.class, null);
		assertEquals("alice example", p.m_UserName.getText() + " " + p.GetDomain());
	}

	@Test
	public void CancelReturnsToTheSignInCardEachTime() throws Exception {
		Start();
		for (int i = 0; i < 2; i++) {
			SignIn("alice", "alice-pw", "example");
			assertEquals("JPanel", Card());
			JButton cancel = Find(m_Frame, JButton.class, "Cancel");
			assertTrue(cancel.isEnabled());
			Edt(cancel::doClick);
			Eventually("SignInPanel", this::Card);
		}
		Thread.sleep(1500);
		assertTrue(NoDialogShows());
		assertEquals("SignInPanel", Card());
		assertEquals(SIGNED_OUT_MENUS, Menus());
	}

	@Test
	public void ComputerListShowsEditionAndStateIconsAndTheBanner() throws Exception {
		SignedIn();
		Edt(() -> {
			JTree t = Find(m_Frame, JTree.class, null);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < t.getRowCount(); i++) {
				String icon = ((ImageIcon) Row(t, i).getIcon()).getDescription();
				sb.append(icon.substring(icon.lastIndexOf('/') + 1)).append(' ');
			}
			assertEquals("arrow_down.png pcwin.png pcmac1.png pclin.png pcfbs1.png pcand.png computer1.png ", sb.toString());
			JButton banner = Banner();
			assertTrue(banner.isShowing() && banner.getIcon() != null && banner.getActionListeners().length == 1);
		});
	}

	@Test
	public void SwitchViewSynchronizesTheOtherView() throws Exception {
		SignedIn();
		Personalize();
		Click("Computers", MainFrame.c_Menu_ShowFullView);
		Answer(TITLE, "Yes");
		Eventually(FULL_LIST, this::Tree);
		assertEquals(MainFrame.c_Menu_ShowPersonalView, Item("Computers", MainFrame.c_Menu_ShowPersonalView).getText());
	}

	@Test
	public void AddCategoryNeedsAName() throws Exception {
		SignedIn();
		Personalize();
		Click("Computers", MainFrame.c_Menu_AddCategory);
		AddCategoryDialog d = (AddCategoryDialog) Dialog("Add Category");
		Edt(d.m_btnOk::doClick);
		assertTrue(d.isShowing());
		Edt(() -> {
			d.m_CategoryName.setText("Office");
			d.m_btnOk.doClick();
		});
		Eventually("|Office", this::Tree);
	}

	@Test
	public void EditCategoryRenamesTheSelectedOne() throws Exception {
		SignedInWith("Office", "Lab");
		Select(1);
		Click("Computers", MainFrame.c_Menu_EditCategory);
		EditCategoryDialog d = (EditCategoryDialog) Dialog("Edit Dialog");
		assertEquals("Lab", d.m_OldCategoryName.getText());
		Edt(d.m_btnOk::doClick);
		assertTrue(d.isShowing());
		Edt(() -> {
			d.m_NewCategoryName.setText("Test Lab");
			d.m_btnOk.doClick();
		});
		Eventually("|Office|Test Lab", this::Tree);
	}

	@Test
	public void DeleteCategoryAfterYes() throws Exception {
		SignedInWith("Office", "Lab");
		Select(0);
		Click("Computers", MainFrame.c_Menu_DeleteCategory);
		assertEquals("Do you want to delete the category 'Office'?", Answer(TITLE, "Yes").getMessage());
		Eventually("|Lab", this::Tree);
	}

	@Test
	public void AddComputersOffersOnlyThoseInNoCategory() throws Exception {
		SignedIn();
		Personalize();
		AddComputersDialog d0 = AddComputers();
		Edt(() -> {
			d0.m_ComputerList.setSelectedIndex(0);
			d0.m_btnOk.doClick();
			assertFalse("Ok with no category closes", d0.isShowing());
		});
		AddCategory("Office");
		AddCategory("Lab");
		Eventually("|Office|Lab", this::Tree);
		AddComputersDialog d = AddComputers();
		Edt(() -> {
			d.m_ComputerList.setSelectedIndices(new int[] { 0, 2 });
			d.m_Category.setSelectedIndex(1);
			d.m_btnOk.doClick();
		});
		Eventually("|Office|Lab,Alice's Desktop*,Build Server*", this::Tree);
		AddComputersDialog d2 = AddComputers();
		Edt(() -> {
			assertEquals(4, d2.m_ComputerList.getModel().getSize());
			assertEquals("BOB-MAC", d2.m_ComputerList.getModel().getElementAt(0).toString());
			d2.m_ComputerList.setSelectionInterval(0, 3);
			d2.m_btnOk.doClick();
		});
		Eventually("|Office,BOB-MAC,FILES,Kids & <Guests>*,NAS|Lab,Alice's Desktop*,Build Server*", this::Tree);
		AddComputersDialog d3 = AddComputers();
		Edt(() -> {
			assertFalse(d3.m_ComputerList.isEnabled());
			assertEquals("No computer available to add", d3.m_ComputerList.getModel().getElementAt(0));
			d3.m_btnCancel.doClick();
		});
	}

	@Test
	public void DeleteComputerLeavesItsCategory() throws Exception {
		SignedInWith("Office");
		AddComputersDialog d = AddComputers();
		Edt(() -> {
			d.m_ComputerList.setSelectionInterval(0, 1);
			d.m_btnOk.doClick();
		});
		Eventually("|Office,Alice's Desktop*,BOB-MAC", this::Tree);
		Select(1);
		Click("Computers", MainFrame.c_Menu_DeleteComputer);
		assertEquals("Do you want to delete the computer 'ALICE-PC'?", Answer(TITLE, "Yes").getMessage());
		Eventually("|Office,BOB-MAC", this::Tree);
	}

	@Test
	public void ComputerMenuCopiesTheAddressOrWakesTheComputer() throws Exception {
		SignedIn();
		LaunchPad pad = Press(1);
		assertEquals("<html><b>Alice's Desktop (127.0.0.2)</b></html>", Find(pad, JLabel.class, null).getText());
		assertEquals("Open Web Page,Remote Shell,Copy Address", Items(pad));
		Edt(() -> {
			((JMenuItem) pad.getComponent(pad.getComponentCount() - 1)).doClick();
			pad.setVisible(false);
		});
		assertEquals("127.0.0.2", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		LaunchPad offline = Press(2);
		assertEquals("<html><b>BOB-MAC (Offline)</b></html>", Find(offline, JLabel.class, null).getText());
		assertEquals("Wake On LAN", Items(offline));
		Later(() -> ((JMenuItem) offline.getComponent(2)).doClick());
		assertEquals("The wakeup signal has been sent to the remote computer.", Answer(TITLE, "OK").getMessage());
		Later(() -> m_MainFrame.WakeOnLan("no-such-computer"));
		assertEquals("Failed to send the wakeup signal", Answer(TITLE, "OK").getMessage());
	}

	@Test
	public void AddOnRunsItsScriptWithThePlaceholdersReplaced() throws Exception {
		File done = new File(HOME, "ALICE-PC-127.0.0.2.txt");
		done.delete();
		Files.writeString(new File(SETTINGS, "AddOn.xml").toPath(), "<addons><addon><Title>Touch</Title><Script>touch "
				+ HOME.getAbsolutePath() + "/$NRComputerName-$NRIPAddress.txt</Script></addon></addons>");
		SignedIn();
		LaunchPad pad = Press(1);
		assertEquals("Touch,Copy Address", Items(pad));
		Edt(() -> ((JMenuItem) pad.getComponent(2)).doClick());
		WaitFor(done::exists);
	}

	@Test
	public void AddOnManagerSavesTheListThatTheComputerMenuShows() throws Exception {
		SignedIn();
		Click("File", MainFrame.c_Menu_Addons);
		AddOnManager d = (AddOnManager) Dialog("Add-ons Manager");
		Later(d.m_btnAdd::doClick);
		AddOnProperties closed = WaitFor(() -> FindShowing(AddOnProperties.class));
		Edt(() -> closed.m_Script.setText("echo a long script\n".repeat(40)));
		Eventually("scrolls", () -> closed.m_Script.getHeight() > closed.m_Script.getParent().getHeight() ? "scrolls" : "");
		Edt(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
		Edt(() -> assertEquals("closing adds nothing", "[Open Web Page, Remote Shell]", d.m_AddOnList.getModel().toString()));
		Later(d.m_btnAdd::doClick);
		AddOnProperties p = WaitFor(() -> FindShowing(AddOnProperties.class));
		Edt(() -> {
			p.m_Title.setText("Ping");
			p.m_Script.setText("ping -c 1 $NRIPAddress");
			p.m_btnOk.doClick();
		});
		Eventually("Open Web Page, Remote Shell, Ping", () -> d.m_AddOnList.getModel().toString().replaceAll("[\\[\\]]", ""));
		Edt(d.m_btnOk::doClick);
		assertTrue(Files.readString(new File(SETTINGS, "AddOn.xml").toPath()).contains("<Title>Ping</Title><Script>ping -c 1 $NRIPAddress</Script>"));
		assertEquals("Open Web Page,Remote Shell,Ping,Copy Address", Items(Press(1)));
	}

	@Test
	public void ChangePasswordChecksTheInputAndTheOldPassword() throws Exception {
		SignedIn();
		Click("File", MainFrame.c_Menu_ChangePassword);
		ChangePasswordDialog d = (ChangePasswordDialog) Dialog("Change Password");
		Edt(() -> {
			d.m_OldPassword.setText("alice-pw");
			d.m_NewPassword.setText("new-pw");
			d.m_ConfirmPassword.setText("other");
			d.m_btnOk.doClick();
			assertTrue(d.isShowing());
			d.m_OldPassword.setText("");
			d.m_ConfirmPassword.setText("new-pw");
			d.m_btnOk.doClick();
			assertTrue(d.isShowing());
			d.m_OldPassword.setText("alice-pw");
			d.m_btnOk.doClick();
		});
		assertEquals("The password has been changed successfully.", Answer(TITLE, "OK").getMessage());
		Click("File", MainFrame.c_Menu_ChangePassword);
		ChangePasswordDialog d2 = (ChangePasswordDialog) Dialog("Change Password");
		Edt(() -> {
			d2.m_OldPassword.setText("alice-pw");
			d2.m_btnOk.doClick();
		});
		assertTrue(Answer(TITLE, "OK").getMessage().toString().startsWith("Failed to change the password."));
		Click("File", MainFrame.c_Menu_SignOut);
		Eventually("SignInPanel", this::Card);
		SignIn("alice", "new-pw", "example");
		Answer(TITLE, "OK");
		Eventually(FULL_LIST, this::Tree);
	}

	@Test
	public void SignOutShowsTheSignInCard() throws Exception {
		SignedIn();
		Click("File", MainFrame.c_Menu_SignOut);
		Eventually("SignInPanel", this::Card);
		assertEquals(SIGNED_OUT_MENUS, Menus());
	}

	@Test
	public void ClosingOrExitSavesTheBounds() throws Exception {
		File saved = new File(SETTINGS, "WindowLocation.xml");
		Start();
		Edt(() -> m_Frame.setBounds(20, 30, 320, 480));
		Edt(() -> m_Frame.dispatchEvent(new WindowEvent(m_Frame, WindowEvent.WINDOW_CLOSING)));
		assertTrue(Files.readString(saved.toPath()).endsWith("<x>20</x><y>30</y><w>320</w><h>480</h></WindowLocation>"));
		assertFalse(m_Frame.isDisplayable());
		saved.delete();
		Start();
		Integer[] status = new Integer[1];
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int n) {
				status[0] = n;
				throw new SecurityException("exit trapped");
			}
		});
		try {
			Click("File", MainFrame.c_Menu_Exit);
			assertEquals(Integer.valueOf(0), WaitFor(() -> status[0]));
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(saved.exists());
		assertFalse(m_Frame.isDisplayable());
	}

	@Test
	public void CheckForUpdatesTellsOfANewerVersion() throws Exception {
		Start();
		ServeUpdate("<UPDATEINFO><GENERAL><VERSION>1.1.0</VERSION></GENERAL></UPDATEINFO>");
		Click("Help", MainFrame.c_Menu_CheckForUpdates);
		String message = Answer("Check For Updates - TalvaDex", "OK").getMessage().toString();
		assertTrue(message, message.startsWith("A new version of TalvaDex is available.")
				&& message.contains("Your version is:     1.0.0\n") && message.contains("Latest version is:   1.1.0\n"));
	}

	@Test
	public void AboutShowsEditionVersionAndCopyright() throws Exception {
		Start();
		Click("Help", MainFrame.c_Menu_About);
		JOptionPane pane = Answer("About " + TITLE, "OK");
		assertEquals("TalvaDex Professional\n\nVersion 1.0.0\n\nCopyright \u00a9 2015 Example Software Inc.          \n\n", pane.getMessage());
		assertNotNull(pane.getIcon());
	}

	@Test
	public void DomainLogoAndBannerFollowTheSignIn() throws Exception {
		SignedIn();
		SignInPanel p = Find(m_Frame, SignInPanel.class, null);
		JButton banner = Banner();
		Eventually("160 200x50 http://localhost:8000/", () -> p.m_Logo.getIcon().getIconWidth() + " " + BannerOf(banner));
		TearDown();
		WriteAtomically(SERVER, Files.readString(SERVER).replaceAll(" (logo|banner|link)=\"[^\"]*\"", ""));
		SignedIn();
		SignInPanel p2 = Find(m_Frame, SignInPanel.class, null);
		JButton banner2 = Banner();
		WaitFor(() -> m_MainFrame.m_fCustomPropertiesUpToDate);
		Edt(() -> assertEquals("48 200x40 http://www.vendor-home.example", p2.m_Logo.getIcon().getIconWidth() + " " + BannerOf(banner2)));
	}

	static String BannerOf(JButton banner) throws Exception {
		ActionListener action = banner.getActionListeners()[0];
		Field url = action.getClass().getDeclaredField("m_url");
		url.setAccessible(true);
		return banner.getIcon().getIconWidth() + "x" + banner.getIcon().getIconHeight() + " " + url.get(action);
	}

	@Test
	public void ServiceEventsRefreshTheListOrSignOut() throws Exception {
		SignedIn();
		String data = Files.readString(SERVER);
		data = data.replace("edition=\"MAC\" online=\"false\"", "edition=\"MAC\" online=\"true\"");
		WriteAtomically(SERVER, data);
		Eventually(FULL_LIST.replace("BOB-MAC", "BOB-MAC*"), this::Tree);
		String noNas = data.replaceAll("<computer [^>]*name=\"NAS\"[^>]*>", "");
		WriteAtomically(SERVER, noNas);
		Eventually(FULL_LIST.replace("BOB-MAC", "BOB-MAC*").replace(",NAS", ""), this::Tree);
		// A computer leaves while a wake-up is pending: the wake-up is answered, then the list syncs.
		Edt(() -> {
			WriteAtomically(SERVER, noNas.replaceAll("<computer [^>]*name=\"TABLET\"[^>]*>", ""));
			Thread.sleep(1500);
			m_MainFrame.WakeOnLan("6f1c2a10-0000-4000-8000-000000000004");
		});
		assertEquals("The wakeup signal has been sent to the remote computer.", Answer(TITLE, "OK").getMessage());
		Eventually(FULL_LIST.replace("BOB-MAC", "BOB-MAC*").replace(",NAS", "").replace(",Kids & <Guests>*", ""), this::Tree);
		Files.delete(SERVER);
		Eventually("SignInPanel", this::Card);
		assertEquals(SIGNED_OUT_MENUS, Menus());
	}

	@Test
	public void ComputersMenuFollowsTheSelectionAndView() throws Exception {
		SignedIn();
		assertEquals("Show Personalized View", Enabled());
		Personalize();
		AddCategory("Office");
		Eventually("|Office", this::Tree);
		AddComputersDialog d = AddComputers();
		Edt(() -> {
			d.m_ComputerList.setSelectedIndex(0);
			d.m_btnOk.doClick();
		});
		Eventually("|Office,Alice's Desktop*", this::Tree);
		assertEquals("Show Full View,Add Computers,Add a Category", Enabled());
		Select(0);
		assertEquals("Show Full View,Add Computers,Add a Category,Edit a Category,Delete a Category", Enabled());
		Select(1);
		assertEquals("Show Full View,Add Computers,Delete a Computer,Add a Category", Enabled());
	}

	String Enabled() throws Exception {
		StringBuilder sb = new StringBuilder();
		Edt(() -> {
			for (Component c : m_Frame.getJMenuBar().getMenu(1).getMenuComponents())
				if (c instanceof JMenuItem && c.isEnabled())
					sb.append(sb.length() > 0 ? "," : "").append(((JMenuItem) c).getText());
		});
		return sb.toString();
	}
}
