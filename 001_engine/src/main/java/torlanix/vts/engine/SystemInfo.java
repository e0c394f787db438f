/*
 * Gathers host details through the SIGAR library when enabled and also stores the iperf path and
 * the platform, client and capture flags. The constructor first puts the native library directory
 * on java.library.path, then fills a single ProcState once with CPU, OS, RAM and the up,
 * non-loopback network interfaces. getSystemInfo refreshes that same ProcState with the process
 * count and short process names on each call, while getCpu builds a new CpuState each time. If the
 * library path cannot be added, useSysInfo is cleared and both getters return null.
 */
package torlanix.vts.engine;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import jdsu.vts.shared.transferobjects.ClientInterface;
import jdsu.vts.shared.transferobjects.CpuState;
import jdsu.vts.shared.transferobjects.ProcState;
import jdsu.vts.shared.transferobjects.SystemState;

import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.Humidor;
import org.hyperic.sigar.ProcUtil;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.slf4j.Logger;

public class SystemInfo {
	private final Logger 	logger;
	private String iperfPath;
	private boolean isLinux;
	private boolean isClient;
	private boolean useSysInfo;
	private boolean captureEnabled;
	private SigarProxy sigar;
	/**
	 * Built once in the constructor and then changed and returned by every getSystemInfo call, so
	 * callers share one object.
	 */
	private ProcState procResult;
	private static final String LINUX_DELIMITER = "/";
	/**
	 * The Java literal holds two backslash characters, which String.split reads as a regex
	 * matching one backslash.
	 */
	private static final String WINDOW_DELIMITER = "\\\\";

	public SystemInfo(Logger log, String libPath, String tcpPath, boolean linux, boolean client, boolean enableSysInfo) {
		logger = log;
		iperfPath = tcpPath;
		isLinux = linux;
		isClient = client;
		useSysInfo= enableSysInfo;
		captureEnabled = false;
		
		if (useSysInfo)
		{
			try {
				addLibraryPath(libPath);
				logger.info("library path = " + System.getProperty("java.library.path"));
			} catch (Exception e1) {
				logger.error("Add usr path failed");
				useSysInfo= false;
				// sigar and procResult stay null here, but the getters never reach them because
				// they check useSysInfo first.
				return;
			}

			sigar = Humidor.getInstance().getSigar();
			procResult = new ProcState();
			try {
				CpuInfo[] cpuInfoList = sigar.getCpuInfoList();
				procResult.setCpuNum(cpuInfoList.length);
				// Model and vendor come from the first CPU entry only.
				procResult.setCpuModel(cpuInfoList[0].getModel());
				procResult.setCpuVendor(cpuInfoList[0].getVendor());

				procResult.setOsName(System.getProperty("os.name"));
				procResult.setOsVersion(System.getProperty("os.version"));
				procResult.setOsArch(System.getProperty("os.arch"));
				logger.info(procResult.getOsName() + " : " + procResult.getOsVersion() + " : " + procResult.getOsArch());

				procResult.setRamTotal(sigar.getMem().getRam());

				ArrayList<ClientInterface> interfaces = procResult.getInterfaces();
				Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
				if (nets != null) {
					
					for (NetworkInterface netint : Collections.list(nets)) 
					{
						if (netint.isUp() && !netint.isLoopback()) {
							logger.info(netint.getDisplayName());

							ClientInterface interfaceObj = new ClientInterface();
							interfaceObj.setInterfaceName(netint.getDisplayName());

							Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
							for (InetAddress inetAddress : Collections.list(inetAddresses)) {

								if (inetAddress instanceof Inet4Address) {
									// Overwritten by each IPv4 address found, so it ends with the
									// last one seen across all interfaces.
									procResult.setHostName(inetAddress.getHostName());
									interfaceObj.setHostIp(inetAddress.getHostAddress());												
									logger.info(inetAddress.getHostAddress() + " : " + inetAddress.getHostName());
								}
							}
						
							// The interface is added even if it has no IPv4 address, in which case
							// hostIp is never set.
							interfaces.add(interfaceObj);						
						}
					}
				}
				
			} catch (Exception e) {
				// Failures are only logged: useSysInfo stays true and procResult keeps whatever
				// was set before the error.
				logger.error("getSystemStaticInfo : " + e.getMessage());
			}
			
		 }
	}
	
