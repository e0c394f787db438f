/*
 * Holds the layer 2 settings of a stream and is written as JSON from its private fields. Each
 * field has a setter but no getter.
 */
package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * Layer 2 part of a stream's configuration.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class EngineL2StreamConfig {
	public enum FrameType {
		DIX
	}

	public enum Tagging {
		UNTAGGED("untagged");

		private final String value;

		Tagging(String value) {
			this.value = value;
		}

		/**
		 * The tagging whose name is value, or null.
		 */
		public static Tagging fromString(String value) {
			// Compares value against each constant's text, ignoring case, so "Untagged" and
			// "UNTAGGED" both map to UNTAGGED. Unmatched text and null both give null.
			for (Tagging tagging : values()) {
				if (tagging.value.equalsIgnoreCase(value)) {
					return tagging;
				}
			}
			return null;
		}
	}

	private FrameType frameType;
	private String destinationMac = "";
	private int etherType;
	private int frameSize;
	private Tagging tagging;

	public void setFrameType(FrameType frameType) {
		this.frameType = frameType;
	}

	public void setDestinationMac(String destinationMac) {
		this.destinationMac = destinationMac;
	}

	public void setEtherType(int etherType) {
		this.etherType = etherType;
	}

	public void setFrameSize(int frameSize) {
		this.frameSize = frameSize;
	}

	public void setTagging(Tagging tagging) {
		this.tagging = tagging;
	}
}
