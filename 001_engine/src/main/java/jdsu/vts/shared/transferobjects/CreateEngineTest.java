package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * Allocation of a test on the test engine; the engine answers it with the new test id.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class CreateEngineTest {
	public enum Layer {
		L4
	}

	private int id;
	private Layer layer;
	private int workflowId;
	private String app = "";

	private CreateEngineTest() {
	}

	public CreateEngineTest(Layer layer, int workflowId) {
		this.layer = layer;
		this.workflowId = workflowId;
	}

	public int getId() {
		return id;
	}

	public void setApp(String app) {
		this.app = app;
	}
}
