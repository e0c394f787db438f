/*
 * Wraps a single ON or OFF switch for JSON. If it is never set, sendPing stays null.
 */
package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * Whether a stream pings its destination.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class EngineL3StreamPing {
	private OnOff sendPing;

	public void setSendPing(OnOff sendPing) {
		this.sendPing = sendPing;
	}
}
