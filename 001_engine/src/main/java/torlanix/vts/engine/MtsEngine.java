/*
 * Runs one TrueSpeed test engine for a test id, on a base engine built from the callback's
 * internal IP and a fixed port. start() stops any earlier run, configures the interface and
 * TrueSpeed, starts it, and submits a reader task to the executor, then sets the volatile state to
 * CLIENT or SERVER. The reader polls updateResult() about once a second; updateResult() reads
 * TrueSpeed results, numbers them and pushes them to the callback, until a final result, a read
 * failure or a state change ends polling. stop() pushes a final result and retries
 * stopTruespeed(), and it shares the state and counters with the reader thread.
 */
package torlanix.vts.engine;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import jdsu.vts.shared.transferobjects.EngineIperfSetups;
import jdsu.vts.shared.transferobjects.EngineTCPResults;
import jdsu.vts.shared.transferobjects.VTSResultStateEnum;

import org.slf4j.Logger;

public class MtsEngine extends MtsEngineBase implements Engine {
	private Logger logger;
	private SystemInfo sysInfo;
	private ExecutorService executor;
	private TcpCallbacks updateResultCallback;
	private String testId;
	/**
	 * Volatile because the reader task on an executor thread reads and writes it alongside the
	 * caller's thread.
	 */
	private volatile State state;
	private EngineIperfSetups mySetups;
	/**
	 * Connections seen in the last pushed result; a drop from above zero to zero marks the test
	 * complete.
	 */
	private int prevEstablishedConnections;
	/**
	 * Number of the last result pushed to the callback; 0 means none since start(), so the first
	 * pushed result gets 1.
	 */
	private int reportSequenceNumber;

	/**
	 * start() moves READY to CLIENT or SERVER by setup mode, or to FAILED on error; the reader
	 * sets STOPPING just before calling stop(), which turns any non-running state back to READY.
	 */
	public static enum State {
		READY("READY"),
		SERVER("SERVER"),
		CLIENT("CLIENT"),
		STOPPING("STOPPING"),
		FAILED("FAILED");
		
		private String value;
		
		private State(String value) {
			this.value = value;
		}
		
		public String toString() {
			return value;
		}
	}

	private static final int MTS_ENGINE_PORT = 27080;

	public MtsEngine(Logger logger, SystemInfo sys, ExecutorService service, TcpCallbacks callback, String id) throws FailedToBuildEngineException {
		super (callback.getInternalIp(),MTS_ENGINE_PORT,id);
		
	    this.logger = logger;
	    sysInfo = sys;
	    executor = service;
	    updateResultCallback = callback;
	    testId = id;
	    state = State.READY;
	    mySetups = null;
	    try {
	    	initialize();
	    } catch (FailedToBuildEngineException e) {
	    	// Stops the started HTTP client and frees a test already allocated.
	    	destroy();
	    	throw e;
	    }
	    logger.info("MtsEngine created id="+id+", state=" + state.toString());
	}

	@Override
	public boolean start(EngineIperfSetups setups) {
		boolean ret = false;

		logger.info("start state=" + state.toString());
		// For FAILED or STOPPING, stop() just resets to READY; a running engine stays CLIENT or
		// SERVER if every stop attempt fails, so the steps below are skipped and false is
		// returned.
		if (state != State.READY) {
			logger.warn("Stop the previous iperf again!");
			try {
				stop();
			}
			catch (Exception e) {
				logger.warn("Stop previous engine failed!");
			}
		}

		if (state == State.READY) {
			try{
				configureInterface(setups);
				checkTxReady();
				configureTruespeed(setups);
			} catch(Exception e){
				logger.error("Interface configuration failed: "+e.getMessage()+", "+e);
				state = State.FAILED;
			}
		}

		if (state == State.READY) {
			logger.info("Starting iperf!"+setups.getMode());
			try{
				// Reset before the engine starts so numbering and completion detection begin fresh
				// for this run.
				prevEstablishedConnections = 0;
				reportSequenceNumber = 0;
				startTruespeed();
			} catch (Exception e) {
				logger.error("Interface configuration failed: "+e.getMessage()+", "+e);
				state = State.FAILED;
			}
		}
		
		if (state == State.READY) {
			mySetups = setups;
			try {
				// Submitted while the state is still READY; the task's initial 100 ms sleep gives
				// this method time to set CLIENT or SERVER before the task checks it.
				executor.submit(new readIperfCallable());
			} catch (Exception e) {
				logger.error("Cannot start the reader thread!");
			}
			
			if (setups.getMode() == EngineIperfSetups.Mode.CLIENT){
				state = State.CLIENT;
			} else {
				state = State.SERVER;
			}
			
			ret = true;
		}
		
	    logger.error("start completed. state="+state.toString());
		return ret;
	}

