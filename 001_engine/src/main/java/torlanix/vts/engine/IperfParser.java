/*
 * Turns iperf's comma-separated report lines, plus its MSS and error lines, into one running
 * EngineIperfResults that callers read through getSecondResult. reset must run before parsing,
 * because it creates that result object and the MSS and error paths write to it. setDirection,
 * when needed, goes after reset, since reset sets UPSTREAM. Statistics lines go through getStats,
 * which with several connections sums the rows that share an interval id in tempResults and folds
 * each completed interval into the shared result. The final status is returned only once both the
 * final summary and the MSS line have been seen, in either order.
 */
package torlanix.vts.engine;

import java.util.HashMap;
import java.util.Map;

import jdsu.vts.shared.transferobjects.EngineIperfResults;
import jdsu.vts.shared.transferobjects.EngineIperfResults.RtdAlgorithm;
import jdsu.vts.shared.transferobjects.EngineIperfSetups.Direction;
import jdsu.vts.shared.transferobjects.EngineIperfSetups.Mode;
import jdsu.vts.shared.transferobjects.EngineTCPResults;
import jdsu.vts.shared.transferobjects.VTSResultStateEnum;

import org.slf4j.Logger;

/**
 * Parses the iperf output line.
 */
public class IperfParser {

	/**
	 * SKIP means nothing new for the caller. STATS_SECOND means the shared result holds a fresh
	 * interval. STATS_FINAL means the summary and the MSS line have both arrived. ERROR means a
	 * message was set on the shared result.
	 */
	public enum Status {
		SKIP, STATS_SECOND, STATS_FINAL, ERROR
	}
	
	/**
	 * Zero-based positions in the comma-split statistics line; this parser reads positions 10 to
	 * 12 as retransmits, RTT and RTD algorithm type.
	 */
	private static final int LOCAL_IP_INDEX = 1;
	private static final int ID_INDEX = 5;
	private static final int INTERVAL_ID = 6;
	private static final int INTERVAL_INDEX = 7;
	private static final int TX_BYTES_INDEX = 8;
	private static final int THRUPUT_INDEX = 9;
	private static final int RETRANSMIT_INDEX = 10;
	private static final int RTT_INDEX = 11;
	private static final int RTT_TYPE_INDEX = 12;
	private static final int RTT_MIN = 13;

	private static final int UDP_RTT_INDEX = 10;
	private static final int UDP_RTT_MIN = 11;
	private static final int UDP_RTT_MAX = 12;
	private static final int SERVER_UDP_RESULT_NO = 15;
    
	private static final int JITTER_INDEX = 10;
	private static final int LOST_DATAGRAM_INDEX = 11;
	private static final int TOTAL_DATAGRAM_INDEX = 12;
	private static final int LOST_RATIO_INDEX = 13;
	private static final int OUT_SEQUENCE_INDEX = 14;

	/**
	 * A line that splits into more than 9 comma fields, so that it holds the throughput at index
	 * 9, is treated as statistics. 12 fields
	 * (VALID_RESULT_NO + 3) are needed before retransmits and RTT are read.
	 */
	private static final int VALID_RESULT_NO = 9;
	private static final int VALID_JRESULT_NO = 12;
	/**
	 * parsing ignores any short line that contains either of these, matched anywhere in the line.
	 */
	private static final String KEYWORD_WARNING = "WARNING:";
	private static final String KEYWORD_WARNING2 = "poor";
	private static final String KEYWORD_ERROR = "refused";
	private static final String KEYWORD_ERROR2 = "failed";
	private static final String KEYWORD_UDP_ERROR = "read failed";

	private static final String KEYWORD_DELIMITER = ",";
	private static final String KEYWORD_FIRST = "0.0-1.0";
	private static final String KEYWORD_SUMMARY = "-";
	/**
	 * Prefix of the interval column for a row that covers the test from its start; getStats also
	 * needs an interval id other than "1" before treating the row as a summary.
	 */
	private static final String KEYWORD_FINAL = "0.0-";
	private static final String KEYWORD_MSS_SHORT = "MSS ";
	private static final String KEYWORD_BYTES = "bytes ";
	
