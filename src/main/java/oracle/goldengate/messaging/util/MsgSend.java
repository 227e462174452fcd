/*
 * Sends text messages to a JMS destination found through JNDI and reports the throughput. main
 * parses the options into static fields and a message body, loads the properties that supply both
 * the body fallbacks and the JNDI environment, then reuses one TextMessage and resets its text
 * before each send. getMsg chooses the body from a file, a property or a built-in template, and it
 * uses read for files. A body containing %d, %d and %s is treated as a template and filled in per
 * message. The connection is closed in finally before the elapsed time and the rate are printed.
 */
package oracle.goldengate.messaging.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class MsgSend 
{

    /** The default properties file contains confguration stuff that we don't
     *  want to have to set on every invocation.
     **/
    public static final String defaultPropFile = "msg.properties";
    
	private static boolean verbose             = false;

	/**
	 * -1 (after -n 0 or a negative count) means send without end. The total is also passed to a
	 * formatted body, so such bodies then read "of #-1".
	 */
	private static int     numMsgTotal         = 1;                        // one will get you started
	private static int     numMsgCount         = 0;
	/**
	 * Passes the template test in main, so when used it is formatted on each send; e.g. message 3
	 * of 5 becomes "Test message #3 of #5, sent: " followed by the Date's toString.
	 */
	private static final String DEFAULT_MSG    = "Test message #%d of #%d, sent: %s";
	private static boolean isFormattedMsg      = false;
	
	private static long    printInterval       = 0l;

	/** Keep track of elapsed time from app startup */
	private static long    appStart            = System.nanoTime();
	
	/** Keep track of time from first message sent out, so as to ignore
	 *  time it takes for system to "warmup".
	 **/
	private static long    firstMsgStart		= 0;
	

	public static final String EOL             = System.getProperty("line.separator");
	
	private static String USAGE_MSG = new StringBuilder(" Usage: ")
		.append("java ").append(MsgSend.class.getName())
		.append(" [-f {file}] [-n {num}] [-m {msg}] [-p {file}]").append(EOL)
	    .append("  A properties file is used to construct and send JMS messages.").append(EOL)
	    .append("  The message to send is given as a property, file, or argument. Options:").append(EOL)
		.append("  Options:").append(EOL)
		.append("    -n num   -  number of messages to send (default=1)").append(EOL)
		.append("    -i num   -  print message count at given interval").append(EOL)
		.append("    -f file  -  file contents as message body").append(EOL)
		.append("    -m 'msg' -  message body").append(EOL)
		.append("    -p file  -  properties file (default='").append(defaultPropFile).append("')").append(EOL)
		.append("    -v       -  verbose, print message before sending").append(EOL)
		.append("    -h       -  print a help message and exit")
		.toString();


	/**
	 * Every branch returns a non-null body. The explicit file comes first, then the
	 * gg.jms.msg.file property, then the gg.jms.msg property, then DEFAULT_MSG.
	 */
	public static String getMsg(Properties p, File fileInput)
			throws IOException
	{
		// An explicit file overrides the property even when the property is set, and its path is
		// read again here rather than reusing the earlier read.
		String fileName  = (fileInput != null) 
						    ? fileInput.getPath()
						    : p.getProperty ("gg.jms.msg.file");

		String msgStrProp = p.getProperty ("gg.jms.msg");
					    	
		String str = null;
		
		if (fileName != null)
		{
			System.out.println("Loading msg from file: \"" + fileName + "\"");
			str = read(new File(fileName));
		}
		else if (msgStrProp != null)
		{
			System.out.println("Loading msg from property: gg.jms.msg=[" + msgStrProp + "]");
			str = msgStrProp;
		}
		else
		{
			System.out.println("No message text specified; using default: [" + DEFAULT_MSG + "]");
			str = DEFAULT_MSG;
		}
		
		return str;

	}
	
	public static String read(File fileName)
			throws IOException, FileNotFoundException
	{
		System.out.println("Loading msg from file: [" + fileName + "]");

		BufferedReader in = new BufferedReader(new FileReader(fileName));
		StringBuilder buf = new StringBuilder(200);
		
		String s = in.readLine();
		
		while (s != null)
		{
			// Each line gets exactly one "\n", so a file with "\r\n" endings yields text with "\n"
			// only, and a last line without a terminator still gains one. An empty file yields an
			// empty string.
			buf.append(s).append("\n");
			s = in.readLine();
		}
		
		s = buf.toString();
		in.close();
		
		return s;
	}
	
	/**
	 * Under JMS, closing the connection also closes its session and producer. A close failure is
	 * printed and swallowed.
	 */
	public static void close(Connection c)
	{	
		  try 
		  {
		     if (c != null) {c.close();}
		  } 
		  catch (JMSException e)
		  {
			  System.out.println("(Ignore) Exception: " + e.toString() );
		  }
	}
	
	/**
	 * Truncated whole seconds, with 1 for anything under a second so that the rate at the end
	 * never divides by zero; e.g. 2.4 s returns 2.
	 */
	public static long printElapsedTime(long start, String msg)
	{
		  final long duration = System.nanoTime() - start;
		  final long secs     = TimeUnit.NANOSECONDS.toSeconds(duration);
		  final long mils     = TimeUnit.NANOSECONDS.toMillis(duration);
		  System.out.println( "Elapsed time " + msg + ": " + secs + " seconds ( == " + mils + " ms)" );
		  return (secs == 0) ? 1 : secs;
	}
	
	public static void main(String[] args) 
	{
		  // Defaults....
		  Properties props    = null;
		  String destName	  = "sampleQueue";
		  String connectionFactoryName = "ConnectionFactory";
		  
		  Context jndiContext = null;
		  ConnectionFactory connectionFactory = null;
		  Connection connection       = null;
		  Session session             = null;
		  Destination dest            = null;
		  TextMessage msg             = null;
		  String msgStr               = null;
		  File msgFile                = null;
		  
		  MessageProducer sender 	  = null;

		  try 
		  {
			  /* Process command line arguments */
			  for (int arg=0; arg<args.length; ++arg)
				  {
					  String opt = args[arg];
					  // Options apply in order, and -m, -f and -p all set msgStr, so the last of
					  // them wins. -p always sets it, because getMsg never returns null.
					  if ("-h".equals(opt))
						  {
							  System.out.println(USAGE_MSG);
							  return;
						  }
					  else if ("-n".equals(opt))
						  {
							  numMsgTotal = Integer.valueOf(args[++arg]);
							  if (numMsgTotal <= 0) 
							  {
								  // keep sending until killed
								  numMsgTotal = -1;
								  if (printInterval == 0) {printInterval = 10000;}
							  }
							  else
							  { // default print interval from the magnitude of the count
								  // The interval is 10 raised to (digit count - 2), with a floor
								  // of 10; e.g. -n 250000 (6 digits) gives 10000, and -n 50 gives
								  // 10.
								  if (printInterval == 0) {printInterval = (long)Math.pow(10, Math.max(1, new BigDecimal(numMsgTotal).precision() - 2));}
							  }
						  }
					  else if ("-i".equals(opt))
						  {
							  // An -i given before -n survives, because -n fills printInterval
							  // only while it is still zero.
							  printInterval = Integer.valueOf(args[++arg]);
						  }
					  else if ("-v".equals(opt))
						  {
							  verbose = true;
							  System.out.println("verbose enabled...");
						  }
					  else if ("-p".equals(opt))
						  {
							  props = new Properties();
							  try (FileReader in = new FileReader(new File(args[++arg]))) {props.load(in);}
							  // msgFile is known here only if -f came earlier. An -f after -p
							  // reads its file at 678 and overrides the body chosen here.
							  msgStr = getMsg(props, msgFile);
						  }
					  else if ("-f".equals(opt))
						  {
							  msgFile = new File(args[++arg]);
							  // The file is read at once, so a missing file ends the run through
							  // the FileNotFoundException catch before any connection is made.
							  msgStr = read(msgFile);
						  }
					  else if ("-m".equals(opt))
						  {
							  // Taken verbatim, but it still goes through the template test below,
							  // so a body with %d, %d and %s is formatted as well.
							  msgStr = args[++arg];
						  }
					  else
						  { 
							  System.out.println("** Unknown argument: '" + opt + "'");
							  return;
						  }
			  	 }
			  // Without -p the default file must exist. Its message settings are used only when
			  // neither -m nor -f supplied a body.
			  if (props == null)
			  {
				  // use default properties file
				  props = new Properties();
				  System.out.println("Using default properties file: " + defaultPropFile);
			      try (FileReader in = new FileReader(new File(defaultPropFile))) {props.load(in);}

			      if (msgStr == null)
			      {
			    	  msgStr = getMsg(props, msgFile);
			      }
			  }

			  if (msgStr == null) {msgStr = "Test message (%d / %d / %s)";}
			   
			  // matches() requires the whole body to contain %d, %d and %s in that order, across
			  // line breaks too ((?s)), as in a body read from a file. Only then is it passed to
			  // String.format on each send, with (i, numMsgTotal, date). Otherwise it is sent verbatim.
			  isFormattedMsg = msgStr.matches("(?s).*%d.*%d.*%s.*");
		      System.out.print("Using as message body");
			  if (isFormattedMsg)
			  {
			      System.out.print(" (formatted before sent)");
			  }
			  
			  System.out.println(":  [" + msgStr + "]");

	           // These values in the properties file override default values
			   connectionFactoryName = props.getProperty ("gg.jms.connectionFactory", connectionFactoryName);
			   // The same Properties object then becomes the JNDI environment, so provider
			   // settings come from this file as well.
			   destName              = props.getProperty ("gg.jms.destination", destName);	

	           // Create Initial/system catalog JNDI context to perform lookups from.
	           jndiContext = new InitialContext(props);

	           // Get a connection resources....
	           connectionFactory = (ConnectionFactory) jndiContext.lookup(connectionFactoryName);
	           dest = (Destination) jndiContext.lookup(destName);
	           connection = connectionFactory.createConnection();
	           session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	           sender = session.createProducer(dest);
	           // One message object serves every send; only its text changes between sends.
	           msg = session.createTextMessage();

	                 
               // Create and send a message....
        
               appStart = System.nanoTime();
               
               for (int i=1; numMsgTotal == -1 || i<=numMsgTotal; ++i) {
            	   // For example, the body "Order %d/%d at %s" with i 7 and a total of 20 becomes
            	   // "Order 7/20 at " plus the current date, because a new Date is made for each
            	   // send.
            	   String m = isFormattedMsg
                	   ? String.format(msgStr, i, numMsgTotal, new Date())
                	   : msgStr;
            	   msg.setText(m);
                   // Taken before the first send, so the rate from the first message includes that
                   // send but leaves out the setup.
                   if (i==1) {firstMsgStart=System.nanoTime();}

                   // A zero printInterval (the default single message, or -i 0) is never used as a
                   // divisor: only the first ten messages and the last are printed.
                   if (verbose || i<=10 || (i==numMsgTotal) || (printInterval > 0 && (i%printInterval)==0))
            	   {
                	   System.out.println("Sending message [" + i + (!verbose ? "]" : "] => [" + m + "]"));
            	   }
            	   sender.send(msg);
            	   // Counted only after send returns, so a send that throws is left out of the
            	   // totals.
            	   numMsgCount++;
               }
		  } 
		  catch (FileNotFoundException fnfe) 
		  {
			  System.out.println("Can't find file: " + fnfe);
		  } 
		  catch (IOException ioe) 
		  {
			  System.out.println("Can't read file: " + ioe);
  
		  } 
		  catch (NumberFormatException nfe) 
		  {
			  System.out.println("Unable to parse number of messages to send: " + nfe);
  
		  } 
		  catch (NamingException e) 
		  {
			  System.out.println("Could not create JNDI API context: " + e.toString());
		  } 
		  catch (JMSException e) 
		  {
			  System.out.println("JMS exception: " + e.toString());
		  } 
		  finally 
		  {
			  // Runs after normal completion, after any caught exception, and on the early returns
			  // for -h or an unknown option.
			  close(connection);
		  }

	      // Printed even after a caught failure, so the totals show the messages sent before it.
	      long elapsedSecs = printElapsedTime( appStart, "from app startup");
	      
		  if (firstMsgStart > 0) {
		      elapsedSecs = printElapsedTime( firstMsgStart, "from first message");
		  }
		  // Integer division: e.g. 5000 messages over 2 seconds prints 2500 msg/sec.
		  System.out.println("Sent " + numMsgCount + " msg/" + elapsedSecs + " seconds => " +  (numMsgCount/elapsedSecs) + "msg/sec");
		  
		 
	}


}
