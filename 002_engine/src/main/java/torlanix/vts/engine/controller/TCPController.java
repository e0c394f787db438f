/*
 * Keeps one registered controller per id, and each one starts, stops and tracks test engines for a
 * local IP and interface. The constructor builds a SystemInfo from the server's lib path and seeds
 * result 0. It then records the system and CPU states and registers the instance in a static map,
 * which delete later undoes after destroying engines and shutting down the executor. update(list)
 * checks ports against every registered controller, then creates or reuses one engine per stream
 * sequence number, passing this as the engine's callback. update(result) appends cloned results in
 * order, and the class-load block reads the software version once.
 */
package torlanix.vts.engine.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jdsu.vts.shared.transferobjects.EngineIperfResults;
import jdsu.vts.shared.transferobjects.EngineIperfSetups;
import jdsu.vts.shared.transferobjects.SystemProperties;
import jdsu.vts.shared.transferobjects.SystemState;
import jdsu.vts.shared.transferobjects.VTSConfigStateEnum;
import jdsu.vts.shared.transferobjects.VTSResultStateEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import torlanix.vts.engine.Engine;
import torlanix.vts.engine.IperfEngine;
import torlanix.vts.engine.MtsEngine;
import torlanix.vts.engine.SystemInfo;
import torlanix.vts.engine.TcpCallbacks;

public class TCPController implements TcpCallbacks 
{
	private static final Logger logger = LoggerFactory.getLogger(TCPController.class);	
	/**
	 * Static registry shared by every instance, so isPortUsed and isAnyTcpRunning see the configs
	 * of all controllers, not just this one.
	 */
	static final Map<String, TCPController> collection = new ConcurrentHashMap<>();
	/**
	 * Keyed by stream sequence number and written only after that stream's engine has started.
	 */
	private final ConcurrentHashMap<Integer, EngineIperfSetups> configs;	
	/**
	 * Keyed by arrival order: 0 is seeded by the constructor and later keys come from size()+1 in
	 * update(result).
	 */
	private final ConcurrentSkipListMap<Integer, EngineIperfResults> results;
	private final ArrayList<SystemState> sysStates;
	private String myIp = "";
	private String myInternalIp = "";
	private String myInterfaceName = "";
	private String myId;
	private ExecutorService executor;	
	private final Map<Integer, Engine> engines = new ConcurrentHashMap<>();
	private SystemInfo sysInfo;
	private static String swVersion = "UNKNOWN";
	private static final int MAX_TEST_COUNTS = 2;

	static {
		Properties versionProperties = new Properties();

		InputStream iStream = null;
		try {
			// A missing resource yields null, and Properties.load(null) throws
			// NullPointerException, which the catch handles, leaving swVersion as "UNKNOWN".
			iStream = TCPController.class.getClassLoader().getResourceAsStream("version.properties");
			versionProperties.load(iStream);
			
			swVersion = versionProperties.getProperty("VERSION");
		}catch (NullPointerException | IOException e) {
			logger.warn("Cannot access to version.properties file " + e.getMessage());
		}
		finally {
			if(iStream != null)
			{
				try {
					iStream.close();	
				}
				catch (IOException e) {
					logger.error("Stream close error");
				}
			}
		}
	}

	/**
	 * Waits for the process to exit before reading its output, then logs stdout lines until one
	 * contains endMsg. An empty endMsg skips reading, and a failed start leaves process null, so
	 * nothing is read.
	 */
	private static void executeCommand(List<String> cmds, String endMsg) {
		Process process = null;
		ProcessBuilder executeBuilder = new ProcessBuilder(cmds);
		try {
			process = executeBuilder.start();
			process.waitFor();
		}
		catch (Exception e) {
			logger.error("Cannot run command : " + e.getMessage());
		}
		
		if (process != null && !endMsg.isEmpty()) {

			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII));
			
			String line = "";
			