	@Override
	public String getIperfState() {
		// READY and STOPPING both report "Stopped".
		String iperfStateHolder = "Stopped";

		if (state == State.CLIENT || state == State.SERVER) {
			iperfStateHolder = "Running";
		} else if (state == State.FAILED) {
			iperfStateHolder = "Failed";
		}
		
		return iperfStateHolder;
	}

	@Override
	public boolean stop() {
		logger.info("stop state=" + state.toString());
		
		if (state != State.CLIENT && state != State.SERVER) {
			state = State.READY;
			logger.warn("There is no running engine with test id " + testId );
		} else {
			// updateResult only pushes this final result if the engine reports RUNNING with a
			// report already made or connections open, or if reading fails.
			updateResult(true, "stopped by workflow");
			int stopTry = 0;
			// At most six attempts; the first stopTruespeed() that doesn't throw is followed by a
			// one second pause and sets READY, leaving stopTry at 1, so the warning below means at
			// least one attempt threw.
			while (state != State.READY && stopTry < 6) {
				try {
					stopTruespeed();
					try {
						Thread.sleep(1000);
					}
					catch (Exception e) {
						logger.warn("sleep exception : "+e.getMessage());
					}
					state = State.READY;
				} catch (Exception e) {
					logger.warn("Cannot stop iperf engine: "+e.getMessage());
				}
				stopTry++;
			}
			if (stopTry >= 2)
				logger.warn("Tried to stop iperf more than once");
		}
		logger.info("stop completed. state="+state.toString());
		
		// False if every stop attempt failed and the engine is still running.
		return state == State.READY;
	}

	public class readIperfCallable implements Callable<String> {

		public readIperfCallable() {
			}

		@Override
		public String call() throws Exception {
			if (state == State.READY) {
					try {
						Thread.sleep(100);						
					} catch (Exception e) {
						logger.warn("sleep exception : "+e.getMessage());
					}
			}
			EngineTCPResults secondResult = null;
			if (state == State.CLIENT || state == State.SERVER) {
				// Poll results while the engine is running.
				mySetups.getSequenceNumber();
				// Repeat at 1 second intervals
				long nextMeasTime = System.currentTimeMillis() + 1000;
				// updateResult returns null only when reading the results failed, which ends
				// polling.
				while ((secondResult = updateResult(false, "")) != null) {						
					try {
						// With start t0, nextMeasTime is t0+1000, so the first delay is about 2000
						// ms; later, a poll at t0+2010 against t0+2000 sleeps 990 ms, ending on
						// whole seconds after t0.
						long delay = 1000 - (System.currentTimeMillis() - nextMeasTime);
						if (delay < 0)
							delay = 0;
						logger.debug("call: delay="+delay+", measTime="+nextMeasTime);
						nextMeasTime = nextMeasTime + 1000;
						Thread.sleep(delay);
					} catch (Exception e) {
						logger.warn("sleep exception : "+e.getMessage());
						break;
					}
					// Also stops on a final pushed result, which updateResult marks READY with a
					// nonzero sequence number.
					if ((state != State.SERVER && state != State.CLIENT)
							|| (secondResult.getState() == VTSResultStateEnum.READY &&
								secondResult.getSequenceNumber() != 0)) {
						break;
					}
				}
				if (secondResult != null) {
					logger.info("DEBUG: state="+(secondResult.getState()!=VTSResultStateEnum.READY)+", seqnum="+secondResult.getSequenceNumber());
				} else {
					logger.error("No second results");
				}
			}				
			logger.info("stop reading state=" + state.toString());
			// A client is stopped here, which pushes a final result and stops TrueSpeed; with no
			// result, STOPPING makes stop() only reset the state to READY; otherwise the state is
			// left as is.
			if (state == State.CLIENT) {
				stop();
				state = State.READY;
			} else if (secondResult == null) {
				state = State.STOPPING;
				stop();
			}

			logger.info("********Read iperf Engine -- Ends*******");
			return "ReadVtEngine--Ends";
		}
	}