	private final Logger logger;
	/**
	 * getStats replaces this with a clone of the first completed interval when several connections
	 * run, so callers should re-read it through getSecondResult rather than keep a reference.
	 */
	private EngineIperfResults secondResult; // calculated stats
	/**
	 * Set when the final summary was parsed before the MSS line; getMss then returns STATS_FINAL
	 * and clears it.
	 */
	private boolean gotLastResult;
	/**
	 * Set by getMss whether or not the MSS and MTU numbers parsed, so a later final summary
	 * returns STATS_FINAL at once.
	 */
	private boolean gotMss;
	private int connections;
	private int delays;
	private Direction resultDirection;
	private Mode resultMode;
	/**
	 * Counts summary rows since reset; in bidirectional mode the first only closes one direction
	 * and the second ends the run.
	 */
	private int numFinalResults;
	/**
	 * Per-interval accumulators for multi-connection runs, keyed by the interval id column; each
	 * entry's sequence number counts the connection rows it has absorbed.
	 */
	private Map<Integer, EngineIperfResults> tempResults;
	
	/**
	 * Exclusive upper bound for the RtdAlgorithm ordinal read from column 12.
	 */
	private static final int rtdAlgorithmSize = RtdAlgorithm.values().length;
	
	public IperfParser(Logger log) {
		logger = log;
		secondResult = null;
		gotLastResult = false;
		gotMss = false;
		connections = 1;
		delays = 0;
		numFinalResults = 0;
		tempResults = new HashMap<Integer, EngineIperfResults>();
	}
	
	/**
	 * The delay is how many per-interval rows are left out of averages and totals; streamId is not
	 * read here. The new result is an EngineTCPResults because getMss, getTcpStats and the others
	 * cast it to that type.
	 */
	public void reset(int connections, int delay, int streamId) {
		this.connections = connections;
		this.delays = delay;
		this.setDirection(Direction.UPSTREAM);
		resultMode = Mode.CLIENT; // Default.
		this.numFinalResults = 0;
		// Always create a TCP results, regardless of TCP/UDP test type
        secondResult = new EngineTCPResults();
        
		gotMss = false;
		gotLastResult = false;
		tempResults.clear();
	}
	
	public Status parsing(String line) {
		Status updateStatus = Status.SKIP;
		String[] tokens = line.split(KEYWORD_DELIMITER);
		if (tokens.length > VALID_RESULT_NO) {
			// Regular statistics from TCP or UDP traffic
			updateStatus = getStats(tokens);
		} else if (line.contains(KEYWORD_MSS_SHORT)) {
			// MSS, available for TCP only
			logger.warn("GetMss Tokens:" + tokens.length);
			updateStatus = getMss(line);
		} else if (line.contains(KEYWORD_WARNING) || line.contains(KEYWORD_WARNING2)) {
			// These warning messages are not important.
		} else {
			// Error messages
			logger.warn("iperf Engine connection issue. Abort results gathering. Reason: " + line);
			// Checked first because "read failed" also contains "failed", which would otherwise be
			// reported as a refused TCP connection.
			if (line.toLowerCase().contains(KEYWORD_UDP_ERROR)) {
				secondResult.setMessage("UDP_READ_ERROR");
			} else if (line.toLowerCase().contains(KEYWORD_ERROR) || line.toLowerCase().contains(KEYWORD_ERROR2) ) {
				secondResult.setMessage("TCP_CONNECTION_REFUSED");
			} else {
				secondResult.setMessage("FAILED_TO_START_TCP_TRAFFIC");
			}
			updateStatus = Status.ERROR;
		}
		
		return updateStatus;
	}
	