			try {
				while((line = input.readLine()) != null) {
					logger.info(line);
					if (line.contains(endMsg)) break;
				}
			}
			catch (Exception e) {
				logger.warn("process exited : " + e.getMessage());
			}
			
		}
	}

	public TCPController(String id, String localIp, String testInterfaceName) throws FailedToBuildControllerException {
		String path = System.getProperty("jboss.home.dir");
		String enginePath;
		String libPath;
		// Outside JBoss the lib directory is the relative path "lib"; inside it is
		// "<jboss.home.dir>/standalone/lib".
		if (path == null) {
			path = System.getProperty("java.class.path");
			enginePath = "";		
			libPath = enginePath + "lib";
		} 
		else {			
			enginePath = "";			
			libPath = path + "/standalone/lib";
		}
		
		sysInfo = new SystemInfo(logger, libPath, enginePath, true, false, false);
		
		myInternalIp = localIp;
		myIp = localIp;
		myInterfaceName = testInterfaceName;
		myId = id;
		
		configs = new ConcurrentHashMap<>();
		results = new ConcurrentSkipListMap<>();
		sysStates = new ArrayList<>();
		
		String value = "no";		
		if (value.contains("Y") || value.contains("y")) {
			sysInfo.setCaptureEnabled(true);
		}
		// Two-thread pool handed to every engine this controller creates; delete shuts it down.
		executor = Executors.newScheduledThreadPool(2);
		logger.info("New controller is being created: " + id);
		
		try {
			// Seeding key 0 means results.size() is 1, so the first appended result gets key 2.
			results.put(0, new EngineIperfResults(myIp));
			logger.info("New controller is being created: " + id + ", IP=" + myIp);
		}
		catch (NullPointerException e) {
			logger.warn(e.getMessage());
			throw new FailedToBuildControllerException("Add initial result exception");
		}
	
		SystemState sysState = sysInfo.getSystemInfo();
		if (sysState != null) {
			sysStates.add(sysState);
		}

		SystemState cpuState = sysInfo.getCpu();
		if (cpuState != null) {
			sysStates.add(cpuState);
		}
		
		try {
			// Registration comes last, so the registry only holds controllers whose setup
			// finished; ConcurrentHashMap rejects a null id with NullPointerException, rethrown as
			// a build failure.
			collection.put(id, this);
		}
		catch (NullPointerException e) {
			logger.warn(e.getMessage());					
			throw new FailedToBuildControllerException("Add collection exception");
		}
		logger.info("TCPController creation OK");		
	}
	
	/**
	 * Returns the state of the first engine in map order whose read succeeds, or an empty string
	 * when there are no engines or every read throws.
	 */
	public String getEngineState() {
		String state = "";
		
		for (Map.Entry<Integer, Engine> entry : engines.entrySet()) {
			try {
				state = entry.getValue().getIperfState();
			}catch (Exception e) {
				logger.error("Exception during engine read: ", e);
				continue;
			}
			break;
		}
		return state;
	}

	/**
	 * Each destroy failure is logged and skipped so the remaining engines are still destroyed; the
	 * registry entry removed is the one for the id argument.
	 */
	public void delete(String id) {
		for (Map.Entry<Integer, Engine> entry : engines.entrySet()) {
			try {
				entry.getValue().destroy();
			}catch (Exception e) {
				logger.error("Exception during engine destroy: ", e);
			}
		}
		executor.shutdown();
		collection.remove(id);
		logger.info("controller is deleted: " + id);
	}
	
	public static String getSwVersion() {
		return swVersion;
	}
		
	public static Map<String, TCPController> getCollection() {
		return collection;
	}

	public static TCPController find(String id) {
		return collection.get(id);
	}

	/**
	 * Example: this controller holds stream 3 on port 5201. A request for port 5201 with stream 3
	 * skips that entry and returns false, but stream 4 returns true. The break only leaves the
	 * inner loop, so once true the result stays true.
	 */
	public boolean isPortUsed(int tcpPort, int streamId) {
		boolean isUsed = false;
		for (Map.Entry<String, TCPController> e : collection.entrySet()) {
			TCPController controller = e.getValue();			
			for(Map.Entry<Integer, EngineIperfSetups> config : controller.configs.entrySet()) {	
				// This controller's config with the same stream id is skipped, so restarting a stream
				// on its own port is not treated as a conflict.
				if(controller != this || config.getValue().getSequenceNumber() != streamId) {
					if (config.getValue().getServerPort() == tcpPort) {
						isUsed = true;
						break;
					}					
				}
			}						
		}
		return isUsed;
	}

	public Map<Integer, EngineIperfSetups> getConfigs() {
		return configs;
	}
	
	public ConcurrentSkipListMap<Integer, EngineIperfResults> getResults() {
		return results;
	}

	public ArrayList<SystemState> getSysStates() {
		return sysStates;
	}

	/**
	 * Also clears the seeded key 0 entry, so the next update(result) starts at key 1.
	 */
	public void reset() {
		results.clear();
	}

	/**
	 * True if any config in any registered controller is in START state.
	 */
	public boolean isAnyTcpRunning() {
		boolean running = false;
		for (Map.Entry<String, TCPController> e : collection.entrySet()) {
			TCPController controller = e.getValue();			
			for(Map.Entry<Integer, EngineIperfSetups> config : controller.configs.entrySet()) {				 				
				if (config.getValue().getState() == VTSConfigStateEnum.START) {
					running = true;
					break;
				}
			}
		}
		return running;
	}

	/**
	 * Synchronized so computing size()+1 and putting it happen together for concurrent callers;
	 * storing a clone keeps later changes to the caller's object out of the map.
	 */
	public synchronized void update(EngineIperfResults result) {
		try {
			results.put(results.size()+1, (EngineIperfResults) result.clone());
		}
		catch (CloneNotSupportedException e) {
			logger.error(e.getMessage());
		}
	}

	public String getInterfaceName() {
		return myInterfaceName;
	}

	public String getLocalIp() {
		return myIp;
	}

	public String getInternalIp() {
		return myInternalIp;
	}
	
	/**
     * Stops all engines when a STOP config is given, otherwise starts one engine per config.
     * @param attemptConfigs the requested stream configurations
     * @return false if a port is in use or an engine failed to start
     */
    public boolean update(ArrayList<EngineIperfSetups> attemptConfigs) {
    	EngineIperfResults res;
    	logger.info("update attemptConfigs=" + attemptConfigs);
    	// The first pass only validates. A port conflict records a FAILED result and returns
    	// false, while a STOP entry stops all engines and returns true without starting anything;
    	// whichever comes first in the list decides.
    	for (EngineIperfSetups attemptConfig: attemptConfigs) {
	    	if (attemptConfig.getState() == VTSConfigStateEnum.START) {	            
	            if (isPortUsed(attemptConfig.getServerPort(), attemptConfig.getSequenceNumber())) {
	            	res = new EngineIperfResults();
	            	res.setState(VTSResultStateEnum.FAILED);
	            	res.setMessage("This port: " + attemptConfig.getServerPort() + " is used by other controller");
	            	update(res);
	            	logger.error(res.getMessage());
	                return false;
	            }
	        } 
	        else {
	        	if (attemptConfig.getState() == VTSConfigStateEnum.STOP) {
	        		logger.info("Stop the engine");
					for (Map.Entry<Integer, Engine> entry : engines.entrySet()) {
						try {
							entry.getValue().stop();	
						}catch (Exception e) {
							logger.error("Exception during engine stop: ", e);
						}						
						// Marking the stored config STOP drops it from isAnyTcpRunning's count.
						configs.get(entry.getKey()).setState(VTSConfigStateEnum.STOP);
					}
					return true;
				}	            
	        }
    	}
		// Earlier results are cleared before any engine starts, so results only reflect this run.
		reset();
    	for (EngineIperfSetups attemptConfig: attemptConfigs) {
    		logger.info("Start the engine");	
			Engine e = null;
			int streamId = attemptConfig.getSequenceNumber();
			String model;
			// A stream id with no engine gets a new one: "MAP-2100" selects MtsEngine and any
			// other model IperfEngine. If MtsEngine construction throws, e stays null and the
			// start check below fails.
			if(!engines.containsKey(streamId)) {
				model = SystemProperties.getPropValue("system", "model");
				if (model.equals("MAP-2100")){
					try {
						e = new MtsEngine(logger, sysInfo, executor, this, myId);
					} catch (Exception ex) {
						logger.error("Engine creation failed. Exception=" + ex.getMessage());
					}
				} else {
					e = new IperfEngine(logger, sysInfo, executor, this, myId);
				}

				String modeStr;
				String dirStr;
				if(attemptConfig.getMode() == EngineIperfSetups.Mode.SERVER) {
					modeStr = "Server";
				}
				else {
					modeStr = "Client";
				}
				if(attemptConfig.getDirection() == EngineIperfSetups.Direction.DOWNSTREAM) {
					dirStr = "Downstream";
				}
				else if(attemptConfig.getDirection() == EngineIperfSetups.Direction.UPSTREAM) {
					dirStr = "Upstream";
				}
				else { 
					dirStr = "Bidirection";
				}
			}
			else
			{
				// An existing engine is reused for the same stream id rather than replaced.
				e = engines.get(streamId);
			}		
			
			// The engine and config are stored only after start succeeds. A failure, or an entry
			// not in START state, returns false at once, leaving engines started earlier in this
			// call running.
			if (attemptConfig.getState() == VTSConfigStateEnum.START && e != null && e.start(attemptConfig)) {
				try {
					engines.put(streamId, e);
					// Sets the local IP on the caller's object before cloning, so both the
					// caller's copy and the stored clone carry it.
					attemptConfig.setLocalIp(myIp);
					configs.put(streamId, (EngineIperfSetups) attemptConfig.clone());
				}
				catch (CloneNotSupportedException e1) {
					logger.error(e1.getMessage());
				}
			}
			else {
				logger.info("TcpEngine is failed to start");
				return false;
			}
    	}
    	return true;
    }
	
}
