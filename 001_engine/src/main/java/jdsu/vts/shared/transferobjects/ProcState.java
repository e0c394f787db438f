/*
 * Describes the host as a controller's system state. Processor, OS, memory and host name are set
 * through setters, while the interface and process lists are filled through their getters. Jackson
 * writes the private fields.
 */
package jdsu.vts.shared.transferobjects;

import java.util.ArrayList;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * The host: processor, operating system, memory, network interfaces and running processes.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class ProcState extends SystemState {
	private int cpuNum;
	private String cpuModel = "";
	private String cpuVendor = "";
	private String osName = "";
	private String osVersion = "";
	private String osArch = "";
	private long ramTotal;
	private String hostName = "";
	private int processes;
	/**
	 * The list is final and created empty, so it is never null. Callers fill the list that
	 * getInterfaces returns instead of replacing it.
	 */
	private final ArrayList<ClientInterface> interfaces = new ArrayList<>();
	/**
	 * Filled the same way through getProcessDescripts. processes is a separate count that is set
	 * apart from this list, and the code does not tie the two together.
	 */
	private final ArrayList<String> processDescripts = new ArrayList<>();

	public void setCpuNum(int cpuNum) {
		this.cpuNum = cpuNum;
	}

	public void setCpuModel(String cpuModel) {
		this.cpuModel = cpuModel;
	}

	public void setCpuVendor(String cpuVendor) {
		this.cpuVendor = cpuVendor;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getOsArch() {
		return osArch;
	}

	public void setOsArch(String osArch) {
		this.osArch = osArch;
	}

	public void setRamTotal(long ramTotal) {
		this.ramTotal = ramTotal;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setProcesses(int processes) {
		this.processes = processes;
	}

	public ArrayList<ClientInterface> getInterfaces() {
		return interfaces;
	}

	public ArrayList<String> getProcessDescripts() {
		return processDescripts;
	}
}
