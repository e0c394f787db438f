package torlanix.vts.engine;

import java.io.Serializable;

/**
 * Checked exception thrown when an engine cannot be set up; the message carries the reason.
 */
public class FailedToBuildEngineException extends Exception implements Serializable
{
	private static final long		serialVersionUID	= 7376612326586982935L;

	public FailedToBuildEngineException(String reason)
	{
		super(reason);
	}
}
