/*
 * Hooks that receive iperf results and supply TCP running state plus interface and address values.
 */
package torlanix.vts.engine;

import jdsu.vts.shared.transferobjects.EngineIperfResults;

public interface TcpCallbacks {
	void update(EngineIperfResults iperfResults);
	boolean isAnyTcpRunning();
	String getInterfaceName();
	String getLocalIp();
	String getInternalIp();
}
