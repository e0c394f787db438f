/*
 * Holds the layer 3 addresses of a stream as strings for JSON. Each starts empty rather than null,
 * so an unset address is written as an empty string.
 */
package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * Layer 3 part of a stream's configuration.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class EngineL3StreamConfig {
	private String destinationIp = "";
	private String sourceIp = "";
	private String defaultGateway = "";
	private String subnetMask = "";

	public void setDestinationIp(String destinationIp) {
		this.destinationIp = destinationIp;
	}

	public void setSourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
	}

	public void setDefaultGateway(String defaultGateway) {
		this.defaultGateway = defaultGateway;
	}

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}
}