	/**
	 * Only when "bytes " comes after "MSS " is the text cut at "MSS " and split on runs of spaces,
	 * with token 2 taken as MSS and token 5 as MTU; for example, "MSS size 1448 bytes (MTU 1500
	 * bytes)" gives 1448 and 1500. A bad number is only logged.
	 */
	private Status getMss(String line) {
		Status updateStatus = Status.SKIP;
		int index = line.indexOf(KEYWORD_MSS_SHORT);
		int index2 = line.indexOf(KEYWORD_BYTES);
		if (index2 > index) {
			// Good match
			line = line.substring(index);
			String[] mssTokens = line.split("[ ]+"); // space as delimiter
			// MSS value at index 2, MTU value at index 5
			String mssToken = mssTokens[2];
			String mtuToken = mssTokens[5];
			try {
				EngineTCPResults res = (EngineTCPResults)secondResult;
				res.setMss(Integer.parseInt(mssToken));
				res.setMtu(Integer.parseInt(mtuToken));
			} catch (NumberFormatException e) {
				logger.debug("MSS Integer Parsing Error");
			}
		}
		
		gotMss = true;

		// The final summary came first and was held back with SKIP, so it is released here.
		if (gotLastResult){
			gotLastResult = false;
			updateStatus = Status.STATS_FINAL;
		}
		return updateStatus;
	}
	
	 
	/**
	 * Decides whether a row is a per-interval row or a final summary and picks the result it
	 * feeds: the shared one, or the tempResults entry for its interval id. It returns STATS_SECOND
	 * only when the shared result has a new interval.
	 */
	private Status getStats(String[] res) {
		  EngineIperfResults instantResult;
		  // Stays at Integer.MAX_VALUE for multi-connection rows, so calculateStats never runs on
		  // the per-interval accumulators; only the shared result gets averages.
		  int instantDelay = Integer.MAX_VALUE;
		  boolean lastResult = false;
		  boolean halfLastResult = false;
		
		// Summary line covering the whole test
		if (res[INTERVAL_INDEX].startsWith(KEYWORD_FINAL) && !res[INTERVAL_ID].contentEquals("1")) {
			numFinalResults++;  // for bidi (this is the last result for upstream + the first result for downstream)
			// In bidirectional mode the first summary only clears current values and returns SKIP;
			// the second one ends the run.
			if (resultDirection == Direction.BIDIRECTIONAL) { 
				if (numFinalResults < 2) {
					halfLastResult = true;  // for bidi (skip update the summary)
				} else {
					lastResult = true;
				}
			} else {
				lastResult = true;
			}
			logger.warn("FinalRes IND " + res[INTERVAL_INDEX] + " ID " + res[INTERVAL_ID] + " INT " + Integer.toString(numFinalResults));
		}


		if (connections == 1) {
			// Single connection. All results to the 2nd result.
			instantResult = secondResult;
			instantDelay = delays; // Skip this many results.
		} else {
			// Multiple connections
			int interval = Integer.parseInt(res[INTERVAL_ID]);
			// Rows from different connections for the same interval share one accumulator; with 3
			// connections, the entry reaches sequence 3 once each connection has reported.
			if (tempResults.containsKey(interval)) {
				instantResult = tempResults.get(interval);
			} else {
				// Store per interval results.
				instantResult = new EngineTCPResults();
				tempResults.put(interval, instantResult);
			}
		}

		// Done only on an accumulator's first row, so the local IP and RTD algorithm come from
		// that row.
		if (instantResult.getSequenceNumber() == 0) {
			// First instant result.
			instantResult.setState(VTSResultStateEnum.RUNNING);
			instantResult.setLocalIp(res[LOCAL_IP_INDEX]);
			getRttAlgorithm(res, instantResult);
		}

		instantResult.setSequenceNumber(instantResult.getSequenceNumber() + 1);

		if (lastResult && connections != 1) {
			// Multiple connections, needs to check if interval result is ready
			lastResult = (lastResult && instantResult.getSequenceNumber() >= connections);
			if (!lastResult) {
				// This summary belongs to one of the connections, no aggregation yet.
				return Status.SKIP;
			} else {
				// All connections finished, last summary. Treat as 2nd result.
				instantResult = secondResult;
				secondResult.setSequenceNumber(secondResult.getSequenceNumber() + 1);
			}
		}
		
		if (halfLastResult) { // skip update the summary, for bidi.
			clearCurrentResults(instantResult);
			return Status.SKIP;
		}

		if (lastResult) {
			// Final result
			clearCurrentResults(instantResult);
			// If the MSS has not arrived yet, SKIP is returned and getMss delivers STATS_FINAL
			// later.
			gotLastResult = true;
			if (gotMss) {
				return Status.STATS_FINAL;
			}
			return Status.SKIP;
		}

		// Second results.
		try {
			long curTxBytes = Long.parseLong(res[TX_BYTES_INDEX]);
			// The throughput column is scaled down by 1,000,000, so 95000000 becomes 95.0; with
			// several connections each row adds to the interval's sum.
			double throughputCur = (Long.parseLong(res[THRUPUT_INDEX]) / 1000000.0);
			if (connections == 1) {
				logger.warn("set curTxB " + Long.toString(curTxBytes));
				instantResult.setThroughputCur((float) throughputCur);
				instantResult.setCurrentTxBytes(curTxBytes);
			} else {
				logger.warn("add curTxB " + Long.toString(curTxBytes));
				instantResult.setThroughputCur(instantResult.getThroughputCur() + (float) throughputCur);
				instantResult.setCurrentTxBytes(instantResult.getCurrentTxBytes() + curTxBytes);
			}
	
			getTcpStats(res, instantResult, instantDelay);
			// Rows up to the delay are filled in but left out of averages and totals; with delay
			// 2, the third row is the first one counted, and its divisor in calculateStats is 3 -
			// 2 = 1.
			if (instantResult.getSequenceNumber() > instantDelay) {
				logger.warn("DEBUG: seq=" + instantResult.getSequenceNumber() + ", insdelay=" + instantDelay);
				logger.warn("DEBUG: call 1 calculateStats");
				calculateStats(instantResult, instantDelay);
			}
		} catch (NumberFormatException e) {
			// A bad number keeps whatever fields were set before it, and the normal status below
			// is still returned.
			logger.warn("iperf Engine Statistic Parsing Error");
		}

		if (connections == 1) {
			return Status.STATS_SECOND;
		} else if (instantResult.getSequenceNumber() == connections) {
			// An interval is complete when its accumulator holds one row per connection. The first
			// one replaces the shared result with a clone, which carries its state and local IP;
			// later ones copy only current values, so running averages and totals stay in the
			// shared object.
			try {
				int sequence = secondResult.getSequenceNumber();
				if (sequence == 0) {
					secondResult = (EngineIperfResults) instantResult.clone();
				} else {
					secondResult.setThroughputCur(instantResult.getThroughputCur());
				    secondResult.setCurrentTxBytes(instantResult.getCurrentTxBytes());
					secondResult.setRtdCur(instantResult.getRtdCur());
					secondResult.setRtdMin(instantResult.getRtdMin());
					secondResult.setRtdMax(instantResult.getRtdMax());
					EngineTCPResults result = (EngineTCPResults)secondResult;
					EngineTCPResults instRes = (EngineTCPResults)instantResult;
					result.setRetransmitFramesCur(instRes.getRetransmitFramesCur());
				}
				secondResult.setSequenceNumber(sequence + 1);
				logger.warn("DEBUG: second seq=" + secondResult.getSequenceNumber() + ", delays=" + delays);
				// The shared result's own count is compared with delays, so skipping counts
				// completed intervals rather than single rows.
				if (secondResult.getSequenceNumber() > delays) {
					logger.warn("secondCalcStats ");
					calculateStats(secondResult, delays); // aggregated result of multiple connections
				}
			} catch (CloneNotSupportedException e) {
				logger.error(e.getMessage());
			}
			return Status.STATS_SECOND;
		}

		return Status.SKIP;
	}

