/*
 * Carries the engine's truespeed configuration as JSON from private fields, which are set one by
 * one and never read back here. mode and direction are plain strings, so the constants below give
 * the spellings to use.
 */
package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * Configuration of the TCP throughput (truespeed) test on the test engine.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class TruespeedMtsConfigs {
	/**
	 * CLIENT and SERVER are the values for mode, and UPSTREAM and DOWNSTREAM the values for
	 * direction. The setters pass any other string on without checking it.
	 */
	public static final String CLIENT = "client";
	public static final String SERVER = "server";
	public static final String UPSTREAM = "upstream";
	public static final String DOWNSTREAM = "downstream";

	/**
	 * Like the other strings, this starts empty, so the JSON carries null for it only if a setter
	 * passes null.
	 */
	private String mode = "";
	private int numberOfconnections;
	private String targetServerAddress = "";
	private String direction = "";
	private int transmitTime;
	private int port;
	private int tcpMaxSegmentSize;
	private int windowSize;
	private int fullTosBits;

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setNumberOfconnections(int numberOfconnections) {
		this.numberOfconnections = numberOfconnections;
	}

	public void setTargetServerAddress(String targetServerAddress) {
		this.targetServerAddress = targetServerAddress;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setTransmitTime(int transmitTime) {
		this.transmitTime = transmitTime;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTcpMaxSegmentSize(int tcpMaxSegmentSize) {
		this.tcpMaxSegmentSize = tcpMaxSegmentSize;
	}

	public void setWindowSize(int windowSize) {
		this.windowSize = windowSize;
	}

	public void setFullTosBits(int fullTosBits) {
		this.fullTosBits = fullTosBits;
	}
}
