package jdsu.vts.shared.transferobjects;

/**
 * A switch of the test engine's configuration.
 */
public enum OnOff {
	ON, OFF
}