	/**
	 * Column 12 is used only when the row has more than 12 fields; a non-numeric value, a negative
	 * one, or one of rtdAlgorithmSize or more leaves VEGAS.
	 */
	private void getRttAlgorithm(String[] res, EngineIperfResults instRes) {
		EngineTCPResults result = (EngineTCPResults)instRes;
		RtdAlgorithm rtdAlgorithm = RtdAlgorithm.VEGAS;	// default to Vegas
		if (res.length > RTT_TYPE_INDEX) {
			// New RTD algorithm flag
			try {
				int rtdType = Integer.parseInt(res[RTT_TYPE_INDEX]);
				if (rtdType >= 0 && rtdType < rtdAlgorithmSize) {
					rtdAlgorithm = RtdAlgorithm.values()[rtdType];
				}
			} catch (NumberFormatException e) {
				logger.warn("iperf Engine RtdAlgorithm Parsing Error");
			}
		}
		result.setRtdAlgorithm(rtdAlgorithm);
	}
	
	/**
	 * Zeroes the current-interval values on a summary row so they are not shown as a live reading;
	 * peaks, averages and totals are kept.
	 */
	private void clearCurrentResults(EngineIperfResults instRes) {
		instRes.setCurrentTxBytes(0);
		instRes.setThroughputCur(0);
		instRes.setRtdCur(0);
		EngineTCPResults result = (EngineTCPResults)instRes;
		result.setRetransmitFramesCur(0);
	}
	
