package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * Allocation of a stream in a test on the test engine.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class CreateEngineStream {
	private int testId;

	public void setTestId(int testId) {
		this.testId = testId;
	}
}
