/*
 * Adds TCP window size, MSS and TOS to the common setup and converts from the v1 form.
 * V1_TCPSetups converts back the other way.
 */
package jdsu.vts.shared.transferobjects;

/**
 * TCP setup of one test stream: the common setup plus window size, MSS and TOS.
 */
public class EngineTCPSetups extends EngineIperfSetups {
	private int windowSize;
	private int mss;
	private int tos;

	public EngineTCPSetups() {
	}

	/**
	 * Converts a setup of the old API.
	 */
	public EngineTCPSetups(V1_TCPSetups setup) {
		// Copies, through the setters, the fields for which the v1 form offers getters. localIp,
		// delayStart, gatewayIP and engineBIp keep their defaults.
		setSequenceNumber(setup.getSequenceNumber());
		setState(setup.getState());
		setMode(setup.getMode());
		setDirection(setup.getDirection());
		setConnections(setup.getConnections());
		setServerPort(setup.getServerPort());
		setTxTime(setup.getTxTime());
		setRemoteIp(setup.getRemoteIp());
		windowSize = setup.getWindowSize();
		mss = setup.getMss();
		tos = setup.getTos();
	}

	public int getWindowSize() {
		return windowSize;
	}

	public void setWindowSize(int windowSize) {
		this.windowSize = windowSize;
	}

	public int getMss() {
		return mss;
	}

	public void setMss(int mss) {
		this.mss = mss;
	}

	public int getTos() {
		return tos;
	}

	public void setTos(int tos) {
		this.tos = tos;
	}

	/**
	 * Puts the three TCP fields first, then the whole text of the common setup.
	 */
	@Override
	public String toString() {
		return "EngineTCPSetups [windowSize=" + windowSize + ", mss=" + mss + ", tos=" + tos + ", "
				+ super.toString() + "]";
	}
}
