package jdsu.vts.shared.transferobjects;

/**
 * A state of the system that a controller collects: see ProcState and CpuState.
 */
public class SystemState {
}
