/*
 * Reads the truespeed results that the engine reports. The class has no setters, so Jackson fills
 * the private fields from JSON and the getters hand them out. It is reached through the iperf part
 * of EngineStreamResults and carries the same throughput, byte, delay and TCP counters as
 * EngineTCPResults.
 */
package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * Results of the truespeed test as the test engine reports them.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class TruespeedMtsResults {
	/**
	 * Any field left out of the JSON stays 0.
	 */
	private float throughputAvg;
	private float throughputCur;
	private float throughputPeak;
	private long currentTxBytes;
	private long totalTxBytes;
	private float rtdCur;
	private float rtdAvg;
	private float rtdMin;
	private float rtdMax;
	private int mtu;
	private int mss;
	/**
	 * Retransmits of the latest interval, kept beside the running total.
	 */
	private int retransmitFramesCur;
	private int retransmitFramesTotal;
	private int establishedConnections;
	private int noOfFailedConnection;

	public float getThroughputAvg() {
		return throughputAvg;
	}

	public float getThroughputCur() {
		return throughputCur;
	}

	public float getThroughputPeak() {
		return throughputPeak;
	}

	public long getCurrentTxBytes() {
		return currentTxBytes;
	}

	public long getTotalTxBytes() {
		return totalTxBytes;
	}

	public float getRtdCur() {
		return rtdCur;
	}

	public float getRtdAvg() {
		return rtdAvg;
	}

	public float getRtdMin() {
		return rtdMin;
	}

	public float getRtdMax() {
		return rtdMax;
	}

	public int getMtu() {
		return mtu;
	}

	public int getMss() {
		return mss;
	}

	public int getRetransmitFramesCur() {
		return retransmitFramesCur;
	}

	public int getRetransmitFramesTotal() {
		return retransmitFramesTotal;
	}

	public int getEstablishedConnections() {
		return establishedConnections;
	}

	public int getNoOfFailedConnection() {
		return noOfFailedConnection;
	}
}
