package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * State of a test on the test engine: link UP or DOWN, transmit ready YES or NO.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class EngineStats {
	private String linkStatus = "";
	private String txReady = "";

	public String getLinkStatus() {
		return linkStatus;
	}

	public String getTxReady() {
		return txReady;
	}
}
