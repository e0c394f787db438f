package torlanix.vts.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jdsu.vts.shared.transferobjects.EngineIperfSetups;
import jdsu.vts.shared.transferobjects.EngineIperfSetups.Direction;
import jdsu.vts.shared.transferobjects.EngineIperfSetups.Mode;
import jdsu.vts.shared.transferobjects.EngineTCPSetups;
import jdsu.vts.shared.transferobjects.SystemProperties;

import org.slf4j.Logger;

/**
 * Controls the iperf process.
 *
 */
public class IperfProcess {
	
	private static final String KEYWORD_IPERF_ENGINE = "iperf engine";
	private static final String KEYWORD_SERVER_ENGINE = "terminate_server";
	private static final String KEYWORD_CLIENT_ENGINE = "terminate_client";
	private final Logger logger;
	private String iperfPath;
	private volatile Process iperfProcess;
	private String fileName;
	private EngineIperfSetups savedSetups;
	private String ifcName;
	private String localIpAddr;

	private static String VLAN_ID = "vlan_id";

	private final String model;
	
	public Process getRunningProcess(){
		return iperfProcess;
	}

	public IperfProcess(Logger log, String path, String interfaceName, String localIp) {
		logger = log;
		iperfPath = path; // reference to the iperf application
		iperfProcess = null;
		fileName = "";
		savedSetups = null;
		ifcName = interfaceName;
		localIpAddr = localIp;
		// A null, empty or "NSC" model selects pinning with taskset.
		model = System.getenv("MAF_MODEL");
	}
	
	public String getFileName() {	
 
			return fileName;
	}

	public String getFakeString() {
 
		return "FakeString";
}
	
	/**
	 * Returns the TCP specific command line switches.
	 */
	private List<String> tcpCommandList(EngineIperfSetups setups) {
		List<String> cmdList = new ArrayList<String>();
		// Mode (client/server)
		if (setups.getMode() == Mode.CLIENT) {
			cmdList.add("-c"); // client
			cmdList.add(setups.getRemoteIp()); // remote IP
		} else {
			cmdList.add("-s"); // server
		}
		EngineTCPSetups tcpSetup = (EngineTCPSetups)setups;
		cmdList.add("-P"); // connections
		cmdList.add(String.valueOf(setups.getConnections()));
		cmdList.add("-B"); // local ip address
		cmdList.add(localIpAddr);
		cmdList.add("-w");
		cmdList.add(String.valueOf(tcpSetup.getWindowSize()));
		cmdList.add("-l");
		cmdList.add(String.valueOf(tcpSetup.getWindowSize()));
		cmdList.add("-m");
		cmdList.add("-S"); // type of service
		cmdList.add(String.valueOf(tcpSetup.getTos()));
		cmdList.add("-C");
		cmdList.add("-M"); // maximum segment size
		cmdList.add(String.valueOf(tcpSetup.getMss()));
		
		if (setups.getDirection() == Direction.DOWNSTREAM) {
			// If downstream, pass down quickack threshold
			cmdList.add("-q");
			cmdList.add(String.valueOf(tcpSetup.getWindowSize()));
		}

		return cmdList;
	}

