/*
 * Holds one shared instance, created eagerly, with a map from ids to lists of SystemState; stop
 * removes an id's entry while holding a lock on that map. The inner callable logs a start banner
 * and returns a fixed string.
 */
package torlanix.vts.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

import jdsu.vts.shared.transferobjects.SystemState;

import org.slf4j.Logger;

/*
 * Keeps the system states of the running system monitors by id.
 * This is a singleton class.
 */


public class SysMonitorThread {

	/**
	 * Created when the class loads, so getInstance needs no locking.
	 */
	private static volatile SysMonitorThread instance = new SysMonitorThread();
    private final HashMap<String,ArrayList<SystemState>>  tcpControllerMap = new HashMap<>();
    private  Logger logger = null;
    private  SystemInfo sysInfo = null;
    private FutureTask<String> monitorTask = null;
    
    /*
     * private constructor
     */
    private SysMonitorThread(){
    	
    }
    
    public static SysMonitorThread getInstance() {
    	return instance;    	
    }
    
    public void start( Logger log , SystemInfo sys, ExecutorService executor 
    				, String id, ArrayList<SystemState> sysData){
    }
    
    public void stop(String id){
    	// HashMap is not thread-safe, so map access is synchronized on the map itself.
    	synchronized (tcpControllerMap) {
    		tcpControllerMap.remove(id);
    	}
    }
    
    /**
     * Non-static inner class, so call reads the outer instance's logger field.
     */
    public class monitorSystemCallable implements Callable<String> {

		@Override
		public String call() throws Exception {
			logger.info("********System Monitor Starts*******");
			return "Monitor--Ends";
		}
    	
    }
}
