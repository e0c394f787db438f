/*
 * Groups the layer 2, layer 3 and ping parts of a stream with its burst size in kilobytes. Jackson
 * writes the private fields, and any part that is not set stays null.
 */
package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * Configuration of a stream on the test engine.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class EngineStreamConfig {
	private EngineL2StreamConfig layer2Config;
	private double burstKbytes;
	private EngineL3StreamConfig layer3Config;
	private EngineL3StreamPing layer3Ping;

	public void setLayer2Config(EngineL2StreamConfig layer2Config) {
		this.layer2Config = layer2Config;
	}

	public void setBurstKbytes(double burstKbytes) {
		this.burstKbytes = burstKbytes;
	}

	public void setLayer3Config(EngineL3StreamConfig layer3Config) {
		this.layer3Config = layer3Config;
	}

	public void setLayer3Ping(EngineL3StreamPing layer3Ping) {
		this.layer3Ping = layer3Ping;
	}
}
