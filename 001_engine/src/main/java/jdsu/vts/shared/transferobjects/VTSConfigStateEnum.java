package jdsu.vts.shared.transferobjects;

/**
 * Requested state of a test setup: START runs it, STOP stops every engine of the controller.
 */
public enum VTSConfigStateEnum {
	START, STOP
}