	// Current retransmits and RTD
	private void getTcpStats(String[] res, EngineIperfResults instRes, int delay) throws NumberFormatException {
		// Needs at least 12 fields, otherwise retransmits and RTD are written as 0. A retransmit
		// count above Integer.MAX_VALUE is recorded as 0, not clamped, and RTT is divided by 1000.
		// A parse failure goes up to the catch in getStats.
		EngineTCPResults result = (EngineTCPResults)instRes;
		int retransmitFramesCur = 0;
		float rtd = 0;
		if (res.length >= VALID_RESULT_NO + 3) {
			// New RTD or some other values are available.
			long totalRetransmits = Long.parseLong(res[RETRANSMIT_INDEX]);
			if (totalRetransmits <= Integer.MAX_VALUE) {
				retransmitFramesCur = (int)totalRetransmits;
			}
			rtd = Float.parseFloat(res[RTT_INDEX]) / 1000;
		}
		// With several connections retransmits are summed, and RTD is a running mean over the
		// interval's rows: readings 10 and 20 give 10, then 10 + (20 - 10) / 2 = 15.
		if (connections == 1) {
			// Single connection
			result.setRetransmitFramesCur(retransmitFramesCur);
			result.setRtdCur(rtd);
		} else {
			// Multiple connections
			result.setRetransmitFramesCur(result.getRetransmitFramesCur() + retransmitFramesCur);
			// Average rtd over multiple connections
			result.setRtdCur(result.getRtdCur() + (rtd - result.getRtdCur()) / result.getSequenceNumber());
		}
	}
	
	/**
	 * Divides by the number of counted rows, sequence minus delay, which is at least 1 because
	 * both callers check that the sequence has passed the delay. With delay 0, throughput 80 and
	 * then 100 averages to 80 and then 80 + (100 - 80) / 2 = 90.
	 */
	private void calculateStats(EngineIperfResults instRes, int delay) {
		logger.warn("DEBUG: calculateStats");
		if (instRes.getThroughputCur() > instRes.getThroughputPeak()) {
			instRes.setThroughputPeak(instRes.getThroughputCur());
		}
		instRes.setTotalTxBytes(instRes.getTotalTxBytes() + instRes.getCurrentTxBytes());
		logger.warn("DEBUG: calculateStats: totalTxBytes=" + instRes.getTotalTxBytes());

		instRes.setThroughputAvg(instRes.getThroughputAvg()
				+ (instRes.getThroughputCur() - instRes.getThroughputAvg()) / (instRes.getSequenceNumber() - delay));
		// Running average of RTD
		instRes.setRtdAvg(instRes.getRtdAvg() + (instRes.getRtdCur() - instRes.getRtdAvg()) / (instRes.getSequenceNumber() - delay));
		logger.warn("DEBUG: calculateStats: rtdAvg=" + instRes.getRtdAvg());

		EngineTCPResults result = (EngineTCPResults)instRes;
		// Total retransmit frames
		result.setRetransmitFramesTotal(result.getRetransmitFramesTotal() + result.getRetransmitFramesCur());
	}
	
    public EngineIperfResults getSecondResult() {
    	return secondResult;
    }

	/**
	 * reset overwrites this, so a bidirectional direction must be set after each reset for
	 * getStats to handle the two summaries.
	 */
	public void setDirection(Direction dir) {
		resultDirection = dir;
	}
}
