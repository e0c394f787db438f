package torlanix.vts.engine;

import jdsu.vts.shared.transferobjects.EngineIperfSetups;

/**
 * Interface to Iperf processes
 */
public interface Engine {
	
	/**
	 * Start Iperf
	 * @param setups
	 */
	public boolean start(EngineIperfSetups setups);
	
	/**
	 * Stop Iperf
	 */
	public boolean stop( );
	
	/**
	 * Destroy Iperf
	 */
    public void destroy();
    
    /**
     * Get iperf state
     */
    public String getIperfState();

}