	/**
	 * Synchronized since both the reader task and stop() call it. It returns the raw result
	 * without notifying the callback until results are RUNNING and a report or connection exists;
	 * otherwise it numbers the result, marks it final on request, completion or read failure,
	 * pushes it, and returns null after a failure.
	 */
	private synchronized EngineTCPResults updateResult(boolean isFinal, String msg) {
		logger.debug("updateResult state="+state.toString());
		boolean isFatal = false;

		EngineTCPResults secondResult = null;
		// A failure to read the results is treated as fatal
		try {
			secondResult = getTruespeedResults();
		}
		catch (Exception e) {
			isFatal = true;
			msg = e.getMessage();
			logger.warn("can't get truespeed results Exception="+msg);
		}

		if (secondResult == null) {
			// A failed or empty read still yields an object so the fields below can be read.
			secondResult = new EngineTCPResults();
		}
		VTSResultStateEnum resultState = secondResult.getState();
		int sequenceNumber = secondResult.getSequenceNumber();
		int establishedConnections = secondResult.getEstablishedConnections();
		int noOfFailedConnection = secondResult.getNoOfFailedConnection();
		logger.info("updateResult: state="+resultState.toString()+", seq="+sequenceNumber+", reportseq="+reportSequenceNumber+", connections="+establishedConnections+", failedConnection="+noOfFailedConnection);
		
		// Ignore requests until the first connection has started
		if (! isFatal && resultState != VTSResultStateEnum.RUNNING) {
			return secondResult;
		}

		if (! isFatal && reportSequenceNumber == 0 && establishedConnections == 0) {
			return secondResult;
		}

		// Example: connections 4, 4, then 0 give reports 1, 2 and 3, and the third is final with
		// "test completed".
		secondResult.setSequenceNumber(++reportSequenceNumber);
		
		// When the last connections are all gone, the test is complete
		if (prevEstablishedConnections > 0 && establishedConnections == 0) {
			isFinal = true;
			msg = "test completed";
		}
		prevEstablishedConnections = establishedConnections;

		if (isFinal || isFatal) {
			// An empty message marks a normal end as READY with the given text; a message already
			// set makes it FAILED, numbered one past reportSequenceNumber, which itself is not
			// advanced.
			if (secondResult.getMessage().isEmpty()) {
				secondResult.setState(VTSResultStateEnum.READY); 
				if (! msg.isEmpty()) {
					secondResult.setMessage(msg);
				}
			} else {
				secondResult.setSequenceNumber(secondResult.getSequenceNumber()+1);
				secondResult.setState(VTSResultStateEnum.FAILED); 
			}
			logger.info("updating last result - " + testId + " : " + secondResult.getSequenceNumber() + " : " + secondResult.getState() + " : " + msg);
		} else {
			logger.info("updating second result - " + testId + " : " + secondResult.getSequenceNumber() + " : " + secondResult.getState());
		}

		updateResultCallback.update(secondResult);
		
		logger.info("updateResult completed. state="+state.toString());

		if (isFatal) {
			// The null return ends the reader's polling loop.
			secondResult = null;
		}
		return secondResult;
	}

	@Override
	public String toString() {
		return "Engine [sysInfo=" + sysInfo + ", executor=" + executor
				+ ", updateResultCallback=" + updateResultCallback + ", testId="
				+ testId + ", state=" + state + ", mySetups=" + mySetups + "]";
	}

}