	/**
	 * Returns the running process. It returns null if the launch fails or the output file name is
	 * rejected. If a previous process is still set after the wait, no new one is started and that
	 * one is returned.
	 */
	public Process start(EngineIperfSetups setups) {
		ProcessBuilder iperfProcBuilder = null;
		
		// Waits up to 5 × 200 ms = 1 s for a concurrent stop to clear the field.
		int stopWait = 5; // terminate is async, wait just in case, 0.2 sec * 5 = 1 sec max wait.
		String gatewayIp = "";
		while(iperfProcess != null && stopWait != 0){
			stopWait-- ;
			try {
				Thread.sleep(200);     
			} catch (Exception e) {
				logger.warn("sleep exception : " + e.getMessage());
			}
		}
		
		// Only when a new process is to be started, so that a process still set is not killed.
		if (iperfProcess == null) {
			try{
				// Kills every fusion-iperf process by name, including ones not started by this
				// instance.
				Process myProcess = Runtime.getRuntime().exec("killall -9 fusion-iperf");
				myProcess.waitFor();
			} catch (Exception e){
				logger.error("Exception during killing iperf process: " + e.getMessage());
			}
		}


        if (iperfProcess == null) {
            List<String> cmdList = new ArrayList<String>();
            
            if (model == null || model.isEmpty() || model.equalsIgnoreCase("NSC")) {
            	// Pin to a single CPU core
                cmdList.add("/usr/bin/taskset");
                // Affinity mask 0x4 sets only bit 2, so the process runs on CPU 2.
                cmdList.add("0x4");
            }

            cmdList.add("/usr/bin/fusion-iperf");

            // TCP specific command line switches
			if (setups instanceof EngineTCPSetups) {
				cmdList.addAll(tcpCommandList(setups));
			}

			//Setup server port
			cmdList.add("-p");	// Set server port number
			cmdList.add(String.valueOf(setups.getServerPort()));
			//Setup run time in sec.
			cmdList.add("-t");
			cmdList.add(String.valueOf(setups.getTxTime()));
       			
			//Setup interval
			cmdList.add("-i");
			cmdList.add(String.valueOf(1));

			//Always enable, even when there's no gateway - for Fusion.
	        cmdList.add("--gwenable");
	        cmdList.add(String.valueOf(1));
	        
	        //--------------------------------------------------------------------------------------------------------
	        //--	  Default Gateway passed to Fusion
	        //--	  a) Use the Gateway specified in the TCP or UDP test parameter (specified by user). Use this one,
	        //--		 if does not have empty value. Pass to Fusion iperf via --gwaddr.
	        //-- 	  b) Else, use the Gateway from the environment properties. Use this one,	
	        //--		 if test parameter(provided by user) is null or 0.0.0.0. Pass to fusion iperf via --gwaddr.
	        //--------------------------------------------------------------------------------------------------------
	       	
	        // For Fusion iperf, send down the gateway ip address
			gatewayIp = setups.getGatewayIP();
			if (gatewayIp != null && !gatewayIp.isEmpty() && !gatewayIp.equals("0.0.0.0")) {
			    // a) take TCP/UDP test parameter
			    cmdList.add("--gwaddr");
		        cmdList.add(gatewayIp);
			} else if (gatewayIp == null || gatewayIp.equals("0.0.0.0")) {
			    // b) take gateway from the environment properties
       			String gatewayIP = SystemProperties.getPropValue("Environment", "gateway");
       			if (gatewayIP != null && ! gatewayIP.isEmpty()){
       				cmdList.add("--gwaddr");
       				cmdList.add(gatewayIP);
       			}
       		}

			// Output is written to a file only when iperfPath is empty.
			if (iperfPath.isEmpty()) {
				// Write output to local file
				String remoteIP = setups.getRemoteIp();
				if (remoteIP.isEmpty())	{
					String remote = setups.getEngineBIp();
					if (remote != null && !remote.isEmpty()){
						remoteIP = remote; // Can be null
					}	
				}
					
				float rtt_avg = 0.5f;						
		        	    	        	        
		        ArrayList<String> pingCmdList = new ArrayList<String>();

		        pingCmdList.add("/bin/ping");
		        pingCmdList.add("-I");
		        pingCmdList.add(localIpAddr);
		        pingCmdList.add("-c 5");    //Ping  
		        pingCmdList.add(remoteIP);  //Remote IP address
		        
		        try {
					ProcessBuilder pingBuilder = new ProcessBuilder(pingCmdList);
						
					Process pingProcess = pingBuilder.start();
					BufferedReader pingOutput = new BufferedReader(new InputStreamReader(pingProcess.getInputStream())); 
					BufferedReader pingError = new BufferedReader(new InputStreamReader(pingProcess.getErrorStream())); 
		        	
					String line = null; 								
					while ((line = pingOutput.readLine()) != null) {
						if (line.startsWith("rtt min"))
						{
							String[] pingout = line.split("= ");
							if (pingout.length != 0) {
								String[] rtt = pingout[1].split("/");
								if (rtt.length != 0) {
									// The ping summary average is in ms and is stored in µs: 3.8
									// becomes 3800.
									rtt_avg = Float.parseFloat(rtt[1]) * 1000; // 3.8ms*1000 = 3800us
								}
							}
						}								
					}
					pingOutput.close();
					pingError.close();
					pingProcess.waitFor();
		        } catch(Exception e) {
		        	rtt_avg = rtt_avg*1000;
					logger.warn("==== " + pingCmdList + " starts failed : " + e.getMessage());
					logger.warn("setting rtt to " + rtt_avg + " micro seconds");
				}
		        
		        try{
					// The RTT goes to /tmp/ping.txt. A write failure is ignored and does not stop
					// the start.
					PrintWriter writer = new PrintWriter("/tmp/ping.txt", "UTF-8");
					writer.println(rtt_avg);
					writer.close();
				} catch (Exception e){
					
				}
		        		        		        		        		        	       
		        // The name is /tmp/<remote>:<port>.log, so the remote part decides the folder
		        // after normalization.
		        fileName = "/tmp/" + remoteIP + ":" + String.valueOf(setups.getServerPort())  + ".log";

		        // A remote value with path segments could leave /tmp. Such a name aborts the start
		        // while iperfProcess is still null.
		        if (!isDirectlyInFolder("/tmp", fileName)) {
		        	logger.warn("==== iperf engine starts failed : invalid output file name " + fileName);
		        	fileName = "";
		        	return iperfProcess;
		        }

		        // Delete any existing file
		        if (new File(fileName).delete()) {
		        	logger.info("File:" + fileName + " deleted successfully");
		        } else {
		        	logger.info("File:" + fileName + " not deleted");
		        }

				cmdList.add("-o");
				cmdList.add(fileName); // output filename
			}
			
			if (setups.getMode() == Mode.CLIENT) {
				try {
					Thread.sleep(1000);  // Wait one second before starting the client
				} catch (InterruptedException e) {
					logger.error("Thread exception" + e.getMessage());
				}
			}

            iperfProcBuilder = new ProcessBuilder(cmdList);
            // Merges stderr into stdout so error messages arrive in the same stream as the
            // statistics.
            iperfProcBuilder.redirectErrorStream(true);

            // Log the full command line
            StringBuffer printMsg = new StringBuffer();
            
            for (String cmd : cmdList)
            {
            	printMsg.append(cmd + " ");
            }
            logger.info(printMsg.toString());

            try {
				iperfProcess = iperfProcBuilder.start();
				// The setups are kept only after a successful start.
				savedSetups = setups;
				logger.info("==== iperf engine starts");
			} catch (Exception e) {
				logger.warn("==== iperf engine starts failed : " + e.getMessage());
				iperfProcess = null;
			}
		}
		return iperfProcess;		
	}

