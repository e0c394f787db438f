/*
 * Holds one report of a test stream: the producer fills it through the setters, and readers take
 * it through the getters. Jackson writes every field directly. The parser builds these once per
 * second and once at the end, and EngineTCPResults adds TCP counters on top. A clone does not
 * change when the original is later updated.
 */
package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * One result of a test stream: per-second values, totals, peaks and averages. Throughput is in
 * Mbit/s, round trip delay (RTD) in ms.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class EngineIperfResults implements Cloneable {

	/**
	 * How the round trip delay is measured: VEGAS is the default; TCP_INFO is the kernel's
	 * smoothed RTT of the connection.
	 */
	public enum RtdAlgorithm {
		VEGAS, TCP_INFO
	}

	/**
	 * Starts as INITIALIZING. The parser test shows RUNNING on the per-second reports.
	 */
	private VTSResultStateEnum state = VTSResultStateEnum.INITIALIZING;
	private String message = "";
	/**
	 * Counts the reports of a stream: in the parser test the per-second results carry 1 and 2, and
	 * the final one carries 3.
	 */
	private int sequenceNumber;
	private String localIp = "";
	private float throughputCur;
	private float throughputAvg;
	private float throughputPeak;
	/**
	 * Bytes of the latest interval only, whereas totalTxBytes sums every interval: intervals of
	 * 1000 and then 3000 bytes give a total of 4000.
	 */
	private long currentTxBytes;
	private long totalTxBytes;
	private float rtdCur;
	private float rtdAvg;
	private float rtdMin;
	private float rtdMax;

	public EngineIperfResults() {
	}

	public EngineIperfResults(String localIp) {
		this.localIp = localIp;
	}

	public VTSResultStateEnum getState() {
		return state;
	}

	public void setState(VTSResultStateEnum state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public float getThroughputCur() {
		return throughputCur;
	}

	public void setThroughputCur(float throughputCur) {
		this.throughputCur = throughputCur;
	}

	public float getThroughputAvg() {
		return throughputAvg;
	}

	public void setThroughputAvg(float throughputAvg) {
		this.throughputAvg = throughputAvg;
	}

	public float getThroughputPeak() {
		return throughputPeak;
	}

	public void setThroughputPeak(float throughputPeak) {
		this.throughputPeak = throughputPeak;
	}

	public long getCurrentTxBytes() {
		return currentTxBytes;
	}

	public void setCurrentTxBytes(long currentTxBytes) {
		this.currentTxBytes = currentTxBytes;
	}

	public long getTotalTxBytes() {
		return totalTxBytes;
	}

	public void setTotalTxBytes(long totalTxBytes) {
		this.totalTxBytes = totalTxBytes;
	}

	public float getRtdCur() {
		return rtdCur;
	}

	public void setRtdCur(float rtdCur) {
		this.rtdCur = rtdCur;
	}

	public float getRtdAvg() {
		return rtdAvg;
	}

	public void setRtdAvg(float rtdAvg) {
		this.rtdAvg = rtdAvg;
	}

	public float getRtdMin() {
		return rtdMin;
	}

	public void setRtdMin(float rtdMin) {
		this.rtdMin = rtdMin;
	}

	public float getRtdMax() {
		return rtdMax;
	}

	public void setRtdMax(float rtdMax) {
		this.rtdMax = rtdMax;
	}

	/**
	 * Object.clone copies each field, and all of them are primitives, strings or an enum, so the
	 * copy shares nothing mutable. The declared exception cannot arise here, because the class
	 * implements Cloneable.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