	/**
	 * A null or non-numeric string gives false, and so does an out-of-range value such as
	 * "9999999999", because parseInt rejects overflow with the same exception.
	 */
	private boolean isInteger(String s) {
	    try {
	        Integer.parseInt(s);
	    } catch(NumberFormatException e) { 
	        return false; 
	    }
	    return true;
	}
	
	public synchronized SystemState getSystemInfo()		
	{	
		if (!useSysInfo) return null;
		try {
					
			// system resources
			long[] procList = sigar.getProcList();
			procResult.setProcesses(procList.length);

			String delimiter;
			if (isLinux) {
				delimiter = LINUX_DELIMITER;
			} else {
				// escape the pattern match for "\"
				delimiter = WINDOW_DELIMITER;
			}
			
			String descript;
			String finalProc;
			String[] tokens;
			ArrayList<String> procs = procResult.getProcessDescripts();
			// Cleared first so that the list holds only the current scan.
			procs.clear();

			for (long proc : procList) {
				descript = ProcUtil.getDescription(sigar, proc);
				    try {
					      tokens = descript.split(delimiter);
					      // For example, "/usr/bin/java" splits into "", "usr", "bin", "java" and
					      // keeps "java".
					      finalProc = tokens[tokens.length-1];
					      
					      // last token can be an integer (PID), so make sure to get the name of the process                
					      if (isInteger(finalProc)) {
					    	  // For example, "a/b/42" yields "b/42".
					    	  finalProc = tokens[tokens.length-2] + "/" + tokens[tokens.length-1];
					      }
					    }
					    catch(Exception e)
					    {
					      finalProc = "";
					      logger.info("Proc split exception = " + e.getMessage());
					      // This skips the process, for example when the description is just "42",
					      // because index -2 does not exist. The process count still includes it.
					      continue;
					    }

				procs.add(finalProc);
			} 
		
			return procResult;
		} catch (Exception e) {
			// The shared ProcState may already hold the new count and a partly filled list when
			// null is returned.
			logger.error("getSystemInfo : " + e.getMessage());
		}
		return null;
	}
	
	public synchronized SystemState getCpu()		
	{	
		if (!useSysInfo) return null;
		CpuState cpuResult = new CpuState();
		try {
			cpuResult.setCpuUsage(sigar.getCpuPerc().getCombined());
			// for free memory, need to divide by 10^6 for megaBytes
			
			long freeMem = sigar.getMem().getActualFree();	
			// For example, 2,500,000,000 bytes gives 2500.0.
			float actualMem = (float) freeMem / 1000000;
			cpuResult.setMemFree(actualMem);
			
			return cpuResult;
		} catch (SigarException e) {
			logger.error("getCpu : " + e.getMessage());
		}
		return null;
	}
	
	public synchronized boolean isLinux()		
	{
		return isLinux;
	}
	
	public boolean isClient() {
		return isClient;
	}
	
	public String getIperfPath() {
		return iperfPath;
	}
	
	public static void addLibraryPath(String pathToAdd) throws Exception{
		if (pathToAdd.isEmpty())
			return;
		
		String path = System.getProperty("java.library.path");
		
		// This is a substring test against the whole current value.
		if (path.contains(pathToAdd))
			return;
		
		if (path.isEmpty())
			path = pathToAdd;
		else
			path = pathToAdd + System.getProperty("path.separator") + path;
		
		System.setProperty("java.library.path",path);
		
		// reset the cached paths so the class loader re-reads java.library.path
	    final Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
	    fieldSysPath.setAccessible(true);
	    // Reflection errors propagate to the constructor, which treats them as failure. This runs
	    // before Humidor is first used there.
	    fieldSysPath.set(null, null);
	}

	public void setCaptureEnabled(boolean captureEnabled) {
		// Only stored here; it starts as false.
		this.captureEnabled = captureEnabled;
	}

	public boolean isCaptureEnabled() {
		return captureEnabled;
	}
}
