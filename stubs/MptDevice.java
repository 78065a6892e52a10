// Stand-in for the device that MPT Tool drives (a telephone system's controller with the trace tool /root/mpt).
// It is not the device: it plays only its telnet login and /root/mpt on 127.0.0.1 port 23 (commander)
// and its trace stream on port 5030 (trace), so that the tool can be run and tested on this machine.
// Run: java stubs/MptDevice.java ID PASSWORD

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MptDevice {

	static final String[] m_arTaskName = {"CALL", "EVNT", "VTRK", "IPHN", "LLCD", "WLAN", "BVMS", "R2SG", "TRAF", "SPMG", "SMRT",
			"EASY", "QSIG", "TSWC", "LANT", "UMST", "CIDT", "CKIP", "ISDN", "ALRM", "NMST", "SIPS", "TSWX", "SPCF", "DATA",
			"LCST", "NMGI", "CODC", "MOBX", "CN24", "STAT", "SRTP", "RTGM", "2833", "DNST", "MAIL", "KEPC", "ERRW"};
	static final long HOUR = 3600000L;
	static final String PROMPT = "\r\nbash-5.1# ";

	static String m_szID;
	static String m_szPW;
	// task -> {level, time its trace ends}; only tasks whose level is not 0
	static final Map<String, long[]> m_mapTrace = new LinkedHashMap<String, long[]>();
	static final List<Socket> m_listTrace = new CopyOnWriteArrayList<Socket>();

	public static void main(String[] args) throws IOException
	{
		m_szID = args[0];
		m_szPW = args[1];
		ServerSocket ssCommander = new ServerSocket(23, 50, InetAddress.getLoopbackAddress());
		ServerSocket ssTrace = new ServerSocket(5030, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> acceptTrace(ssTrace)).start();
		new Thread(MptDevice::trace).start();
		System.out.println("MptDevice listening on 127.0.0.1 ports 23 and 5030");
		while(true)
		{
			Socket s = ssCommander.accept();
			new Thread(() -> commander(s)).start();
		}
	}

	static void commander(Socket s)
	{
		try (s)
		{
			InputStream is = s.getInputStream();
			OutputStream os = s.getOutputStream();
			os.write(new byte[] {(byte) 0xff, (byte) 0xfd, 24});	// IAC DO TERMINAL-TYPE
			os.write("login: ".getBytes());	// first in the data that the tool reads
			String szID = readLine(is);
			os.write("\r\nPassword: ".getBytes());
			String szPW = readLine(is);
			boolean bOk = m_szID.equals(szID) && m_szPW.equals(szPW);
			System.out.println("login " + szID + (bOk ? " ok" : " incorrect"));
			if(!bOk)
			{
				os.write("\r\nLogin incorrect\r\n".getBytes());
				return;
			}
			os.write("\r\n1. shell\r\n2. exit\r\nselect number : ".getBytes());
			if(!"1".equals(readLine(is)))
				return;
			os.write(PROMPT.getBytes());
			String szLine;
			while((szLine = readLine(is)) != null)
				os.write((szLine + "\r\n" + run(szLine.trim()) + PROMPT).getBytes());
		}
		catch(IOException e)
		{
		}
	}

	// one line up to '\r', without telnet commands, '\n' and '\0'; null at the end of the stream
	static String readLine(InputStream is) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int b;
		while((b = is.read()) != '\r')
		{
			if(b == -1)
				return null;
			if(b == 0xff && (b = is.read()) >= 0xfb && b <= 0xfe)
				is.read();
			else if(b != '\n' && b != 0 && b != 0xff)
				sb.append((char) b);
		}
		return sb.toString();
	}

	static synchronized String run(String szLine)
	{
		if(szLine.isEmpty())
			return "";
		String[] arArg = szLine.split("\\s+");
		if(!arArg[0].equals("/root/mpt"))
			return "bash: " + arArg[0] + ": command not found";
		if(arArg.length == 2 && arArg[1].equals("-S"))
			return status();
		int i = 1;
		long lHours = 1;	// without -H: one hour
		Map<String, Integer> mapSet = new LinkedHashMap<String, Integer>();
		try
		{
			if(arArg.length > 1 && arArg[1].startsWith("-H"))
				lHours = Long.parseLong(arArg[i++].substring(2));
			if(i == arArg.length || (arArg.length - i) % 2 != 0)
				throw new NumberFormatException();
			for(; i < arArg.length; i += 2)
				for(String szTask : arArg[i].equals("ALL") ? m_arTaskName : new String[] {arArg[i]})
					mapSet.put(szTask, Integer.parseInt(arArg[i + 1]));
		}
		catch(NumberFormatException e)
		{
			return "usage: /root/mpt [-H<hours>] NAME LEVEL [NAME LEVEL ...] | /root/mpt -S";
		}
		long lEnd = System.currentTimeMillis() + lHours * HOUR;
		for(Map.Entry<String, Integer> entry : mapSet.entrySet())
		{
			if(entry.getValue() == 0)
				m_mapTrace.remove(entry.getKey());
			else
				m_mapTrace.put(entry.getKey(), new long[] {entry.getValue(), lEnd});
		}
		return status();
	}

	// each task whose trace is on, with its level and the hours left
	static synchronized String status()
	{
		long lNow = expire();
		if(m_mapTrace.isEmpty())
			return "all traces off";
		String szStatus = "traces on:";
		for(Map.Entry<String, long[]> entry : m_mapTrace.entrySet())
			szStatus += "\r\n" + entry.getKey() + " " + entry.getValue()[0] + " (" + ((entry.getValue()[1] - lNow + HOUR - 1) / HOUR) + " h left)";
		return szStatus;
	}

	// drops the traces whose hours have run out; returns the time now
	static synchronized long expire()
	{
		long lNow = System.currentTimeMillis();
		m_mapTrace.values().removeIf(arTrace -> arTrace[1] <= lNow);
		return lNow;
	}

	static void acceptTrace(ServerSocket ss)
	{
		while(true)
		{
			try
			{
				Socket s = ss.accept();
				s.getOutputStream().write("MptDevice trace stream\r\n".getBytes());
				m_listTrace.add(s);
			}
			catch(IOException e)
			{
			}
		}
	}

	// about once a second one line for each task whose trace is on, to every trace client
	static void trace()
	{
		long lNumber = 0;
		while(true)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException e)
			{
				return;
			}
			String szLines = "";
			synchronized(MptDevice.class)
			{
				long lNow = expire();
				for(Map.Entry<String, long[]> entry : m_mapTrace.entrySet())
					szLines += String.format("%tT %s %d #%d\r\n", lNow, entry.getKey(), entry.getValue()[0], ++lNumber);
			}
			for(Socket s : m_listTrace)
			{
				try
				{
					s.getOutputStream().write(szLines.getBytes());
				}
				catch(IOException e)
				{
					m_listTrace.remove(s);
				}
			}
		}
	}
}
