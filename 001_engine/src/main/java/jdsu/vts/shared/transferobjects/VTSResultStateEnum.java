package jdsu.vts.shared.transferobjects;

/**
 * State carried by a result: RUNNING while a test reports, READY once it ended well, FAILED once
 * it ended with an error.
 */
public enum VTSResultStateEnum {
	INITIALIZING, READY, RUNNING, FAILED
}
