package torlanix.vts.engine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import jdsu.vts.shared.transferobjects.EngineIperfResults;
import jdsu.vts.shared.transferobjects.EngineIperfSetups;
import jdsu.vts.shared.transferobjects.VTSResultStateEnum;

import org.slf4j.Logger;

/**
 * Runs one iperf process per test. start() moves the engine from READY to SERVER or CLIENT. The
 * reader thread then moves it to READY (client) or STOPPING (server), and stop() brings it back to
 * READY.
 */
public class IperfEngine implements Engine {
	private Logger logger;
	private SystemInfo sysInfo;
	private ExecutorService executor;
	private TcpCallbacks updateResultCallback;
	private String testId;
	// state of iperf process
	private volatile State state;
	// test setups
	private EngineIperfSetups mySetups;
	// Iperf process and parser
	private IperfProcess iperfProcess;
	private IperfParser iperfParser;

	// state
	public enum State {
		READY, SERVER, CLIENT, STOPPING
	}
	
	public IperfEngine(Logger log, SystemInfo sys, ExecutorService service, TcpCallbacks callback, String id) {
		logger = log;
		sysInfo = sys;
		executor = service;
		updateResultCallback = callback;
		testId = id;
		state = State.READY;
		mySetups = null;
		// iperf process
		iperfProcess = new IperfProcess(logger, sysInfo.getIperfPath(),
				callback.getInterfaceName(), callback.getInternalIp());
		// iperf parser
		iperfParser = new IperfParser(logger);
	}

	@Override
	public void destroy() {
		// currently there is no action when destroy
	}

	/**
	 * Implement a worker thread to consume the iperf output
	 * 
	 */
	public class readIperfCallable implements Callable<String> {
		@Override
		public String call() throws Exception {
			if (iperfProcess.getRunningProcess() != null) {
				// the iperf output is read from its file
				if ( iperfProcess.getFileName().isEmpty() ) {
					logger.info("Failed, no file");
					return "Failed, no file";
				}
				
				BufferedReader input = null;
				// The output file may not exist yet, so opening is retried every 500 ms for up to
				// 180 s, about 360 tries. If it never opens, input stays null and the read loop is
				// skipped.
				long readStartTime = System.currentTimeMillis();
				// wait up to 180 seconds for the output file to become readable
				while ((System.currentTimeMillis() - readStartTime)/1000 <= 180) {
					try {
						FileInputStream fr = new FileInputStream( iperfProcess.getFileName() );
						input = new BufferedReader( new InputStreamReader(fr, StandardCharsets.US_ASCII) );
						break;
					} catch (Exception e){
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							logger.error(e1.getMessage());
						}
						continue;
					}	
				}
				
				String line = "";
				// The read loop runs while iperf is alive or the engine is a client. It also keeps
				// going until the second result is READY with a nonzero sequence number; sequence
				// 0 means nothing has been reported yet.
				boolean breakWhile=false;
				
				// reset the iperf parser for the new test sequence
				int streamId = mySetups.getSequenceNumber();
				// The parser must be reset with this test's connections, delay start and sequence
				// number before it sees any line.
				iperfParser.reset(mySetups.getConnections(), mySetups.getDelayStart(), streamId);
				iperfParser.setDirection(mySetups.getDirection());
				
				// loop and read engines output until there is nothing left
				while ( (input != null)
						&& (iperfProcess.getRunningProcess() != null || state == State.CLIENT)
						&& (iperfParser.getSecondResult().getState() != VTSResultStateEnum.READY || iperfParser.getSecondResult().getSequenceNumber() == 0)) {
					try {
						if ( (line = input.readLine()) != null )  {
							// A line with fewer than 14 comma fields is treated as cut off
							// mid-write. After 200 ms the next read, if any, is appended to it.
							if (line.split(",").length < 14) {
								// wait for next line
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) { }
	
								// read next line and let parser to append 
								String rest = input.readLine();
								if (rest != null) {
									line += rest;
								}
							}
							// log iperf output to debug
							logger.info(line);
							
							// parse this line of iperf output
							switch(iperfParser.parsing(line)) {
							case STATS_SECOND:
								updateResult(false, "");
								break;
							case STATS_FINAL:
								// handle the final IPERF stats 
								updateResult(true, "test completed");
								break;
							case ERROR:
								// This is an error report from the Engine process
								breakWhile=true;
								updateResult(true, "test encounter error");
								break;
							default:
								break;
							}
							
							if ( breakWhile == true ) {
								break;
							}
						} else {
							// give the CPU cycles up
							try {
								// A null from readLine only means no new data has been written
								// yet, so the file is polled every 150 ms.
								Thread.sleep(150);
							} catch (InterruptedException e) { }
						}
					} catch (Exception e) {
						// Engine process has exited or was terminated, output an error message
						logger.warn("iperf engine exited : " + e.getMessage());
						updateResult(true, e.getMessage());
						break;
					}
					Thread.yield();
				}
				
				// log why the reading loop ended
				logger.info( "DEBUG: iperfProcess=" + (iperfProcess.getRunningProcess() != null) +
						", state=" + (iperfParser.getSecondResult().getState() != VTSResultStateEnum.READY) + 
						", seqnum=" + iperfParser.getSecondResult().getSequenceNumber() );

				// log the remaining output
				try {
					while ( ( input != null ) && (( line = input.readLine()) != null )) {
						logger.info(line);
					}					
				} catch ( Exception e ) {
					logger.warn("Read exception: " + e.getMessage());
				}
				
