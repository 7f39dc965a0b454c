/*
 * Tests pin down the client's rules case by case: version comparison, how Check For Updates
 * answers each kind of update file, how a saved window location is read, HTML escaping of a
 * computer's title, the add-on list's edit, delete and cancel buttons, and the fourteen-day
 * licence boundary. Each test drives the Swing classes through helpers inherited from ClientTest,
 * checking results on the event thread or by polling until they settle.
 */
package com.talvadex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvadex.jni.ClientOM;

import java.awt.Rectangle;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.UUID;

import javax.swing.JLabel;

import org.junit.Test;

/** The rules and branches that the jobs rest on. */
public class RulesTest extends ClientTest {

	@Test
	public void CompareVersionPartByPart() {
		MainFrame mf = new MainFrame();
		// Parts are compared as numbers, so 10 beats 9 even though "1.10" sorts below "1.9" as
		// text.
		assertEquals(1, mf.CompareVersion("1.10", "1.9"));
		// A missing part counts as zero, so "2" equals "2.0", and "2" is below "2.0.1" because its
		// third part, 0, is below 1.
		assertEquals(0, mf.CompareVersion("2.0", "2"));
		assertEquals(-1, mf.CompareVersion("2", "2.0.1"));
		// A part that is not a number is not skipped; it throws.
		try {
			mf.CompareVersion("1.x", "1.0");
			throw new AssertionError("no NumberFormatException");
		} catch (NumberFormatException e) {
		}
	}

	@Test
	public void CheckForUpdatesSaysLatestForSameEmptyUnreachableOrMalformed() throws Exception {
		Start();
		String latest = "You already have the latest version installed.\n\nThe latest version is 1.0.0.\n";
		// The same version, an empty version and a version whose text breaks the XML all end in
		// the latest-version message.
		for (String xml : new String[] { "1.0.0", "", "1.0.0</VERSION>" }) {
			ServeUpdate("<UPDATEINFO><GENERAL><VERSION>" + xml + "</VERSION></GENERAL></UPDATEINFO>");
			Click("Help", MainFrame.c_Menu_CheckForUpdates);
			assertTrue(xml, Answer("Check For Updates - TalvaDex", "OK").getMessage().toString().startsWith(latest));
		}
		// Without a VERSION element, no dialog is shown at all.
		ServeUpdate("<UPDATEINFO><GENERAL/></UPDATEINFO>");
		Click("Help", MainFrame.c_Menu_CheckForUpdates);
		assertTrue("no VERSION, no dialog", NoDialogShows());
		int nPort;
		// Port 0 gets a free port, and closing the socket leaves nothing listening there, so the
		// fetch below cannot connect.
		try (ServerSocket s = new ServerSocket(0)) {
			nPort = s.getLocalPort();
		}
		m_MainFrame.m_UpdateConfigFile = "http://localhost:" + nPort + "/update.xml";
		Click("Help", MainFrame.c_Menu_CheckForUpdates);
		assertTrue(Answer("Check For Updates - TalvaDex", "OK").getMessage().toString().startsWith(latest));
	}

	@Test
	public void WindowLocationNeedsBothMembersOfAPairAndNumbers() throws Exception {
		File file = new File(SETTINGS, "WindowLocation.xml");
		Start();
		// Without a saved file, the frame takes the default 210 by 400 at the origin.
		assertEquals(new Rectangle(0, 0, 210, 400), m_Frame.getBounds());
		TearDown();
		// With x but no y, the size is used but the position stays at the origin, so a position
		// needs both members.
		Files.writeString(file.toPath(), "<WindowLocation><x>70</x><w>300</w><h>500</h></WindowLocation>");
		Start();
		assertEquals(new Rectangle(0, 0, 300, 500), m_Frame.getBounds());
		TearDown();
		// One non-number rejects the whole file, so the 500 by 600 size is ignored too.
		Files.writeString(file.toPath(), "<WindowLocation><x>a</x><y>5</y><w>500</w><h>600</h></WindowLocation>");
		Start();
		Eventually("java.awt.Rectangle[x=0,y=0,width=210,height=400]", () -> m_Frame.getBounds().toString());
	}

	@Test
	public void LaunchPadTitleIsEscapedForHtml() throws Exception {
		Start();
		ClientOM.OMComputerInfo computer = new ClientOM.OMComputerInfo();
		computer.guidComputerId = UUID.randomUUID();
		computer.strComputerName = "TABLET";
		// The alias, not the name, is shown, and its & < > must come out as entities inside the
		// label's HTML.
		computer.strComputerAlias = "Kids & <Guests>";
		computer.strIPv4 = "127.0.0.6";
		computer.strSoftwareEdition = "AND";
		computer.fOnline = true;
		Edt(() -> assertEquals("<html><b>Kids &amp; &lt;Guests&gt; (127.0.0.6)</b></html>",
				Find(new LaunchPad(m_MainFrame, computer), JLabel.class, null).getText()));
	}

	@Test
	public void AddOnManagerEditMovesToTheEndDeleteNeedsASelectionCancelKeepsTheList() throws Exception {
		// A one-element array lets the lambdas below hand the dialog back to the test thread.
		AddOnManager[] d = new AddOnManager[1];
		Edt(() -> d[0] = new AddOnManager(null));
		Edt(() -> d[0].m_AddOnList.setSelectedIndex(0));
		// The click is queued with Later so the test thread can go on to wait for the properties
		// dialog it opens.
		Later(d[0].m_btnEdit::doClick);
		AddOnProperties p = WaitFor(() -> FindShowing(AddOnProperties.class));
		Edt(() -> {
			assertEquals("Open Web Page", p.getAddOnTitle());
			p.m_Title.setText("Browser");
			p.m_btnOk.doClick();
		});
		// The edited add-on leaves position 0 and is appended at the end.
		Eventually("[Remote Shell, Browser]", () -> d[0].m_AddOnList.getModel().toString());
		Edt(() -> {
			// With nothing selected, Delete must leave the list as it was.
			d[0].m_AddOnList.clearSelection();
			d[0].m_btnDelete.doClick();
			assertEquals("[Remote Shell, Browser]", d[0].m_AddOnList.getModel().toString());
			d[0].m_btnCancel.doClick();
		});
		// Cancel writes no AddOn.xml, so loading again gives the two add-ons in their first order.
		assertFalse(new File(SETTINGS, "AddOn.xml").exists());
		assertEquals("[Open Web Page, Remote Shell]", LaunchPad.LoadAddOns().toString());
	}

	@Test
	public void NoLicenceWarningAtFourteenDays() throws Exception {
		Start();
		// Fourteen valid days is the boundary that must still raise no licence warning.
		Later(() -> m_MainFrame.OnSignInStatusChanged(true, 0, 14));
		assertTrue(NoDialogShows());
	}
}
