/*
 * Carries the engine's test mode as JSON from the private field. TX_AND_RX is the only value, and
 * if it is never set the field stays null.
 */
package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * The test engine's global configuration: its test mode.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class EngineVersion {
	public enum TestMode {
		TX_AND_RX
	}

	private TestMode testMode;

	public void setTestMode(TestMode testMode) {
		this.testMode = testMode;
	}
}
