/*
 * Checked exception whose only state is the reason string, which is passed on as its message.
 */
package torlanix.vts.engine;

import java.io.Serializable;

public class TestEngineFailureException extends Exception implements Serializable
{
	private static final long		serialVersionUID	= 7376612326586982935L;

	public TestEngineFailureException(String reason)
	{
		super(reason);
	}
}
