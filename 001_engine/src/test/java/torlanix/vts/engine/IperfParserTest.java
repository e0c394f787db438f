/*
 * Feeds IperfParser one report line at a time and checks the status each line returns and the
 * values of the latest result. Every test first calls reset. A per-second result is issued only
 * once every connection has reported an interval, and the final result only once both the
 * summaries and the MSS line have been read, in either order.
 */
package torlanix.vts.engine;

import static org.junit.Assert.assertEquals;

import jdsu.vts.shared.transferobjects.EngineIperfResults;
import jdsu.vts.shared.transferobjects.VTSResultStateEnum;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import torlanix.vts.engine.IperfParser.Status;

/**
 * The rules by which IperfParser reads the report lines of fusion-iperf.
 */
public class IperfParserTest {
	/**
	 * The MSS line acts as an end marker: STATS_FINAL follows either on this line or on the
	 * summary line that comes after it.
	 */
	private static final String MSS = "MSS size 1448 bytes (MTU 1500 bytes, ethernet)";
	private final IperfParser parser = new IperfParser(LoggerFactory.getLogger(IperfParserTest.class));

	/**
	 * Builds a report line whose sixth field is the connection, the seventh the interval id (0 for
	 * the summary of the run) and the eighth the interval. Bytes, bits per second and the RTT in
	 * microseconds follow.
	 */
	private static String line(int connection, int intervalId, String interval, long bytes, long bitsPerSecond,
			int rttMicroseconds) {
		return "20261216120000,127.0.0.2,4000" + connection + ",127.0.0.1,5201," + connection + "," + intervalId
				+ "," + interval + "," + bytes + "," + bitsPerSecond + ",1," + rttMicroseconds + ",1,100";
	}

	@Test
	public void oneConnectionReportsEverySecondThenTheSummaryAfterTheMss() {
		parser.reset(1, 0, 1);
		assertEquals(Status.STATS_SECOND, parser.parsing(line(1, 1, "0.0-1.0", 1000, 8000000, 200)));
		assertEquals(Status.STATS_SECOND, parser.parsing(line(1, 2, "1.0-2.0", 3000, 24000000, 400)));
		EngineIperfResults result = parser.getSecondResult();
		assertEquals(VTSResultStateEnum.RUNNING, result.getState());
		assertEquals(2, result.getSequenceNumber());
		// 24 Mbit/s is the 24000000 bit/s of the second line. The average throughput is (8 + 24) /
		// 2 = 16, the total is 1000 + 3000 = 4000 bytes, and the RTD average is (200 + 400) / 2
		// microseconds = 0.3 ms.
		assertEquals(24.0f, result.getThroughputCur(), 0.001f);
		assertEquals(24.0f, result.getThroughputPeak(), 0.001f);
		assertEquals(16.0f, result.getThroughputAvg(), 0.001f);
		assertEquals(4000, result.getTotalTxBytes());
		assertEquals(0.3f, result.getRtdAvg(), 0.001f);

		// The summary line produces no result yet but sets the current throughput to 0 in the
		// result already returned, so getSecondResult hands out the same object each time.
		assertEquals(Status.SKIP, parser.parsing(line(1, 0, "0.0-2.0", 4000, 16000000, 300)));
		assertEquals(0.0f, result.getThroughputCur(), 0.001f);
		assertEquals(Status.STATS_FINAL, parser.parsing(MSS));
	}

	@Test
	public void summaryAfterTheMssIsFinalAtOnce() {
		parser.reset(1, 0, 1);
		parser.parsing(line(1, 1, "0.0-1.0", 1000, 8000000, 200));
		assertEquals(Status.SKIP, parser.parsing(MSS));
		assertEquals(Status.STATS_FINAL, parser.parsing(line(1, 0, "0.0-1.0", 1000, 8000000, 200)));
	}

	@Test
	public void severalConnectionsAreAddedUpOnceEveryConnectionReported() {
		parser.reset(2, 0, 1);
		assertEquals(Status.SKIP, parser.parsing(line(1, 1, "0.0-1.0", 1000, 8000000, 200)));
		assertEquals(Status.STATS_SECOND, parser.parsing(line(2, 1, "0.0-1.0", 2000, 16000000, 400)));
		EngineIperfResults result = parser.getSecondResult();
		assertEquals(1, result.getSequenceNumber());
		// The two connections add up: 8 + 16 = 24 Mbit/s and 1000 + 2000 = 3000 bytes, and the RTD
		// is the mean of 0.2 ms and 0.4 ms.
		assertEquals(24.0f, result.getThroughputCur(), 0.001f);
		assertEquals(3000, result.getTotalTxBytes());
		assertEquals(0.3f, result.getRtdCur(), 0.001f);

		assertEquals(Status.SKIP, parser.parsing(line(1, 2, "1.0-2.0", 1000, 8000000, 200)));
		assertEquals(Status.STATS_SECOND, parser.parsing(line(2, 2, "1.0-2.0", 1000, 8000000, 200)));
		result = parser.getSecondResult();
		assertEquals(2, result.getSequenceNumber());
		// The total carries over from second to second: 3000 + 1000 + 1000 = 5000.
		assertEquals(5000, result.getTotalTxBytes());

		assertEquals(Status.SKIP, parser.parsing(line(1, 0, "0.0-2.0", 2000, 8000000, 200)));
		assertEquals(Status.SKIP, parser.parsing(line(2, 0, "0.0-2.0", 3000, 12000000, 300)));
		assertEquals(Status.STATS_FINAL, parser.parsing(MSS));
		// The final result takes the sequence number after the two per-second results.
		assertEquals(3, parser.getSecondResult().getSequenceNumber());
	}

	@Test
	public void errorLinesNameTheFaultAndWarningsArePassedOver() {
		String[][] cases = { { "tcp connect failed: Connection refused", "TCP_CONNECTION_REFUSED" },
				{ "listener bind failed: Address already in use", "TCP_CONNECTION_REFUSED" },
				{ "read failed: Connection reset by peer", "UDP_READ_ERROR" },
				{ "iperf: ignoring extra argument", "FAILED_TO_START_TCP_TRAFFIC" } };
		for (String[] errorCase : cases) {
			parser.reset(1, 0, 1);
			assertEquals(Status.ERROR, parser.parsing(errorCase[0]));
			assertEquals(errorCase[1], parser.getSecondResult().getMessage());
		}
		parser.reset(1, 0, 1);
		assertEquals(Status.SKIP, parser.parsing("WARNING: delay too large"));
		assertEquals(Status.SKIP, parser.parsing("poor results expected"));
		assertEquals("", parser.getSecondResult().getMessage());
	}
}
