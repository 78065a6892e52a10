/*
 * Swing desktop tool that opens two telnet-style connections to the host typed in the IP field: a
 * command session on port 23 that logs in by itself and then receives /root/mpt commands built
 * from the task checkboxes, and a trace session on port 5030 whose output is shown and can be
 * copied to a chosen file. The Connect button calls connectCommander and then connectLogger, and
 * each starts a reader thread that first runs negotiation to refuse telnet options and then polls
 * its stream. The command thread passes each received chunk to login until a shell prompt or a
 * failure message appears, and only the success path enables Set and Status. Command-line
 * arguments prefill IP, ID and password through setArgs before main builds the frame.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class MptTool {

	private JFrame frmMptTool;
	
	/**
	 * Filled by setArgs before the window exists and read once in initialize to prefill the text
	 * fields; each stays null when its argument is absent.
	 */
	private static String m_szIPAddr;
	private static String m_szID;
	private static String m_szPW;
	private JFormattedTextField m_fmtIPAddr;
	private JTextField m_txtID;
	private JPasswordField m_txtPW;
	private JButton m_btnLink;
	
	/**
	 * Index i of this array is shared with m_chkTask and m_cbOnOff, and its order is the order of
	 * the name/value pairs sent by Set; only QSIG and ERRW get a level combo box, the rest are
	 * plain on/off.
	 */
	final String[] m_arTaskName = {"CALL", "EVNT", "VTRK", "IPHN", "LLCD", "WLAN", "BVMS", "R2SG", "TRAF", "SPMG", "SMRT", 
			"EASY", "QSIG", "TSWC", "LANT", "UMST", "CIDT", "CKIP", "ISDN", "ALRM", "NMST", "SIPS", "TSWX", "SPCF", "DATA",
			"LCST", "NMGI", "CODC", "MOBX", "CN24", "STAT", "SRTP", "RTGM", "2833", "DNST", "MAIL", "KEPC", "ERRW"};
	
	private JCheckBox m_chkTraceAll;
	/**
	 * Trace duration in hours, filled with the items "1" to "32767" and preset to "24".
	 */
	private JComboBox m_cbDuration;
	private JButton m_btnSet;
	/**
	 * Parallel to m_arTaskName; m_cbOnOff holds a combo only at the QSIG and ERRW indices and null
	 * elsewhere.
	 */
	private JCheckBox[] m_chkTask;
	private JComboBox[] m_cbOnOff;
	
	/**
	 * Command session state; m_osTerminal is what Set and Status write to, so it is null until
	 * connectCommander succeeds.
	 */
	private Socket m_sTerminal;
	private BufferedInputStream m_isTerminal;
	private OutputStream m_osTerminal;
	private Thread m_tisTerminal;
	
	private JTextArea m_txtTerminal;
	
	/**
	 * Upper bound on the lines kept in the trace text area.
	 */
	final int MAX_LOG_LINE = 1000;
	
	private JButton m_btnStatus;
	private JLabel m_lblSizeTitle;
	private JLabel m_lblSizeBytes;
	private JCheckBox m_chkFile;
	
	/**
	 * Trace session state, handled the same way as the command session but with no login step.
	 */
	private Socket m_sTrace;
	private BufferedInputStream m_isTrace;
	private OutputStream m_osTrace;
	private Thread m_tisTrace;

	private JTextArea m_txtTrace;
	/**
	 * Set when Write File is ticked and a file is picked, cleared when it is unticked; the trace
	 * reader thread checks m_fosTrace for null before writing.
	 */
	private File m_file;
	private FileOutputStream m_fosTrace;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Arguments must be stored before the window is built, because initialize reads the static
		// fields.
		setArgs(args);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					MptTool window = new MptTool();
					window.frmMptTool.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public MptTool() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void initialize() {
		frmMptTool = new JFrame();
		frmMptTool.getContentPane().setFont(new Font("Arial", Font.PLAIN, 12));
		frmMptTool.setFont(new Font("Arial", Font.PLAIN, 12));
		frmMptTool.setTitle("MPT Tool");
		frmMptTool.setBounds(100, 100, 800, 600);
		frmMptTool.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frmMptTool.getContentPane().setLayout(new BorderLayout(0, 5));
		
		JPanel pTerminal = new JPanel();
		pTerminal.setFont(new Font("Arial", Font.PLAIN, 12));
		TitledBorder tbTerminal = new TitledBorder(null, "Commander", TitledBorder.LEADING, TitledBorder.TOP, null, null);
		tbTerminal.setTitleFont(tbTerminal.getTitleFont().deriveFont(Font.BOLD));
		pTerminal.setBorder(tbTerminal);
		pTerminal.setPreferredSize(new Dimension(10, 250));
		frmMptTool.getContentPane().add(pTerminal, BorderLayout.NORTH);
		pTerminal.setLayout(new BorderLayout(0, 5));
		
		JPanel pConnector = new JPanel();
		pConnector.setPreferredSize(new Dimension(10, 40));
		pConnector.setFont(new Font("Arial", Font.PLAIN, 12));
		pConnector.setBorder(new TitledBorder(null, "", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pTerminal.add(pConnector, BorderLayout.NORTH);
		pConnector.setLayout(new BoxLayout(pConnector, BoxLayout.X_AXIS));
		
		JLabel lblIPAddr = new JLabel("IP Addr. ");
		lblIPAddr.setPreferredSize(new Dimension(50, 15));
		lblIPAddr.setFont(new Font("Arial", Font.BOLD, 12));
		lblIPAddr.setHorizontalAlignment(SwingConstants.RIGHT);
		pConnector.add(lblIPAddr);
		
		m_fmtIPAddr = new JFormattedTextField();
		m_fmtIPAddr.setText(m_szIPAddr);
		m_fmtIPAddr.setFont(new Font("Arial", Font.PLAIN, 12));
		m_fmtIPAddr.setPreferredSize(new Dimension(100, 21));
		
		pConnector.add(m_fmtIPAddr);
		
		JLabel lblID = new JLabel("ID ");
		lblID.setPreferredSize(new Dimension(100, 15));
		lblID.setFont(new Font("Arial", Font.BOLD, 12));
		lblID.setHorizontalAlignment(SwingConstants.RIGHT);
		pConnector.add(lblID);
		
		m_txtID = new JTextField();
		m_txtID.setText(m_szID);
		m_txtID.setFont(new Font("Arial", Font.PLAIN, 12));
		m_txtID.setPreferredSize(new Dimension(50, 21));
		m_txtID.setColumns(10);
		pConnector.add(m_txtID);
		
		JLabel lblPW = new JLabel("Password ");
		lblPW.setPreferredSize(new Dimension(100, 15));
		lblPW.setFont(new Font("Arial", Font.BOLD, 12));
		lblPW.setHorizontalAlignment(SwingConstants.TRAILING);
		
		pConnector.add(lblPW);
		
		m_txtPW = new JPasswordField();
		m_txtPW.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter in the password field runs the Connect button's first listener directly;
				// passing a null event works because that listener never reads its argument.
				if(e.getKeyChar() == '\n')
				{
					m_btnLink.getActionListeners()[0].actionPerformed(null);
				}
			}
		});
		m_txtPW.setText(m_szPW);
		m_txtPW.setFont(new Font("Arial", Font.PLAIN, 12));
		m_txtPW.setPreferredSize(new Dimension(50, 21));
		m_txtPW.setColumns(10);
		pConnector.add(m_txtPW);
		
		JLabel lblBlank2 = new JLabel("");
		lblBlank2.setFont(new Font("Arial", Font.PLAIN, 12));
		lblBlank2.setPreferredSize(new Dimension(50, 15));
		pConnector.add(lblBlank2);
		
		m_btnLink = new JButton("Connect");
		m_btnLink.setPreferredSize(new Dimension(100, 23));
		m_btnLink.setFont(new Font("Arial", Font.BOLD, 12));
		m_btnLink.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button text doubles as the connection state; it only becomes "Disconnect"
				// from the command reader thread once login ends in success or failure.
				if(m_btnLink.getText().equals("Connect"))
				{
					// Both areas are cleared so output from a previous session does not mix with
					// the new one.
					m_txtTerminal.setText("");
					m_txtTrace.setText("");
					connectCommander();
					connectLogger();
				}
				else
				{
					// Tearing down both sessions and restoring the gray background and disabled
					// buttons returns the window to its state before login.
					disconnectCommander();
					disconnectLogger();
					
					m_txtTerminal.setBackground(Color.LIGHT_GRAY);
					m_txtTrace.setBackground(Color.LIGHT_GRAY);
					
					m_btnLink.setText("Connect");
					m_btnSet.setEnabled(false);
					m_btnStatus.setEnabled(false);
				}
			}
		});
		pConnector.add(m_btnLink);
		
		JPanel pSetting = new JPanel();
		pSetting.setPreferredSize(new Dimension(450, 200));
		pSetting.setBorder(new TitledBorder(null, "", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pTerminal.add(pSetting, BorderLayout.EAST);
		pSetting.setFont(new Font("Arial", Font.PLAIN, 12));
		pSetting.setLayout(new BorderLayout(0, 5));
		
		JPanel pTask = new JPanel();
		pSetting.add(pTask);
		pTask.setFont(new Font("Arial", Font.PLAIN, 12));
		pTask.setBorder(new TitledBorder(null, "", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pTask.setPreferredSize(new Dimension(500, 10));
		pTask.setLayout(new GridLayout(0, 5, 0, 0));
		
		JPanel pCondition = new JPanel();
		pCondition.setPreferredSize(new Dimension(10, 30));
		pSetting.add(pCondition, BorderLayout.NORTH);
		pCondition.setLayout(new BoxLayout(pCondition, BoxLayout.X_AXIS));
		
		m_chkTraceAll = new JCheckBox("All Tasks");
		m_chkTraceAll.setPreferredSize(new Dimension(100, 23));
		m_chkTraceAll.setActionCommand("All Tasks");
		pCondition.add(m_chkTraceAll);
		m_chkTraceAll.setFont(new Font("Arial", Font.BOLD, 12));
		m_chkTraceAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each setSelected fires that task's item listener, which also keeps the QSIG and
				// ERRW level combos in step.
				for(int i = 0; i < m_chkTask.length; i++)
					m_chkTask[i].setSelected(m_chkTraceAll.isSelected());
			}
		});
		
		JLabel lblDuration = new JLabel("Duration ");
		lblDuration.setHorizontalAlignment(SwingConstants.TRAILING);
		lblDuration.setPreferredSize(new Dimension(100, 21));
		lblDuration.setFont(new Font("Arial", Font.BOLD, 12));
		pCondition.add(lblDuration);
		
		m_cbDuration = new JComboBox();
		m_cbDuration.setFont(new Font("Arial", Font.BOLD, 12));
		m_cbDuration.setPreferredSize(new Dimension(70, 21));
		// One item per hour up to Short.MAX_VALUE, so the list holds 32767 entries.
		for(int j=1;j<=Short.MAX_VALUE;j++)
			m_cbDuration.addItem(j+"");
		m_cbDuration.setSelectedItem("24");
		pCondition.add(m_cbDuration);
		
		JLabel lblHour = new JLabel(" Hour");
		lblHour.setPreferredSize(new Dimension(50, 21));
		lblHour.setFont(new Font("Arial", Font.ITALIC, 10));
		pCondition.add(lblHour);
		
		m_btnSet = new JButton("Set");
		m_btnSet.setPreferredSize(new Dimension(100, 23));
		m_btnSet.setFont(new Font("Arial", Font.BOLD, 12));
		pCondition.add(m_btnSet);
		m_btnSet.setEnabled(false);
		m_btnSet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Example with All Tasks unticked, only CALL ticked, QSIG at 2 and duration 24:
				// the pairs become " CALL 1 EVNT 0 ... QSIG 2 ... ERRW 0", then " -H24" is put in
				// front, giving "/root/mpt -H24 CALL 1 EVNT 0 ...\r".
				String sCommand = new String();
				boolean bSet = false;
				if(!m_chkTraceAll.isSelected())
				{
					for(int i=0;i<m_chkTask.length;i++)
					{
						sCommand += " " + m_arTaskName[i];
						// For QSIG and ERRW the combo value is sent rather than the checkbox
						// state; the listeners keep the box ticked exactly when the level is not
						// 0.
						if(m_arTaskName[i].equals("QSIG") || m_arTaskName[i].equals("ERRW"))
						{
							sCommand += " " + m_cbOnOff[i].getSelectedItem().toString();
							if(!m_cbOnOff[i].getSelectedItem().toString().equals("0"))
								bSet = true;
						}
						else
						{
							sCommand += " " + (m_chkTask[i].isSelected()?"1":"0");
							if(m_chkTask[i].isSelected())
								bSet = true;
						}
					}					
				}
				else
				{
					// All Tasks replaces the per-task list with a single pair; the -H duration is
					// still added below.
					sCommand = " ALL 1";
					bSet = true;
				}
				
				if(bSet)
				{
					if(!m_cbDuration.getSelectedItem().toString().equals(""))
						sCommand = " -H" + m_cbDuration.getSelectedItem() + sCommand;
				}
				else
				{
					// When nothing is switched on the command becomes "/root/mpt ALL 0\r" with no
					// duration prefix.
					sCommand = " ALL 0";
				}
				// The trailing carriage return acts as Enter on the remote shell.
				sCommand = "/root/mpt" + sCommand + "\r";
				
				try {
					// getBytes uses the platform default charset; the command text is plain ASCII.
					m_osTerminal.write(sCommand.getBytes());
				} catch (IOException e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(frmMptTool,  "command error ! [1]\r\n" + e1.getMessage(),
				    		frmMptTool.getTitle(),
				    		JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		// Every task gets a checkbox, and QSIG and ERRW also get a level combo placed beside it.
		m_chkTask = new JCheckBox[m_arTaskName.length];
		m_cbOnOff = new JComboBox[m_arTaskName.length];
		JPanel pTemp;
		
		for(int i=0;i<m_arTaskName.length;i++)
		{
			m_chkTask[i] = new JCheckBox(m_arTaskName[i]);
			m_chkTask[i].setFont(new Font("Arial", Font.PLAIN, 10));
			// The action command stores the array index so the listener can find which task's box
			// changed.
			m_chkTask[i].setActionCommand(i+"");
			m_chkTask[i].addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if(((JCheckBox)e.getSource()).isSelected())
					{
						int index = Integer.parseInt(((JCheckBox)e.getSource()).getActionCommand());
						// Ticking QSIG or ERRW while its level is 0 raises it to 1, so a ticked
						// box never sends level 0.
						if(m_arTaskName[index].equals("QSIG") || m_arTaskName[index].equals("ERRW"))
							if(m_cbOnOff[index].getSelectedItem().toString().equals("0"))
								m_cbOnOff[index].setSelectedItem("1");
						int j;
						// The loop stops at the first unticked box; j reaches m_chkTask.length
						// only if every box is ticked, and then All Tasks is ticked to match.
						for(j=0;j<m_chkTask.length;j++)
						{
							if(!m_chkTask[j].isSelected())
							{
								break;
							}
						}
						if(j==m_chkTask.length)
							m_chkTraceAll.setSelected(true);
					}
					else
					{
						int index = Integer.parseInt(((JCheckBox)e.getSource()).getActionCommand());
						// Unticking a level task resets its combo to 0, and any unticked task
						// clears All Tasks.
						if(m_arTaskName[index].equals("QSIG") || m_arTaskName[index].equals("ERRW"))
							if(!m_cbOnOff[index].getSelectedItem().toString().equals("0"))
								m_cbOnOff[index].setSelectedItem("0");
						m_chkTraceAll.setSelected(false);
					}
				}
			});
			if(m_arTaskName[i].equals("QSIG") || m_arTaskName[i].equals("ERRW"))
			{
				pTemp = new JPanel();
				pTemp.setLayout(new BoxLayout(pTemp, BoxLayout.X_AXIS));
				pTemp.add(m_chkTask[i]);
				// Levels run 0 to 4 for QSIG and 0 to 255 for ERRW.
				int iMax = 1;
				if(m_arTaskName[i].equals("QSIG"))
					iMax = 4;	// 0~4
				else if(m_arTaskName[i].equals("ERRW"))
					iMax = 255;
				m_cbOnOff[i] = new JComboBox();
				m_cbOnOff[i].setFont(new Font("Arial", Font.PLAIN, 10));
				m_cbOnOff[i].setActionCommand(i+"");
				for(int j=0;j<=iMax;j++)
					m_cbOnOff[i].addItem(j+"");
				m_cbOnOff[i].addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						int index = Integer.parseInt(((JComboBox)e.getSource()).getActionCommand());
						// Items are added from "0", so index 0 is level 0; choosing it unticks the
						// box and any other level ticks it.
						if(((JComboBox)e.getSource()).getSelectedIndex() == 0)
							m_chkTask[index].setSelected(false);
						else
							m_chkTask[index].setSelected(true);
					}
				});
				pTemp.add(m_cbOnOff[i]);
				pTask.add(pTemp);
			}
			else
				pTask.add(m_chkTask[i]);
		}
		
		JScrollPane scpTerminal = new JScrollPane();
		scpTerminal.setFont(new Font("Arial", Font.PLAIN, 12));
		pTerminal.add(scpTerminal, BorderLayout.CENTER);
		scpTerminal.setPreferredSize(new Dimension(0, 100));
		
		m_txtTerminal = new JTextArea();
		m_txtTerminal.setBackground(Color.LIGHT_GRAY);
		m_txtTerminal.setFont(new Font("Consolas", Font.PLAIN, 10));
		scpTerminal.setViewportView(m_txtTerminal);
		m_txtTerminal.setEditable(false);
		
		JPanel pTrace = new JPanel();
		pTrace.setFont(new Font("Arial", Font.PLAIN, 12));
		
		TitledBorder tbTrace = new TitledBorder(null, "Trace", TitledBorder.LEADING, TitledBorder.TOP, null, null);
		tbTrace.setTitleFont(tbTrace.getTitleFont().deriveFont(Font.BOLD));
		pTrace.setBorder(tbTrace);
		frmMptTool.getContentPane().add(pTrace, BorderLayout.CENTER);
		pTrace.setLayout(new BorderLayout(0, 5));
		
		JScrollPane scpTrace = new JScrollPane();
		scpTrace.setFont(new Font("Arial", Font.PLAIN, 12));
		pTrace.add(scpTrace, BorderLayout.CENTER);
		
		m_txtTrace = new JTextArea();
		m_txtTrace.setBackground(Color.LIGHT_GRAY);
		m_txtTrace.setFont(new Font("Consolas", Font.PLAIN, 10));
		scpTrace.setViewportView(m_txtTrace);
		m_txtTrace.setEditable(false);
		
		JPanel pFile = new JPanel();
		pFile.setPreferredSize(new Dimension(10, 30));
		pFile.setFont(new Font("Arial", Font.PLAIN, 12));
		pTrace.add(pFile, BorderLayout.NORTH);
		pFile.setLayout(new BoxLayout(pFile, BoxLayout.X_AXIS));
		
		m_btnStatus = new JButton("Status");
		m_btnStatus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String sCommand = "/root/mpt -S\r";
				
				try {
					m_osTerminal.write(sCommand.getBytes());
				} catch (IOException e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(frmMptTool,  "command error ! [2]\r\n" + e1.getMessage(),
				    		frmMptTool.getTitle(),
				    		JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		m_btnStatus.setPreferredSize(new Dimension(100, 23));
		m_btnStatus.setFont(new Font("Arial", Font.BOLD, 12));
		m_btnStatus.setEnabled(false);
		pFile.add(m_btnStatus);
		
		JLabel lblBlank = new JLabel("");
		lblBlank.setPreferredSize(new Dimension(700, 0));
		lblBlank.setFont(new Font("Arial", Font.PLAIN, 10));
		pFile.add(lblBlank);
		
		m_lblSizeTitle = new JLabel("File Size : ");
		m_lblSizeTitle.setVisible(false);
		m_lblSizeTitle.setHorizontalAlignment(SwingConstants.TRAILING);
		m_lblSizeTitle.setPreferredSize(new Dimension(100, 0));
		m_lblSizeTitle.setFont(new Font("Arial", Font.PLAIN, 10));
		pFile.add(m_lblSizeTitle);
		
		m_lblSizeBytes = new JLabel("0");
		m_lblSizeBytes.setVisible(false);
		m_lblSizeBytes.setPreferredSize(new Dimension(100, 0));
		m_lblSizeBytes.setFont(new Font("Arial", Font.PLAIN, 10));
		pFile.add(m_lblSizeBytes);
		
		m_chkFile = new JCheckBox("Write File");
		m_chkFile.setRequestFocusEnabled(false);
		pFile.add(m_chkFile);
		m_chkFile.setToolTipText("To /mpt.log");
		m_chkFile.setFont(new Font("Arial", Font.BOLD, 12));
		m_chkFile.setHorizontalAlignment(SwingConstants.TRAILING);
		m_chkFile.setHorizontalTextPosition(SwingConstants.LEADING);
		// Ticking asks for a save location, and cancelling unticks the box again, which re-enters
		// this listener on the else branch where m_fosTrace is null, so nothing further happens.
		m_chkFile.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try
				{
					if(((JCheckBox)e.getSource()).isSelected())
					{
						FileDialog fdlg;
						fdlg = new FileDialog(frmMptTool, "Save As", FileDialog.SAVE);
						fdlg.setVisible(true);
						String szFileName = fdlg.getFile();
						
						if(szFileName == null || szFileName.equals(""))
						{
							m_chkFile.setSelected(false);
							return;
						}
						
						m_file = new File(fdlg.getDirectory(), szFileName);
						// FileOutputStream replaces any existing content, so the size shown right
						// after starts at 0.
						m_fosTrace = new FileOutputStream(m_file);
						m_lblSizeTitle.setText(szFileName + " : ");
						m_lblSizeBytes.setText(m_file.length() + "");
						m_lblSizeTitle.setVisible(true);
						m_lblSizeBytes.setVisible(true);
					}
					else
					{
						// Closing and nulling the stream here is what stops the trace thread from
						// writing, since it checks m_fosTrace before each write.
						if(m_fosTrace != null)
						{
							m_fosTrace.flush();
							m_fosTrace.close();
							m_fosTrace = null;
							m_file = null;
						}
					}
				}catch(IOException ex)
				{
					ex.printStackTrace();
					m_chkFile.setSelected(false);
				}
			}
		});
		
		// Deferred to the event queue so focus is requested after the frame is shown: with an ID
		// prefilled the password field gets focus so Enter connects at once; with only an IP it
		// moves to the ID field.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				if(!m_txtID.getText().equals(""))
				{
					m_txtPW.grabFocus();
					m_txtPW.requestFocusInWindow();
				}
				else if(!m_fmtIPAddr.getText().equals(""))
				{
					m_txtID.grabFocus();
					m_txtID.requestFocusInWindow();
				}
			}
		});
	}
	
	private void connectCommander()
	{
		try
		{
			// Port 23 is the standard telnet port; on failure a dialog is shown and no thread
			// starts, but the caller still goes on to connectLogger.
			m_sTerminal = new Socket(m_fmtIPAddr.getText(), 23);
			m_isTerminal = new BufferedInputStream(m_sTerminal.getInputStream());
			m_osTerminal = m_sTerminal.getOutputStream(); 
		}
		catch(IOException e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(frmMptTool,  "Can't Connect ! [1]\r\n" + e.getMessage(),
		    		frmMptTool.getTitle(),
		    		JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The reader thread runs three phases in order: option negotiation, the login exchange,
		// then plain mirroring of output.
		m_tisTerminal = new Thread(new Runnable() {
			public void run() {
				try {
					negotiation(m_isTerminal, m_osTerminal);
				} catch (IOException e) {
					e.printStackTrace();
					if(!Thread.currentThread().isInterrupted())
						JOptionPane.showMessageDialog(frmMptTool,  "negotiation error ! [1]\r\n" + e.getMessage(),
					    		frmMptTool.getTitle(),
					    		JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// Each loop pass polls available() and skips when no bytes are waiting; a received
				// chunk is appended to the area and handed to login, whose reply is written back
				// for prompts.
				while(!Thread.currentThread().isInterrupted())
				{
					try
					{
						int nBytes = m_isTerminal.available();
						if(nBytes <= 0)
							continue;
						byte[] arData = new byte[nBytes];
						m_isTerminal.read(arData, 0, arData.length);
						String sData = new String(arData);
						sData.trim().replace('\0', ' ');
						String sContents = m_txtTerminal.getText() + sData;
						m_txtTerminal.setText(sContents);
						m_txtTerminal.setCaretPosition(sContents.length());
						String sReturn = login(sData);
						if(sReturn.equals("LOGIN_SUCC"))
						{
							m_txtTerminal.setBackground(Color.WHITE);
							m_txtTrace.setBackground(Color.WHITE);
							
							m_btnLink.setText("Disconnect");
							m_btnSet.setEnabled(true);
							m_btnStatus.setEnabled(true);
							// The break leaves the login loop and falls into the mirroring loop
							// below.
							break;
						}
						else if(sReturn.equals("LOGIN_FAIL"))
						{
							// Setting the text to "Disconnect" first makes the shared listener
							// take its disconnect branch, which closes both sessions and
							// interrupts this same thread before the failure is reported.
							m_btnLink.setText("Disconnect");
							m_btnLink.getActionListeners()[0].actionPerformed(null);
							JOptionPane.showMessageDialog(frmMptTool,  "login fail ! [1]",
						    		frmMptTool.getTitle(),
						    		JOptionPane.ERROR_MESSAGE);
							return;
						}
						else
						{
							if(!sReturn.equals(""))
								m_osTerminal.write(sReturn.getBytes());
							continue;
						}
					}
					catch(IOException e)
					{
						e.printStackTrace();
						if(!Thread.currentThread().isInterrupted())
							JOptionPane.showMessageDialog(frmMptTool,  "login error ! [1]\r\n" + e.getMessage(),
						    		frmMptTool.getTitle(),
						    		JOptionPane.ERROR_MESSAGE);
					}
					// Any IOException ends the login phase; the mirroring loop then runs unless
					// the thread was interrupted.
					break;
				}
				
				// After login the thread only appends output to the terminal area until
				// interrupted or an IOException occurs.
				while(!Thread.currentThread().isInterrupted())
				{
					try
					{
						int nBytes = m_isTerminal.available();
						if(nBytes <= 0)
							continue;
						byte[] arData = new byte[nBytes];
						m_isTerminal.read(arData, 0, arData.length);
						String sData = new String(arData);
						sData.trim().replace('\0', ' ');
						String sContents = m_txtTerminal.getText() + sData;
						m_txtTerminal.setText(sContents);
						m_txtTerminal.setCaretPosition(sContents.length());
						continue;
					}
					catch(IOException e)
					{
						e.printStackTrace();
						if(!Thread.currentThread().isInterrupted())
							JOptionPane.showMessageDialog(frmMptTool,  "io error ! [1]\r\n" + e.getMessage(),
						    		frmMptTool.getTitle(),
						    		JOptionPane.ERROR_MESSAGE);
					}
					break;
				}
			}	
		});
		m_tisTerminal.start();
	}
	
	/**
	 * The interrupt comes before closing the socket so that the IOException caused by the close
	 * finds the flag set and shows no error dialog; the thread field itself is not cleared.
	 */
	private void disconnectCommander()
	{
		try {
			if(m_tisTerminal != null)
				m_tisTerminal.interrupt();
			
			if(m_sTerminal != null)
			{
				m_sTerminal.close();
				m_sTerminal = null;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void connectLogger()
	{
		try
		{
			// A non-null m_sTrace means a trace session already exists, so no second socket or
			// thread is opened; disconnectLogger nulls it to allow reconnecting.
			if(m_sTrace != null)
			{
				return;
			}
			// The trace stream comes from port 5030 on the same host as the command session.
			m_sTrace = new Socket(m_fmtIPAddr.getText(), 5030);
			m_isTrace = new BufferedInputStream(m_sTrace.getInputStream());
			m_osTrace = m_sTrace.getOutputStream(); 
		}
		catch(IOException e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(frmMptTool,  "Can't Connect ! [2]\r\n" + e.getMessage(),
		    		frmMptTool.getTitle(),
		    		JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		m_tisTrace = new Thread(new Runnable() {
			public void run() {
				try {
					negotiation(m_isTrace, m_osTrace);
				} catch (IOException e) {
					e.printStackTrace();
					if(!Thread.currentThread().isInterrupted())
						JOptionPane.showMessageDialog(frmMptTool,  "negotiation error ! [2]\r\n" + e.getMessage(),
					    		frmMptTool.getTitle(),
					    		JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				while(!Thread.currentThread().isInterrupted())
				{
					try
					{
						int nBytes = m_isTrace.available();
						if(nBytes <= 0)
							continue;
						byte[] arData = new byte[nBytes];
						m_isTrace.read(arData, 0, arData.length);
						String sData = new String(arData);
						sData.trim().replace('\0', ' ');
						
						String sContents = m_txtTrace.getText() + sData;
					
						// keep only the last MAX_LOG_LINE lines on screen
						String[] sLine = sContents.split("\n");
						// Example: if the text reaches 1003 lines, the loop starts at index 3 and
						// keeps the last 1000 lines, each ended with "\n" again.
						if(sLine.length > MAX_LOG_LINE)
						{
							sContents = "";
							for(int i=sLine.length - MAX_LOG_LINE;i<sLine.length;i++)
								sContents += sLine[i] + "\n";
						}
						m_txtTrace.setText(sContents);
						m_txtTrace.setCaretPosition(sContents.length());
						// The raw received bytes, not the trimmed on-screen text, go to the file;
						// flushing first makes the file length shown on the label include this
						// chunk.
						if(m_chkFile.isSelected())
						{
							if(m_fosTrace != null)
							{
								m_fosTrace.write(arData);
								m_fosTrace.flush();
								m_lblSizeBytes.setText(m_file.length() + "");
							}
						}
						continue;
					}
					catch(IOException e)
					{
						e.printStackTrace();
						if(!Thread.currentThread().isInterrupted())
							JOptionPane.showMessageDialog(frmMptTool,  "io error ! [2]\r\n" + e.getMessage(),
						    		frmMptTool.getTitle(),
						    		JOptionPane.ERROR_MESSAGE);
					}
					break;
				}
			}	
		});
		m_tisTrace.start();
	}
	
	private void disconnectLogger()
	{
		try {
			// Same shutdown order as disconnectCommander: interrupt first, then close the socket
			// so a blocked or polling read ends without an error dialog.
			if(m_tisTrace != null)
				m_tisTrace.interrupt();
			
			if(m_sTrace != null)
			{
				m_sTrace.close();
				m_sTrace = null;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Telnet command bytes: IAC starts a command and the next byte is one of the negotiation verbs
	 * below, followed by an option code.
	 */
	static final byte IAC = (byte) 0xff;                     
	static final byte        DONT = (byte) 0xfe;  
	static final byte            DO = (byte) 0xfd;  
	static final byte            WONT = (byte) 0xfc;  
	static final byte       WILL = (byte) 0xfb;  
	
	// Answers every telnet DO request with WONT, then leaves the stream at the first non-command byte
	private void negotiation(BufferedInputStream is, OutputStream os) throws IOException
	{
		// Reads one three-byte group per pass: IAC, verb and option.
		byte buff[] = new byte[3]; 
		
        while( true )
        {
            // Marking before each read lets reset rewind when the group turns out not to be a
            // command, so those bytes are left for the caller's read loop.
            is.mark(buff.length);

			int bytes = is.read(buff);
			
			// End of stream during negotiation is reported as an IOException so the reader thread
			// shows its negotiation error and stops.
			if (bytes == -1)
				throw new IOException ("Disconnect");
            if( buff[0] != IAC)	// !IAC
                break;
            // Only DO is answered: IAC DO x is sent back as IAC WONT x, refusing the option; other
            // commands such as WILL are consumed with no reply.
            if (buff[1] == DO) 
            { 
            	buff[1] = WONT; 
            	os.write(buff);
            } 
        }
        // Rewinds to the mark taken before the last read, which holds the first non-command bytes.
        is.reset();
	}
	
	/**
	 * Prompt texts searched for in each received chunk to drive the automatic login.
	 */
	static final String ID = new String("login:");
	static final String PW = new String("Password:");
	static final String MENU = new String("number :");
	static final String BASH = new String("bash-");
	static final String INCORRECT = new String("Login incorrect");
	
	/**
	 * The checks run in priority order, so a chunk holding both "Login incorrect" and "login:"
	 * reports failure instead of sending the ID again, and a shell prompt wins over any earlier
	 * prompt text in the same chunk. The result is either a marker (LOGIN_FAIL or LOGIN_SUCC) that
	 * the caller acts on, a reply ending in a carriage return to send back, or an empty string
	 * when nothing matched.
	 */
	private String login(String sIn) throws IOException
	{
		String sOut = new String();
		
		if(sIn.indexOf(INCORRECT) >= 0)
		{
			sOut = "LOGIN_FAIL";
		}
		else if(sIn.indexOf(BASH) >= 0)
		{
			sOut = "LOGIN_SUCC"; // login
		}
		else if(sIn.indexOf(MENU) >= 0)
		{
			// A numbered menu prompt is always answered with choice 1.
			sOut = "1\r";
		}
		else if(sIn.indexOf(PW) >= 0)
		{
			String sData = new String(m_txtPW.getPassword());
			sOut = sData + "\r";
		}
		else if(sIn.indexOf(ID) >= 0)
		{
			sOut = m_txtID.getText() + "\r";
		}
		
		return sOut;
	}
	
	/**
	 * Arguments are positional: IP address, then ID, then password; any that are missing leave
	 * their field null.
	 */
	private static void setArgs(String[] args)
	{
		if(args.length >= 1)
			m_szIPAddr = args[0];
		if(args.length >= 2)
			m_szID = args[1];
		if(args.length >= 3)
			m_szPW = args[2];
	}
}
