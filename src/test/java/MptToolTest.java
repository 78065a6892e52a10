/*
 * Runs each test of MptTool's Swing window against a separate MptDevice process that is restarted
 * for every test. Its output lines are collected as a log the tests can check. Tests reach the
 * tool's private fields by reflection and queue clicks on the event thread. Each expected state is
 * then polled for up to ten seconds. After each test the tool is disconnected and its frame
 * disposed, and then the device process is killed, so the next test starts with fresh ports and no
 * trace levels set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each job of MPT Tool through the window that main() or new MptTool() builds,
// against the device stand-in stubs/MptDevice.java (ID root, password secret), started anew for each test.
public class MptToolTest {

	private Process m_prDevice;
	/**
	 * Written by the reader thread while the test thread reads it, hence a copy-on-write list.
	 * Entry 0 is the device's listening line and later entries are its login results.
	 */
	private final List<String> m_listDeviceLog = new CopyOnWriteArrayList<String>();
	/**
	 * Stays null when a test builds the window through main(), so stopAll then skips the tool
	 * cleanup.
	 */
	private MptTool m_tool;
	@Rule
	public TemporaryFolder m_tmpFolder = new TemporaryFolder();

	@Before
	public void startDevice() throws Exception
	{
		// Runs the device source with the java launcher of this same runtime, using ID root and
		// password secret. Errors are merged into the log.
		m_prDevice = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MptDevice.java", "root", "secret")
				.redirectErrorStream(true).start();
		BufferedReader br = new BufferedReader(new InputStreamReader(m_prDevice.getInputStream()));
		// A daemon thread, so it cannot keep the JVM alive. It ends when destroy() closes the
		// stream.
		Thread tLog = new Thread(() -> br.lines().forEach(m_listDeviceLog::add));
		tLog.setDaemon(true);
		tLog.start();
		// The device prints its first line only after binding both ports, so waiting here keeps
		// the tool from connecting too early.
		waitFor(() -> !m_listDeviceLog.isEmpty());
		// Uses the line as the failure message, so a startup error shows in the report.
		assertTrue(m_listDeviceLog.get(0), m_listDeviceLog.get(0).startsWith("MptDevice listening"));
	}

	@After
	public void stopAll() throws Exception
	{
		if(m_tool != null)
		{
			// Runs on the event thread and is waited for, so the disconnect ends before the device
			// is killed. The click happens only while the tool is connected.
			EventQueue.invokeAndWait(() -> {
				JButton btnLink = field(m_tool, "m_btnLink");
				if(btnLink.getText().equals("Disconnect"))
					btnLink.doClick();
				((JFrame) field(m_tool, "frmMptTool")).dispose();
			});
		}
		// Waiting for exit frees ports 23 and 5030 before the next test binds them.
		m_prDevice.destroy();
		m_prDevice.waitFor();
	}

	@Test
	public void startFillsIpAddressIdAndPassword() throws Exception
	{
		MptTool.main(new String[] {"127.0.0.1", "root", "secret"});
		// main() keeps no reference the test can use, so the window is found among the showing
		// frames and disposed by the test itself.
		waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(Frame::isShowing));
		Frame frm = Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().get();
		assertEquals("MPT Tool", frm.getTitle());
		List<String> listText = new ArrayList<String>();
		for(Component c : components(frm))
			if(c instanceof JTextField)
				listText.add(((JTextField) c).getText());
		EventQueue.invokeAndWait(frm::dispose);
		// Text fields come in depth-first order, so this also requires exactly three of them, in
		// the order address, ID, password.
		assertEquals(Arrays.asList("127.0.0.1", "root", "secret"), listText);
	}

	@Test
	public void connectLogsInAndEnablesSetAndStatus() throws Exception
	{
		login();
		assertTrue(((JButton) field(m_tool, "m_btnSet")).isEnabled());
		assertTrue(((JButton) field(m_tool, "m_btnStatus")).isEnabled());
		// The shell prompt appears only after the login and after choosing 1 in the device's menu.
		assertTrue(((JTextArea) field(m_tool, "m_txtTerminal")).getText().contains("bash-"));
		assertTrue(m_listDeviceLog.contains("login root ok"));
	}

	@Test
	public void traceViewShowsTheStreamAndKeepsTheLast1000Lines() throws Exception
	{
		login();
		JTextArea txtTrace = field(m_tool, "m_txtTrace");
		// The device writes this line to each trace client as soon as it accepts it.
		waitFor(() -> txtTrace.getText().startsWith("MptDevice trace stream"));
		String sOld = "";
		for(int i = 0; i < 1000; i++)
			sOld += "old " + i + "\n";
		// The view is preloaded with 1000 lines. One new trace line makes 1001, so the view should
		// drop "old 0", leaving "old 1" first and the device's first trace line, #1, last.
		txtTrace.setText(sOld);
		EventQueue.invokeAndWait(() -> ((JCheckBox[]) field(m_tool, "m_chkTask"))[0].setSelected(true));
		click("m_btnSet");
		waitFor(() -> txtTrace.getText().contains(" CALL 1 #"));
		String[] arLine = txtTrace.getText().split("\n");
		assertEquals(1000, arLine.length);
		assertEquals("old 1", arLine[0]);
		assertTrue(arLine[999].contains(" CALL 1 #1"));
	}

	@Test
	public void setSendsTheTaskLevelsAllTasksOrAllOff() throws Exception
	{
		login();
		// Finds QSIG's level combo by its index among the tool's task names.
		int nQsig = Arrays.asList(m_tool.m_arTaskName).indexOf("QSIG");
		EventQueue.invokeAndWait(() -> {
			((JCheckBox[]) field(m_tool, "m_chkTask"))[0].setSelected(true);
			((JComboBox[]) field(m_tool, "m_cbOnOff"))[nQsig].setSelectedItem("2");
		});
		click("m_btnSet");
		// Expects -H24 and a level for every task. The device lists only nonzero tasks, and 24 h
		// minus a few milliseconds rounds up to 24 h left.
		waitForTerminal("/root/mpt -H24 CALL 1 EVNT 0 VTRK 0 IPHN 0 LLCD 0 WLAN 0 BVMS 0 R2SG 0 TRAF 0 SPMG 0 SMRT 0"
				+ " EASY 0 QSIG 2 TSWC 0 LANT 0 UMST 0 CIDT 0 CKIP 0 ISDN 0 ALRM 0 NMST 0 SIPS 0 TSWX 0 SPCF 0 DATA 0"
				+ " LCST 0 NMGI 0 CODC 0 MOBX 0 CN24 0 STAT 0 SRTP 0 RTGM 0 2833 0 DNST 0 MAIL 0 KEPC 0 ERRW 0\r\n"
				+ "traces on:\r\nCALL 1 (24 h left)\r\nQSIG 2 (24 h left)\r\n");

		// With All Tasks checked, the command becomes ALL 1. Only the heading of the device's long
		// reply is matched.
		click("m_chkTraceAll");
		click("m_btnSet");
		waitForTerminal("/root/mpt -H24 ALL 1\r\ntraces on:\r\n");

		// unchecking one task after All Tasks leaves the others checked
		EventQueue.invokeLater(((JCheckBox[]) field(m_tool, "m_chkTask"))[0]::doClick);
		click("m_btnSet");
		// Earlier output stays in the terminal, so each wait must match text that is new.
		waitForTerminal("/root/mpt -H24 CALL 0 EVNT 1 VTRK 1 ");

		// Checking and then unchecking All Tasks is expected to send ALL 0 without -H, which the
		// device answers with all traces off.
		click("m_chkTraceAll");
		click("m_chkTraceAll");
		click("m_btnSet");
		waitForTerminal("/root/mpt ALL 0\r\nall traces off\r\n");
	}

	@Test
	public void statusShowsTheDevicesTraceLevels() throws Exception
	{
		login();
		click("m_btnStatus");
		// Nothing was set on this fresh device, so -S reports all traces off.
		waitForTerminal("/root/mpt -S\r\nall traces off\r\n");
	}

	@Test
	public void disconnectClosesBothConnections() throws Exception
	{
		login();
		// The sockets are taken before the click so they can be checked afterwards, whatever the
		// fields then hold.
		Socket sTerminal = field(m_tool, "m_sTerminal");
		Socket sTrace = field(m_tool, "m_sTrace");
		click("m_btnLink");
		waitFor(() -> ((JButton) field(m_tool, "m_btnLink")).getText().equals("Connect"));
		assertTrue(sTerminal.isClosed() && sTrace.isClosed());
		assertFalse(((JButton) field(m_tool, "m_btnSet")).isEnabled());
		assertFalse(((JButton) field(m_tool, "m_btnStatus")).isEnabled());
	}

	@Test
	public void aWrongPasswordFailsOnceAndTheRightOneThenLogsIn() throws Exception
	{
		connect("127.0.0.1", "wrong");
		assertEquals("login fail ! [1]", closeDialog());
		// The pause gives any retry time to show up. The log after the banner must then hold
		// exactly one failed login.
		Thread.sleep(1000);
		assertEquals(Arrays.asList("login root incorrect"), m_listDeviceLog.subList(1, m_listDeviceLog.size()));
		assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()));
		assertEquals("Connect", ((JButton) field(m_tool, "m_btnLink")).getText());
		assertFalse(((JButton) field(m_tool, "m_btnSet")).isEnabled());
		assertNull(field(m_tool, "m_sTerminal"));
		assertNull(field(m_tool, "m_sTrace"));

		JTextField txtPW = field(m_tool, "m_txtPW");
		// Calls the field's key listeners directly with an Enter key press, which is expected to
		// connect.
		EventQueue.invokeLater(() -> {
			txtPW.setText("secret");
			for(KeyListener l : txtPW.getKeyListeners())
				l.keyPressed(new KeyEvent(txtPW, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		});
		waitFor(() -> ((JButton) field(m_tool, "m_btnLink")).getText().equals("Disconnect"));
		// The log holds the banner, then the failed login, then this one.
		assertEquals("login root ok", m_listDeviceLog.get(2));
	}

	@Test
	public void writeFileWritesTheTraceIntoTheFileChosen() throws Exception
	{
		File file = new File(m_tmpFolder.newFolder(), "trace.log");
		login();
		EventQueue.invokeAndWait(() -> ((JCheckBox[]) field(m_tool, "m_chkTask"))[0].setSelected(true));
		click("m_btnSet");
		click("m_chkFile");
		// Checking Write File is expected to open a file dialog. Hiding it after setting the
		// directory and name ends the dialog's modal wait inside the tool.
		FileDialog fdlg = showing(FileDialog.class);
		EventQueue.invokeAndWait(() -> {
			fdlg.setDirectory(file.getParent() + File.separator);
			fdlg.setFile(file.getName());
			fdlg.setVisible(false);
		});
		waitFor(() -> file.length() > 0);
		click("m_chkFile");
		// The box being unchecked shows that the tool has handled the second click.
		waitFor(() -> !((JCheckBox) field(m_tool, "m_chkFile")).isSelected());
		String sFile = new String(Files.readAllBytes(file.toPath()));
		// The file must be a part of what the trace view shows.
		assertTrue(sFile, sFile.contains(" CALL 1 #") && ((JTextArea) field(m_tool, "m_txtTrace")).getText().contains(sFile));
		assertEquals(file.length() + "", ((JLabel) field(m_tool, "m_lblSizeBytes")).getText());
	}

	@Test
	public void anAddressWhereNothingListensCantConnect() throws Exception
	{
		connect("127.0.0.2", "secret");
		assertTrue(closeDialog().startsWith("Can't Connect ! [1]"));
		assertTrue(closeDialog().startsWith("Can't Connect ! [2]"));
		assertEquals("Connect", ((JButton) field(m_tool, "m_btnLink")).getText());
		assertFalse(((JButton) field(m_tool, "m_btnSet")).isEnabled());
	}

	private void login() throws Exception
	{
		connect("127.0.0.1", "secret");
		waitFor(() -> ((JButton) field(m_tool, "m_btnLink")).getText().equals("Disconnect"));
	}

	// a new MptTool whose Connect is pressed with this address, ID root and this password
	private void connect(String sIPAddr, String sPW) throws Exception
	{
		EventQueue.invokeAndWait(() -> {
			m_tool = new MptTool();
			((JTextField) field(m_tool, "m_fmtIPAddr")).setText(sIPAddr);
			((JTextField) field(m_tool, "m_txtID")).setText("root");
			((JTextField) field(m_tool, "m_txtPW")).setText(sPW);
		});
		click("m_btnLink");
	}

	private void click(String sButton)
	{
		// Queued rather than waited for, so a modal dialog opened by the click does not block the
		// test thread.
		EventQueue.invokeLater(((AbstractButton) field(m_tool, sButton))::doClick);
	}

	private void waitForTerminal(String sText)
	{
		waitFor(() -> ((JTextArea) field(m_tool, "m_txtTerminal")).getText().contains(sText));
	}

	// the message of the dialog that the tool shows, which this closes
	private static String closeDialog() throws Exception
	{
		JDialog dlg = showing(JDialog.class);
		// A dialog built by JOptionPane holds the option pane as the first child of its content
		// pane.
		String sMessage = ((JOptionPane) dlg.getContentPane().getComponent(0)).getMessage().toString();
		EventQueue.invokeAndWait(dlg::dispose);
		return sMessage;
	}

	// the first window of this class that shows, once one does
	private static <T extends Window> T showing(Class<T> c)
	{
		waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> c.isInstance(w) && w.isShowing()));
		return c.cast(Arrays.stream(Window.getWindows()).filter(w -> c.isInstance(w) && w.isShowing()).findFirst().get());
	}

	/**
	 * Preorder: each child is listed before its own descendants.
	 */
	private static List<Component> components(Container c)
	{
		List<Component> list = new ArrayList<Component>();
		for(Component child : c.getComponents())
		{
			list.add(child);
			if(child instanceof Container)
				list.addAll(components((Container) child));
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String sName)
	{
		try
		{
			// Looks only at MptTool's own declared fields, private ones included. A wrong name
			// fails the test as an AssertionError.
			Field f = MptTool.class.getDeclaredField(sName);
			f.setAccessible(true);
			return (T) f.get(o);
		}
		catch(ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private static void waitFor(BooleanSupplier condition)
	{
		// Polls every 50 ms until the deadline. The condition runs on the test thread, not the
		// event thread.
		for(long lEnd = System.currentTimeMillis() + 10000; System.currentTimeMillis() < lEnd; )
		{
			if(condition.getAsBoolean())
				return;
			try
			{
				Thread.sleep(50);
			}
			catch(InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}
}
