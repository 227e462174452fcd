/*
 * Receives messages through processRecord and puts each one onto the MsgBuffer given at
 * construction. When the oracle.goldengate.messaging.vam.file system property is true, it also
 * logs each message to its own local file first.
 */
package oracle.goldengate.messaging;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import oracle.goldengate.datasource.DsConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VamClientJNI implements VamClient
{
	private static final Logger logger = LoggerFactory.getLogger(VamClientJNI.class);
	private final MsgBuffer buf;
	public static final Boolean writeDebugFile = Boolean.getBoolean("oracle.goldengate.messaging.vam.file");
	private final PrintWriter testFile;
	private final String testFileName = "out-test-received-buffered.txt";
	
	public VamClientJNI(final MsgBuffer m, DsConfiguration config)
	{
		logger.debug("create VAM client JNI interface");
		buf = m;
		// Output test file (if debugging)
		PrintWriter f = null;
		if (writeDebugFile)	
		{
			try
			{
				f = new PrintWriter(new FileWriter(testFileName));
			} catch (IOException e)
			{
				logger.warn("Couldn't open test output file: " + e);
			}
		}
		testFile = f;
	}

	
	/* (non-Javadoc)
	 * @see oracle.goldengate.messaging.VamClient#processRecord(oracle.goldengate.messaging.Msg)
	 */
	@Override
	public synchronized void processRecord(Msg m)
	{	
		if (logger.isDebugEnabled()) logger.debug("put msg onto buffer: " + m);
		
		if (testFile != null)
		{
			// Written and flushed before buf.put, so the file already shows the message if the put
			// blocks or fails.
			testFile.println(m);
			if (logger.isTraceEnabled()) testFile.println(m.getText());
			testFile.flush();
		}
		
		buf.put(m);
	}
}