	public void destroy() {
		if (iperfProcess != null) {
			iperfProcess.destroy();
			try {
				logger.warn("iperfProcess destroy exit value : " + iperfProcess.waitFor());
			} catch (InterruptedException e) {
				logger.warn("iperfProcess destroy wait : " + e.getMessage());
			}
			iperfProcess = null;
		}
	}
	
	/**
	 * Synchronized so that concurrent stops do not escalate kills on the same process. Returns
	 * false only if an exception is thrown while stopping.
	 */
	public synchronized boolean stop() {
		boolean ret = true;
			
		if (iperfProcess != null) {	
				
			try {
				iperfProcess.destroy();
						 					
				checkForProcessDestroy();	
				iperfProcess = null;
						  
				} catch(Exception e) {
					ret = false;
				}
			}
			
		if (fileName!=null && !fileName.isEmpty() ) {
			new File(fileName).delete();
			fileName = "";
		}
				
		return ret;		
		}
	
	/**
	 * Escalates in steps: wait 1 s, destroy again, wait 1 s, kill -15 by pid, wait 1 s, then kill
	 * -9 only if kill -15 exited non-zero. Without a known pid no kill is sent.
	 */
	private void checkForProcessDestroy() {
		
		try {
		     //check whether the process was killed
			 Thread.sleep(1000);					    
	       } catch (Exception e) {
			  logger.warn("sleep exception : " + e.getMessage());					  
	       }
		
		if (iperfProcess.isAlive()) {	   
			long pid = getProcessID(iperfProcess);					
			iperfProcess.destroy();

			try {
			    //check whether the process was killed
				Thread.sleep(1000);					    
			} catch (Exception e) {
				logger.warn("sleep exception : " + e.getMessage());					  
			}	
			
			if (iperfProcess.isAlive() && pid > 0) {	              
				//**********************************************
				//Following linux command will kill the process
				//with -9 or -15
				//**********************************************
				
				int exitVal = 0;
				try {			    
				Process myProcess = Runtime.getRuntime().exec("kill -15 "+pid);
				exitVal = myProcess.waitFor();
				}				
				catch (Exception e) {
					logger.error("Exception during killing iperf process(1) "+e.getMessage());
				}
				finally {
					try {
						Thread.sleep(1000);  
						if (exitVal != 0) {
							Process myProcess = Runtime.getRuntime().exec("kill -9 "+pid); // Could be hanging in suspended state
							exitVal = myProcess.waitFor();
						}
					}
					catch (Exception e) {
						logger.error("Exception during killing iperf process(2) "+e.getMessage());
					}
				}
			}	
		}
	}
	
    public long getRunningProcessID(){
        return getProcessID(iperfProcess);
    }

    /**
     * Compares the normalized absolute parent with the folder. "/tmp/a/../b.log" is accepted,
     * while "/tmp/x/y.log" and a path with no parent are rejected.
     */
    private static boolean isDirectlyInFolder(String folder, String file) {
        Path base = Paths.get(folder).toAbsolutePath().normalize();
        Path parent = Paths.get(file).toAbsolutePath().normalize().getParent();
        return parent != null && parent.equals(base);
    }

    /**
     * The process's own id. No process, or any failure, returns -1.
     */
    public long getProcessID(Process process){
        long pid = -1;


        try {
            pid = process.pid();
        } catch (Exception e) {
            pid = -1;
        }

        return pid;

    }
}
