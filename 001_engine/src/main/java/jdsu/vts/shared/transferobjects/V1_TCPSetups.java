/*
 * Holds a setup in the old API's flat form and converts from the current TCP setup;
 * EngineTCPSetups converts the other way through the getters here. Jackson reads and writes the
 * private fields, and the no-argument constructor lets it create an empty instance first.
 */
package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * A TCP test setup in the form of the old (v1) API: one stream a controller.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class V1_TCPSetups {
	private int sequenceNumber;
	private VTSConfigStateEnum state;
	private EngineIperfSetups.Mode mode;
	private EngineIperfSetups.Direction direction;
	private int connections;
	private int serverPort;
	private int txTime;
	/**
	 * The strings start empty, so a v1 setup read from JSON without addresses holds empty strings,
	 * not null.
	 */
	private String remoteIp = "";
	private String localIp = "";
	private int windowSize;
	private int mss;
	private int tos;

	public V1_TCPSetups() {
	}

	/**
	 * Copies the twelve fields the old form has. delayStart, gatewayIP and engineBIp of the
	 * current setup are dropped.
	 */
	public V1_TCPSetups(EngineTCPSetups setup) {
		sequenceNumber = setup.getSequenceNumber();
		state = setup.getState();
		mode = setup.getMode();
		direction = setup.getDirection();
		connections = setup.getConnections();
		serverPort = setup.getServerPort();
		txTime = setup.getTxTime();
		remoteIp = setup.getRemoteIp();
		localIp = setup.getLocalIp();
		windowSize = setup.getWindowSize();
		mss = setup.getMss();
		tos = setup.getTos();
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public VTSConfigStateEnum getState() {
		return state;
	}

	public EngineIperfSetups.Mode getMode() {
		return mode;
	}

	public EngineIperfSetups.Direction getDirection() {
		return direction;
	}

	public int getConnections() {
		return connections;
	}

	public int getServerPort() {
		return serverPort;
	}

	public int getTxTime() {
		return txTime;
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public int getWindowSize() {
		return windowSize;
	}

	public int getMss() {
		return mss;
	}

	public int getTos() {
		return tos;
	}
}
