package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * Statistics of a test on the test engine; its iperf part holds the truespeed results.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class EngineStreamResults {
	private TruespeedMtsResults iperf;

	public TruespeedMtsResults getIperf() {
		return iperf;
	}
}
