/*
 * Adds TCP counters to the common stream result. V1_TCPResults takes only the retransmit total
 * from it; the other counters have getters, while MSS, MTU and the algorithm can only be set here.
 */
package jdsu.vts.shared.transferobjects;

/**
 * TCP result of a test stream: the common result plus MSS, MTU, retransmits and connections.
 */
public class EngineTCPResults extends EngineIperfResults {
	/**
	 * A result that is never told otherwise reports VEGAS.
	 */
	private RtdAlgorithm rtdAlgorithm = RtdAlgorithm.VEGAS;
	private int mss;
	private int mtu;
	/**
	 * Retransmits of the latest interval, kept beside the running total below.
	 */
	private int retransmitFramesCur;
	private int retransmitFramesTotal;
	private int establishedConnections;
	private int noOfFailedConnection;

	public void setRtdAlgorithm(RtdAlgorithm rtdAlgorithm) {
		this.rtdAlgorithm = rtdAlgorithm;
	}

	public void setMss(int mss) {
		this.mss = mss;
	}

	public void setMtu(int mtu) {
		this.mtu = mtu;
	}

	public int getRetransmitFramesCur() {
		return retransmitFramesCur;
	}

	public void setRetransmitFramesCur(int retransmitFramesCur) {
		this.retransmitFramesCur = retransmitFramesCur;
	}

	public int getRetransmitFramesTotal() {
		return retransmitFramesTotal;
	}

	public void setRetransmitFramesTotal(int retransmitFramesTotal) {
		this.retransmitFramesTotal = retransmitFramesTotal;
	}

	public int getEstablishedConnections() {
		return establishedConnections;
	}

	public void setEstablishedConnections(int establishedConnections) {
		this.establishedConnections = establishedConnections;
	}

	public int getNoOfFailedConnection() {
		return noOfFailedConnection;
	}

	public void setNoOfFailedConnection(int noOfFailedConnection) {
		this.noOfFailedConnection = noOfFailedConnection;
	}
}
