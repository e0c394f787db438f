/*
 * Checked exception that carries only a message and is thrown when a controller cannot be built.
 */
package torlanix.vts.engine.controller;

import java.io.Serializable;

public class FailedToBuildControllerException extends Exception implements Serializable {
	private static final long serialVersionUID = 7376612326586982935L;

	public FailedToBuildControllerException(final String reason) {
		super(reason);
	}
}
