/*
 * Runs dumpcap to capture traffic on a test's server port into a timestamped .cap file. The
 * directory is the iperf path on a client and /var/log otherwise. startCapture builds the file
 * name and calls launchCapture, which starts a process only when captureProcess is empty. A
 * captureCallable task is then submitted to the executor to log the process's stderr. stopCapture
 * destroys the process, waits for it and clears the shared captureProcess reference, which lets
 * the next launch start.
 */
package torlanix.vts.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import jdsu.vts.shared.transferobjects.EngineIperfSetups;
import jdsu.vts.shared.transferobjects.EngineTCPSetups;

import org.slf4j.Logger;

public class CaptureProcess {
	
	private Logger logger;
	private ExecutorService executor;
	private boolean isLinux;
	private Process captureProcess;
	private String filePath;
	private String interfaceName = "eth0";
	
	public CaptureProcess(Logger log, ExecutorService service, SystemInfo sys) {
		this.logger = log;
		this.executor = service;
		this.isLinux = sys.isLinux();
		captureProcess = null;
		// Only the non-client branch creates the directory; a failed mkdir is just logged and
		// construction still completes.
		if (sys.isClient())
			this.filePath = sys.getIperfPath();
		else {
			this.filePath = "/var/log";
			File theDir = new File(filePath);
			if (!theDir.exists()) {
				logger.info("creating directory: " + filePath);
				if(!theDir.mkdir()) {
					logger.info("creating directory: " + filePath + " failed!");
				}
			}
		}
	}
	
	public void startCapture(EngineIperfSetups setups) {
		Date date= new Date();
		// Windows file names cannot contain colons, so the non-Linux pattern uses dashes.
		String timeStamp = new SimpleDateFormat(isLinux ? "MM:dd:yyyy_hh:mm:ss" : "MM-dd-yyyy_hh-mm-ss").format(new Timestamp(date.getTime()));
		String size = "";
		// Only TCP setups add a window size to the name; for other setups size stays empty and the
		// mode is followed directly by the direction.
		if (setups instanceof EngineTCPSetups) {
			EngineTCPSetups tcpSetup = (EngineTCPSetups)setups;
			size = String.valueOf(tcpSetup.getWindowSize());
		}
		// create dump file name
		String fileName = filePath + "/" + setups.getMode() + size + setups.getDirection() + "-"
			+ String.valueOf(setups.getConnections()) + "-" + timeStamp + ".cap";
		
		// prepare the capture process; launchCapture sets the reference, or returns null while
		// a capture is held
		Process launched = launchCapture(setups.getServerPort(), fileName);
		
		// start monitoring capture process
		if (launched != null) {
			FutureTask<String> captureTask= new FutureTask<String>(new captureCallable());
			executor.submit(captureTask);
		}
	}

	/**
	 * Reads captureProcess when the task runs, not when it is submitted, so if stopCapture has
	 * already cleared it only the end message is logged.
	 */
	public class captureCallable implements Callable<String> {
		@Override
		public String call() throws Exception {
			if ( captureProcess != null ) {
				// create a stdError reader stream for this process
				BufferedReader input = new BufferedReader(new InputStreamReader(captureProcess.getErrorStream(), StandardCharsets.US_ASCII));
				String line = "";
				try {
					// readLine blocks until dumpcap closes stderr, which happens when it exits or
					// is destroyed.
					while ( (line = input.readLine()) != null )  {
						// write the output from the stream to a output string
						logger.info(line);
					}
				} catch ( Exception e ) {
					// capture process has exited or was terminated, output an error message
					logger.warn("Dumpcap exited : " + e.getMessage());
				}
			}
			
			logger.info("********Dumpcap read done*******");
			return "Dumpcap--Ends";
		}
	}

	public Process launchCapture(int port, String fileName)  {
		if (captureProcess == null) {
			List<String> commands = new ArrayList<String>();
			String filter = "port " + String.valueOf(port);
			// Only the Linux command names an interface; the Windows arguments carry no -i and
			// wrap the filter and file name in quotes.
			if ( isLinux ) {
				commands.add("/usr/sbin/dumpcap" );
				commands.add( "-i" );
				commands.add( interfaceName );
				commands.add( "-f" );
				commands.add( filter );
				commands.add( "-w" );
				commands.add( fileName );
			} else {
				commands.add( "c:\\Program Files\\Wireshark\\dumpcap" );
				commands.add( "-f" );
				commands.add( "\"" + filter + "\"");
				commands.add( "-w" );
				commands.add( "\"" + fileName + "\"" );
			}
			// 100 bytes per packet
			commands.add( "-s" );
			commands.add( "100" );
			
			StringBuffer printMsg = new StringBuffer();
			for (String cmd : commands) {
				printMsg.append(cmd+" ");
			}
			logger.info(printMsg.toString());
			
			ProcessBuilder captureBuilder = new ProcessBuilder(commands);
			try {
				// try to start capture process
				captureProcess = captureBuilder.start();
			} catch ( Exception e) {
				// A failed start leaves captureProcess null, so null is returned and startCapture
				// submits no monitor task.
				logger.error("Cannot run dumpcap : " + e.getMessage());
				captureProcess = null;
			}
			return captureProcess;
		} else {
			return null;
		}
	}
	
	/**
	 * Stop capture process
	 */
	public void stopCapture() {
		// Does nothing when no capture is held; waiting after destroy makes sure dumpcap has
		// exited before the reference is cleared.
		if ( captureProcess != null ) {			
			captureProcess.destroy();
			try {
				captureProcess.waitFor();
			} catch (Exception e2) {
				logger.info("==== dumpcap waitFor ==== "+ e2.getMessage());
			}
			
			logger.info("==== dumpcap is destroyed ====");
			captureProcess = null;
		}		
	}
}
