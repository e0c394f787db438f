/*
 * Carries one CPU and memory sample. It has setters only, so Jackson writes its private fields
 * directly, as the field visibility ANY allows.
 */
package jdsu.vts.shared.transferobjects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * CPU usage (0 to 1) and free memory in megabytes.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class CpuState extends SystemState {
	private double cpuUsage;
	private float memFree;

	public void setCpuUsage(double cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	public void setMemFree(float memFree) {
		this.memFree = memFree;
	}
}
