/*
 * Builds an old-form result from a current one by copying the fields both share. Jackson writes
 * the private fields, and the only TCP counter taken over is the retransmit total.
 */
package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * A result in the form of the old (v1) API.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class V1_TCPResults {
	private VTSResultStateEnum state;
	private String message;
	private int sequenceNumber;
	private String localIp;
	private float throughputCur;
	private float throughputAvg;
	private float throughputPeak;
	private long totalTxBytes;
	private float rtdCur;
	private float rtdAvg;
	private int retransmitFramesTotal;

	/**
	 * Copies everything except the delay minimum and maximum, the current bytes and the TCP
	 * counters. When built from a plain result, retransmitFramesTotal stays 0.
	 */
	public V1_TCPResults(EngineIperfResults result) {
		state = result.getState();
		message = result.getMessage();
		sequenceNumber = result.getSequenceNumber();
		localIp = result.getLocalIp();
		throughputCur = result.getThroughputCur();
		throughputAvg = result.getThroughputAvg();
		throughputPeak = result.getThroughputPeak();
		totalTxBytes = result.getTotalTxBytes();
		rtdCur = result.getRtdCur();
		rtdAvg = result.getRtdAvg();
	}

	public V1_TCPResults(EngineTCPResults result) {
		// The cast selects the general constructor; without it, the call would resolve to this
		// same constructor.
		this((EngineIperfResults) result);
		retransmitFramesTotal = result.getRetransmitFramesTotal();
	}
}
