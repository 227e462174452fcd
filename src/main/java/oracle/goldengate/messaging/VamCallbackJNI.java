/*
 * Passes each VAM callback through to VamCallback, adding debug logging around it. When the
 * oracle.goldengate.messaging.vam.file system property is true, it also copies every delivered
 * message to a local file, adding the message text when trace is on. The file is opened in the
 * constructor, written and flushed in getRecord, and closed in close.
 */
package oracle.goldengate.messaging;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VamCallbackJNI extends VamCallback
{
	private static final Logger	logger		= LoggerFactory.getLogger(VamCallbackJNI.class);
	private static final boolean debugEnabled = logger.isDebugEnabled();
	private static final boolean traceEnabled = logger.isTraceEnabled();
	private final PrintWriter testFile;
	private final String testFileName = "out-test-delivered.txt";
	/**
	 * Boolean.getBoolean is true only when that system property holds "true" in any case, and it
	 * is read once when the class loads.
	 */
	public static final Boolean writeDebugFile = Boolean.getBoolean("oracle.goldengate.messaging.vam.file");
	
	public VamCallbackJNI(final MsgBuffer m, JMSDataSource ds)
	{
		super(m, ds);
		
		// Output test file (if debugging)
		PrintWriter f = null;
		if (writeDebugFile)	
		{
			try
			{
				f = new PrintWriter(new FileWriter(testFileName));
			} catch (IOException e)
			{
				// When the file cannot be opened, testFile stays null and getRecord simply skips
				// writing.
				logger.warn("Couldn't open test output file: " + e);
			}
		}
		testFile = f;
	}


	@Override
	public Msg getRecord()
	{
		if (debugEnabled) logger.debug("VamCallbackJNI calling getRecord...");
		Msg m = super.getRecord();
		
		if (traceEnabled) logger.trace("VamCallbackJNI getRecord: " + m);
		// A null from getRecord means no message was received, so nothing is written for it.
		if (testFile != null && m != null)
		{
			testFile.println(m);
			if (traceEnabled) testFile.println(m.getText());
			testFile.flush();
		}
		return m;
	}
	
	@Override
	 public boolean acknowledge()
	{
		if (debugEnabled) logger.debug("VamCallbackJNI calling acknowledge");
		boolean b = super.acknowledge();
		if (debugEnabled) logger.debug("VamCallbackJNI acknowledged, returning: " + b);
		return b;
	}
	
	
	
	@Override
	public boolean acknowledge(String id)
	{
		
		if (debugEnabled) logger.debug("VamCallbackJNI calling acknowledge: id=" + id);
		return super.acknowledge(id);
	}
	
	
	@Override
	public void rollback()
	{
		if (debugEnabled) logger.debug("VamCallbackJNI calling rollback");
		super.rollback();
	}
	@Override
	public void close() 
	{
		if (debugEnabled) logger.debug("VamCallbackJNI calling shutdown");
		super.close();
		// The file is closed only after super.close() has rolled back and queued the shutdown
		// request.
		if (testFile != null) testFile.close();
	}	
	
}
