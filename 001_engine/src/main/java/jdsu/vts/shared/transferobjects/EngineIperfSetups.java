/*
 * Carries the parameters of one test stream through plain getters and setters; the address strings
 * start empty rather than null. V1_TCPSetups and EngineTCPSetups convert to and from it field by
 * field, and clone and toString let a setup be copied and printed.
 */
package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Setup of one test stream. The engines cast every setup to EngineTCPSetups, so JSON is read into
 * that class.
 */
@JsonDeserialize(as = EngineTCPSetups.class)
public class EngineIperfSetups implements Cloneable {

	public enum Mode {
		CLIENT, SERVER
	}

	public enum Direction {
		UPSTREAM, DOWNSTREAM, BIDIRECTIONAL
	}

	private int sequenceNumber;
	/**
	 * START or STOP; it stays null until a setter or the JSON sets it.
	 */
	private VTSConfigStateEnum state;
	private Mode mode;
	private Direction direction;
	private int connections;
	private int delayStart;
	private int serverPort;
	private int txTime;
	/**
	 * The addresses start as empty strings, so until they are set, toString and the JSON show ""
	 * rather than null.
	 */
	private String remoteIp = "";
	private String localIp = "";
	private String gatewayIP = "";
	private String engineBIp = "";

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public VTSConfigStateEnum getState() {
		return state;
	}

	public void setState(VTSConfigStateEnum state) {
		this.state = state;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public int getConnections() {
		return connections;
	}

	public void setConnections(int connections) {
		this.connections = connections;
	}

	public int getDelayStart() {
		return delayStart;
	}

	public void setDelayStart(int delayStart) {
		this.delayStart = delayStart;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public int getTxTime() {
		return txTime;
	}

	public void setTxTime(int txTime) {
		this.txTime = txTime;
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public String getGatewayIP() {
		return gatewayIP;
	}

	public void setGatewayIP(String gatewayIP) {
		this.gatewayIP = gatewayIP;
	}

	public String getEngineBIp() {
		return engineBIp;
	}

	public void setEngineBIp(String engineBIp) {
		this.engineBIp = engineBIp;
	}

	/**
	 * Copies field by field and keeps the runtime class, so cloning an EngineTCPSetups yields an
	 * EngineTCPSetups that still has its window size, MSS and TOS.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Lists every field of this class. EngineTCPSetups places this whole text after its own three
	 * fields.
	 */
	@Override
	public String toString() {
		return "EngineIperfSetups [sequenceNumber=" + sequenceNumber + ", state=" + state + ", mode=" + mode
				+ ", direction=" + direction + ", connections=" + connections + ", delayStart=" + delayStart
				+ ", serverPort=" + serverPort + ", txTime=" + txTime + ", remoteIp=" + remoteIp
				+ ", localIp=" + localIp + ", gatewayIP=" + gatewayIP + ", engineBIp=" + engineBIp + "]";
	}
}
