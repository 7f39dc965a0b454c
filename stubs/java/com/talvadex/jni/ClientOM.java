/*
 * Stand-in for the native ClientOM library (libClientOMJni.so and its Java face) and for the
 * domain's service behind it, neither of which can be had here. It holds only the members that
 * the client calls. The service's data is a file, stubs/server.xml or the one that the system
 * property talvadex.server names: domains with their users, computers, logo, banner and link.
 * The signed-in user's settings, categories and changed password are kept in memory for the run.
 * Wake on LAN is answered, but no signal leaves the machine. Answers are queued and delivered by
 * HandleQueuedMessages, as the library does, and the data file is watched for the service's events.
 */
package com.talvadex.jni;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClientOM {

	public interface IClientOMCallback {
		void OnSignInStatusChanged(boolean fSignedIn, int hrReason, int nValidDays);
		void OnOperationComplete(int hresult);
		void OnComputerStatusChanged(boolean fSyncNeeded);
		void OnServiceStatusChanged(boolean fRunDown, int hrReason);
		void OnCheckSoftwareUpdateCompleted(boolean fForceCheck, boolean fUpdateAvailable, String strLatestVersion);
		void OnMessageQueued();
		int CreateNicDevice(String strVirtualIP, int nPrefixLength, String strSubnetMask);
		void ProtectSocket(int nSocket);
		void GetCustomPropertiesCallback(byte[] rgLogo1, byte[] rgLogo2, String strLink1, boolean fUpToDate);
	}

	public static class OMCategoryInfo {
		public UUID guidCategoryId;
		public String strCategoryName;

		public String toString() {
			return strCategoryName;
		}
	}

	public static class OMComputerInfo {
		public UUID guidComputerId;
		public String strComputerName;
		public String strComputerAlias;
		public String strIPv4;
		public String strSoftwareEdition;
		public boolean fOnline;

		public String toString() {
			return strComputerAlias.length() > 0 ? strComputerAlias : strComputerName;
		}
	}

	static final int E_SIGNIN = 0x80040101;
	static final int E_PASSWORD = 0x80040102;
	static final int E_NOTFOUND = 0x80040103;
	static final int E_SERVICE = 0x80040104;
	static final int c_FullViewFlag = 4;
	static final UUID c_FullViewId = UUID.fromString("00000000-0000-0000-0000-000000000001");

	static class Domain {
		Map<String, String> m_Users = new HashMap<String, String>();
		Map<UUID, OMComputerInfo> m_Computers = new LinkedHashMap<UUID, OMComputerInfo>();
		byte[] m_rgLogo, m_rgBanner;
		String m_strLink;
	}

	static class User {
		String m_strPassword;
		int m_nFlags = c_FullViewFlag;
		Map<UUID, Category> m_Categories = new LinkedHashMap<UUID, Category>();
	}

	static class Category {
		OMCategoryInfo m_Info = new OMCategoryInfo();
		LinkedHashSet<UUID> m_Computers = new LinkedHashSet<UUID>();
	}

	private static IClientOMCallback s_Callback = null;
	private static ArrayDeque<Runnable> s_Queue = new ArrayDeque<Runnable>();
	private static Timer s_Timer = null;
	private static File s_File = null;
	private static long s_lFileTime = 0;
	private static Map<String, Domain> s_Domains = null;
	private static Map<String, User> s_Users = new HashMap<String, User>();
	private static Map<String, Object[]> s_Settings = new HashMap<String, Object[]>();
	private static String s_strDomain = null;
	private static User s_User = null;
	private static int s_nSignIn = 0;

	public static synchronized void Initialize(IClientOMCallback callback, String s1, String s2, boolean f)
			throws ClientOMException {
		Uninitialize();
		s_Callback = callback;
		s_Users.clear();
		s_Settings.clear();
		s_File = new File(System.getProperty("talvadex.server", "stubs/server.xml")).getAbsoluteFile();
		s_lFileTime = s_File.lastModified();
		s_Timer = new Timer(true);
		s_Timer.schedule(new TimerTask() {
			public void run() {
				Watch();
			}
		}, 1000, 1000);
		try {
			s_Domains = ReadData();
		} catch (Exception e) {
			throw new ClientOMException("Cannot read " + s_File, e);
		}
	}

	public static synchronized void Uninitialize() {
		if (s_Timer != null)
			s_Timer.cancel();
		s_Timer = null;
		s_Callback = null;
		s_Queue.clear();
		s_Domains = null;
		s_User = null;
		s_nSignIn++;
	}

	public static void HandleQueuedMessages() {
		Runnable message;
		while ((message = NextMessage()) != null)
			message.run();
	}

	private static synchronized Runnable NextMessage() {
		return s_Queue.poll();
	}

	private static synchronized void Answer(final Consumer<IClientOMCallback> answer) {
		final IClientOMCallback callback = s_Callback;
		if (callback == null)
			return;
		s_Queue.add(new Runnable() {
			public void run() {
				answer.accept(callback);
			}
		});
		callback.OnMessageQueued();
	}

	private static void Complete(int hresult) {
		Answer(cb -> cb.OnOperationComplete(hresult));
	}

	public static String GetErrorMessage(int hresult) {
		switch (hresult) {
			case E_SIGNIN: return "The user name, password or domain is incorrect.";
			case E_PASSWORD: return "The old password is incorrect.";
			case E_NOTFOUND: return "The category or computer was not found.";
			case E_SERVICE: return "The service is unavailable.";
			default: return "Error " + Integer.toHexString(hresult);
		}
	}

	public static synchronized void SignIn(final String user, final String password, final String domain) {
		// The service answers across the network, so the answer comes later; SignOut drops it.
		final int nSignIn = ++s_nSignIn;
		s_Timer.schedule(new TimerTask() {
			public void run() {
				FinishSignIn(nSignIn, user, password, domain);
			}
		}, 1000);
	}

	private static synchronized void FinishSignIn(int nSignIn, String user, String password, String domain) {
		if (nSignIn != s_nSignIn)
			return;
		if (s_Domains == null) {
			Answer(cb -> cb.OnSignInStatusChanged(false, E_SERVICE, 0));
			return;
		}
		Domain d = s_Domains.get(domain);
		User u = null;
		if (d != null && d.m_Users.containsKey(user)) {
			u = s_Users.get(domain + "\\" + user);
			if (u == null) {
				u = new User();
				u.m_strPassword = d.m_Users.get(user);
				s_Users.put(domain + "\\" + user, u);
			}
		}
		if (u == null || !u.m_strPassword.equals(password)) {
			Answer(cb -> cb.OnSignInStatusChanged(false, E_SIGNIN, 0));
			return;
		}
		s_strDomain = domain;
		s_User = u;
		// No licence days are granted here.
		Answer(cb -> cb.OnSignInStatusChanged(true, 0, 0));
	}

	public static synchronized void SignOut() {
		s_nSignIn++;
		s_User = null;
		Answer(cb -> cb.OnSignInStatusChanged(false, 0, 0));
	}

	public static void Synchronize() {
		Complete(0);
	}

	public static void SynchronizeServerComputers() {
		Complete(0);
	}

	public static synchronized void SynchronizeServerSettings() {
		Domain d = SignedInDomain();
		s_Settings.put(s_strDomain, new Object[] { d.m_rgLogo, d.m_rgBanner, d.m_strLink });
		Complete(0);
	}

	public static synchronized void GetCustomProperties(String domain) {
		final Object[] settings = s_Settings.get(domain);
		if (settings == null)
			Answer(cb -> cb.GetCustomPropertiesCallback(null, null, null, false));
		else
			Answer(cb -> cb.GetCustomPropertiesCallback((byte[]) settings[0], (byte[]) settings[1], (String) settings[2], true));
	}

	public static synchronized OMCategoryInfo[] GetCategories() {
		if (s_User == null)
			return new OMCategoryInfo[0];
		if ((s_User.m_nFlags & c_FullViewFlag) != 0) {
			OMCategoryInfo all = new OMCategoryInfo();
			all.guidCategoryId = c_FullViewId;
			all.strCategoryName = "All Computers";
			return new OMCategoryInfo[] { all };
		}
		ArrayList<OMCategoryInfo> categories = new ArrayList<OMCategoryInfo>();
		for (Category category : s_User.m_Categories.values())
			categories.add(category.m_Info);
		return categories.toArray(new OMCategoryInfo[0]);
	}

	public static synchronized OMComputerInfo[] GetComputersByCategory(UUID categoryId) {
		Map<UUID, OMComputerInfo> computers = SignedInDomain().m_Computers;
		if (c_FullViewId.equals(categoryId))
			return computers.values().toArray(new OMComputerInfo[0]);
		ArrayList<OMComputerInfo> result = new ArrayList<OMComputerInfo>();
		if (s_User != null && s_User.m_Categories.containsKey(categoryId)) {
			for (UUID id : s_User.m_Categories.get(categoryId).m_Computers) {
				if (computers.containsKey(id))
					result.add(computers.get(id));
			}
		}
		return result.toArray(new OMComputerInfo[0]);
	}

	public static synchronized ArrayList<OMComputerInfo> GetServerComputers() {
		return new ArrayList<OMComputerInfo>(SignedInDomain().m_Computers.values());
	}

	public static synchronized void AddCategory(String strCategoryName) {
		Category category = new Category();
		category.m_Info.guidCategoryId = UUID.randomUUID();
		category.m_Info.strCategoryName = strCategoryName;
		s_User.m_Categories.put(category.m_Info.guidCategoryId, category);
		Complete(0);
	}

	public static synchronized void ChangeCategory(String strCategoryId, String strCategoryName) {
		UUID id = ParseId(strCategoryId);
		if (!s_User.m_Categories.containsKey(id)) {
			Complete(E_NOTFOUND);
			return;
		}
		s_User.m_Categories.get(id).m_Info.strCategoryName = strCategoryName;
		Complete(0);
	}

	public static synchronized void DeleteCategory(String strCategoryId) {
		Complete(s_User.m_Categories.remove(ParseId(strCategoryId)) == null ? E_NOTFOUND : 0);
	}

	public static synchronized void SetComputerCategory(String[] rgComputerList, String strCategoryId) {
		// A null category takes the computers out of theirs.
		Category target = null;
		if (strCategoryId != null) {
			target = s_User.m_Categories.get(ParseId(strCategoryId));
			if (target == null) {
				Complete(E_NOTFOUND);
				return;
			}
		}
		ArrayList<UUID> ids = new ArrayList<UUID>();
		for (String strComputerId : rgComputerList) {
			UUID id = ParseId(strComputerId);
			if (!SignedInDomain().m_Computers.containsKey(id)) {
				Complete(E_NOTFOUND);
				return;
			}
			ids.add(id);
		}
		for (UUID id : ids) {
			for (Category category : s_User.m_Categories.values())
				category.m_Computers.remove(id);
			if (target != null)
				target.m_Computers.add(id);
		}
		Complete(0);
	}

	public static synchronized void ChangeUserSettings(int nSet, int nClear) {
		s_User.m_nFlags = (s_User.m_nFlags | nSet) & ~nClear;
		Complete(0);
	}

	public static synchronized void ChangePassword(String strOldPassword, String strNewPassword) {
		if (!s_User.m_strPassword.equals(strOldPassword)) {
			Complete(E_PASSWORD);
			return;
		}
		s_User.m_strPassword = strNewPassword;
		Complete(0);
	}

	public static synchronized void WakeOnLan(String strComputerId) {
		// The signal itself would go out on the computer's network, which is not rebuilt here.
		Complete(SignedInDomain().m_Computers.containsKey(ParseId(strComputerId)) ? 0 : E_NOTFOUND);
	}

	private static UUID ParseId(String strId) {
		try {
			return UUID.fromString(strId);
		} catch (Exception e) {
			return null;
		}
	}

	private static Domain SignedInDomain() {
		Domain d = (s_User == null || s_Domains == null) ? null : s_Domains.get(s_strDomain);
		return d == null ? new Domain() : d;
	}

	private static Map<String, Domain> ReadData() throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(s_File).getDocumentElement();
		Map<String, Domain> domains = new HashMap<String, Domain>();
		NodeList nlDomains = root.getElementsByTagName("domain");
		for (int i = 0; i < nlDomains.getLength(); i++) {
			Element e = (Element) nlDomains.item(i);
			Domain d = new Domain();
			d.m_rgLogo = ReadImage(e.getAttribute("logo"));
			d.m_rgBanner = ReadImage(e.getAttribute("banner"));
			d.m_strLink = e.hasAttribute("link") ? e.getAttribute("link") : null;
			NodeList nl = e.getElementsByTagName("user");
			for (int j = 0; j < nl.getLength(); j++) {
				Element u = (Element) nl.item(j);
				d.m_Users.put(u.getAttribute("name"), u.getAttribute("password"));
			}
			nl = e.getElementsByTagName("computer");
			for (int j = 0; j < nl.getLength(); j++) {
				Element c = (Element) nl.item(j);
				OMComputerInfo computer = new OMComputerInfo();
				computer.guidComputerId = UUID.fromString(c.getAttribute("id"));
				computer.strComputerName = c.getAttribute("name");
				computer.strComputerAlias = c.getAttribute("alias");
				computer.strIPv4 = c.getAttribute("ip");
				computer.strSoftwareEdition = c.getAttribute("edition");
				computer.fOnline = Boolean.parseBoolean(c.getAttribute("online"));
				d.m_Computers.put(computer.guidComputerId, computer);
			}
			domains.put(e.getAttribute("name"), d);
		}
		return domains;
	}

	private static byte[] ReadImage(String strName) throws Exception {
		return strName.isEmpty() ? null : Files.readAllBytes(new File(s_File.getParentFile(), strName).toPath());
	}

	private static String Details(Domain d) {
		StringBuilder sb = new StringBuilder();
		for (OMComputerInfo c : d.m_Computers.values())
			sb.append(c.strComputerName).append(c.strComputerAlias).append(c.strIPv4).append(c.strSoftwareEdition).append(c.fOnline).append('\n');
		return sb.toString();
	}

	private static synchronized void Watch() {
		long lFileTime = s_File.lastModified();
		if (lFileTime == s_lFileTime)
			return;
		s_lFileTime = lFileTime;
		Domain before = SignedInDomain();
		try {
			s_Domains = ReadData();
		} catch (Exception e) {
			s_Domains = null;
		}
		if (s_User == null)
			return;
		if (s_Domains == null) {
			// The service is gone: the user is signed out.
			s_User = null;
			Answer(cb -> cb.OnServiceStatusChanged(true, E_SERVICE));
			return;
		}
		Domain after = SignedInDomain();
		if (!before.m_Computers.keySet().equals(after.m_Computers.keySet()))
			Answer(cb -> cb.OnComputerStatusChanged(true));
		else if (!Details(before).equals(Details(after)))
			Answer(cb -> cb.OnComputerStatusChanged(false));
	}
}