				// close the stream
				try {
					if ( input != null ) input.close();

				} catch (IOException e) {
					logger.error("Cannot close stream : " + e.getMessage());
				}
				
			}
			
			// A client kills iperf itself and returns to READY. A server goes to STOPPING, which
			// start() treats as busy and answers with stop().
			if (state == State.CLIENT) {
				// kill iperf if this (client) is the source of shutdown
				iperfProcess.destroy();
				state = State.READY;
			} else {
				state = State.STOPPING;
			}
			// complete executing
			logger.info("********Read iperf Engine -- Ends*******");
			return "ReadVtEngine--Ends";
		}
	}
	
    /**
     * start the iperf engine.
     * 
     * @param setups
     *            the test setups
     */
    @Override
	public boolean start(EngineIperfSetups setups) {
		boolean ret = false;
		logger.warn("iperfProc start state " + String.valueOf(state));
		// A new test runs only if stop() has brought the state back to READY.
		if (state != State.READY) {
			logger.warn("Stop the previous iperf again!");
			try {
				stop();
			} catch (Exception e) {
				logger.warn("Stop previous engine failed!");
			}
		}
		if (state == State.READY) {
			logger.info( "Starting iperf!" + setups.getMode());
			// mySetups must be set before the reader is submitted, because the reader uses it to
			// reset the parser.
			if (iperfProcess.start(setups) != null) {
				// remember setups
				mySetups = setups;
				// start reading stream from iperf process
				try{
				    executor.submit(new readIperfCallable());
				} catch (Exception e) {
					logger.error("Cannot start the reader thread!");
				}
				// set engine state
				if ( setups.getMode() == EngineIperfSetups.Mode.CLIENT ) {
					state = State.CLIENT;
				} else {
					state = State.SERVER;
				}
				
				ret = true;
			}
		}
		
		return ret;
	}

	@Override
	public String getIperfState() {
		String iperfStateHolder = "Stopped";
		long id;
		// Any positive process id is reported as "Running-<id>", e.g. "Running-4321".
		if(( id = iperfProcess.getRunningProcessID()) > 0){
			iperfStateHolder = "Running-" + id;
		}
		return iperfStateHolder;
	}
	
	/**
	 * Implement logic to stop iperf engine
	 *
	 */
	public class stopIperfRunnable implements Runnable {
		/**
		 * implement logic to stop engine
		 */
		@Override
		public void run() {
			logger.warn("stopIperfRunnable run to stop iperfProcess..");
			if(iperfProcess.stop()) {
				state = State.READY;
			}
		}
	}
	
	@Override
	public boolean stop( ) {
		if ( iperfProcess.getRunningProcess( ) != null) {
			// report termination
			updateResult(true, "stopped by workflow");
			
			int stopTry;
			// Up to 6 stop attempts are made, 1 s apart, so a stop can take about 6 s. Each
			// attempt sets READY only if iperfProcess.stop() succeeds, and the loop ends as soon
			// as the state is READY.
			for (stopTry = 0; state != State.READY && stopTry < 6; stopTry++) {
				try {
					//execute the iperf thread(runnable task) to stop the iperf process
					executor.execute(new stopIperfRunnable());
					try{
						Thread.sleep(1000);
					}catch(Exception e) {
						logger.warn("sleep exception : " + e.getMessage());
					}
					
				} catch (Exception e) {
					logger.warn("Cannot start killing iperf thread: " + e.getMessage());
				}
			}
			if (stopTry >= 2) {
				logger.warn("Tried to stop iperf more than once");
			}
		} else {
			// With no process running, any leftover state is forced back to READY.
			if ( state != State.READY ) {
				state = State.READY;	// sanity that iperf state is correct
			}
			logger.warn("There is no process running for this engine with test id " + testId);
		}
		// False if every stop attempt failed and the engine is still running.
		return state == State.READY;
	}
	
	/**
	 * update the test result and notify manager
	 * @param isFinal: false means partial result, true means final
	 */
	private boolean updateResult(boolean isFinal, String msg) {
		EngineIperfResults secondResult = iperfParser.getSecondResult();
		if (secondResult == null) {
			secondResult = new EngineIperfResults();
		}
		// Results are sent only while the second result is neither READY nor FAILED, or while its
		// sequence number is still 0. After a final result has gone out, later calls return false.
		if ( secondResult.getState() != VTSResultStateEnum.READY && secondResult.getState() != VTSResultStateEnum.FAILED || 
			 secondResult.getSequenceNumber() == 0 ) {
			if (isFinal) {
				// check if there is an error that need report
				if (secondResult.getMessage().isEmpty()) {
					secondResult.setState(VTSResultStateEnum.READY);	// successful completion
					secondResult.setMessage(msg);
				} else {
					secondResult.setSequenceNumber(secondResult.getSequenceNumber()+1);
					secondResult.setState(VTSResultStateEnum.FAILED);
				}
				logger.info( "- updating last result - " + testId + " : " + secondResult.getSequenceNumber() + " : " + secondResult.getState() + " : " + msg);
			} else {
				logger.info( "- updating second result - " + testId + " : " + secondResult.getSequenceNumber() + " : " + secondResult.getState());
			}
			updateResultCallback.update(secondResult);
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "Engine [sysInfo=" + sysInfo + ", executor=" + executor
				+ ", updateResultCallback=" + updateResultCallback
				+ ", testId=" + testId + ", state=" + state + ", mySetups="
				+ mySetups + ", iperfProcess=" + iperfProcess
				+ ", iperfParser=" + iperfParser + "]";
	}
}
