/*
 * Receives messages from a JMS destination found through JNDI and reports the throughput. main
 * parses the options into the static flags and counters, loads a properties file that also serves
 * as the JNDI environment, looks up the connection factory and destination, then loops on a
 * blocking receive and hands selected messages to MsgPrinter. The static fields are shared by
 * argument parsing, the receive loop and the closing statistics, so the options must be parsed
 * before the loop reads numMsgTotal and printInterval. The connection is closed in finally, and
 * the elapsed times and message rate are printed after that.
 */
package oracle.goldengate.messaging.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class MsgRecv 
{

    /** The default properties file contains confguration stuff that we don't
     *  want to have to set on every invocation.
     **/
    public static final String defaultPropFile = "msg.properties";

    
	private static boolean verbose             = false;                    // verbosity flag
	private static int     numMsgTotal         = 1;                        // one will get you started
	private static int     numMsgCount         = 0;
	/**
	 * Zero until -i sets it or -n derives it; -n fills it only while it is still zero, so an -i
	 * given before -n wins over the derived value.
	 */
	private static long    printInterval       = 0l;

	/** Keep track of elapsed time from app startup */
	private static long    appStart            = System.nanoTime();
	
	/** Keep track of time from first message received, so as to ignore
	 *  time it takes for system to "warmup".
	 **/
	private static long    firstMsgStart		= 0;
	

	public static final String EOL             = System.getProperty("line.separator");
	
	private static String USAGE_MSG = new StringBuilder(" Usage: ")
		.append("java ").append(MsgRecv.class.getName())
		.append(" [-n {num}] [-p {file}]").append(EOL)
	    .append("  A properties file is used to configure the JMS/JNDI configuration.").append(EOL)
		.append("  Options:").append(EOL)
		.append("    -n num   -  number of messages to receive (default=1)").append(EOL)
		.append("    -i num   -  print message count at given interval").append(EOL)
		.append("    -p file  -  properties file (default='").append(defaultPropFile).append("')").append(EOL)
		.append("    -v       -  verbose, print messages as they are received").append(EOL)
		.append("    -h       -  print a help message and exit")
		.toString();


	/**
	 * Under JMS, closing the connection also closes its session and consumer. A close failure is
	 * printed and swallowed, so it cannot replace the outcome already reported.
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
	 * Returns truncated whole seconds, with 1 standing in for anything under a second so that the
	 * caller's rate never divides by zero; e.g. 400 ms returns 1 and 2.4 s returns 2.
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
		  Message msg                 = null;
		  MessageConsumer recv 		  = null;

		  try 
		  {
			  /* Process command line arguments */
			  for (int arg=0; arg<args.length; ++arg)
				  {
					  String opt = args[arg];
					  
					  // Options are read left to right, and each option that takes a value
					  // consumes the next argument through ++arg.
					  if ("-h".equals(opt))
						  {
							  System.out.println(USAGE_MSG);
							  // Returning from inside try still runs finally (connection is still
							  // null here) but skips the statistics printed after it.
							  return;
						  }
					  else if ("-n".equals(opt))
						  {
							  // A non-numeric count throws NumberFormatException, which the catch
							  // below reports.
							  numMsgTotal = Integer.valueOf(args[++arg]);
							  if (numMsgTotal <= 0) 
							  {
								  // keep receiving until killed
								  numMsgTotal = -1;
								  if (printInterval == 0) {printInterval = 10000;}
							  }
							  else // default print interval from the magnitude of the count
							  {
								  // The interval is 10 raised to (digit count - 2), with a floor
								  // of 10. For example, -n 250000 has 6 digits, which gives 10000
								  // and about 25 progress lines; -n 50 has 2 digits, which gives
								  // the floor of 10.
								  if (printInterval == 0) {printInterval = (long)Math.pow(10, Math.max(1, new BigDecimal(numMsgTotal).precision() - 2));}
							  }
						  }
					  else if ("-i".equals(opt))
						  {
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
						  }
					  else
						  { 
							  System.out.println("** Unknown argument: '" + opt + "'");
							  return;
						  }
			  	 }
			  
			  // The default file is read only when no -p was given, and it must exist; a missing
			  // file ends the run through the FileNotFoundException catch.
			  if (props == null)
			  {
				  // use default properties file
				  props = new Properties();
				  System.out.println("Using default properties file: " + defaultPropFile);
			      try (FileReader in = new FileReader(new File(defaultPropFile))) {props.load(in);}
			  }

	      	   // These values in the properties file override default values
			   connectionFactoryName = props.getProperty ("gg.jms.connectionFactory", connectionFactoryName);
			   // The same Properties object then becomes the JNDI environment, so provider
			   // settings such as the initial context factory come from this file too.
			   destName              = props.getProperty ("gg.jms.destination", destName);	

	           // Create Initial/system catalog JNDI context to perform lookups from.
	           jndiContext = new InitialContext(props);

	           // Get a connection resources....
	           connectionFactory = (ConnectionFactory) jndiContext.lookup(connectionFactoryName);
	           dest = (Destination) jndiContext.lookup(destName);
	           connection = connectionFactory.createConnection();
	           // The session is non-transacted with AUTO_ACKNOWLEDGE, so each message is
	           // acknowledged as receive returns it.
	           session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	           recv = session.createConsumer(dest);
	          
	           
               // Start the connection and receive messages....
	           connection.start();
	           
               System.out.println("Consuming from connection: " + connectionFactoryName + " => " + connection);
               System.out.println("Consuming from destination: " + destName + " => " + dest);
               System.out.println("Properties: : " + props);
               
       
               // Reset here so that the "from app startup" figure leaves out parsing and
               // connection setup. If setup fails first, the class-load time from the field
               // initializer is used instead.
               appStart = System.nanoTime();
               MsgPrinter printer = new MsgPrinter();
               for (int i=1; numMsgTotal == -1 || i<=numMsgTotal; ++i) {
            	   // receive() without a timeout blocks until a message arrives, so a count larger
            	   // than what is sent never finishes on its own.
            	   msg = recv.receive();
            	   numMsgCount++;
                   // Taken after the first receive returns, so the second timing leaves out the
                   // wait for the first message.
                   if (i==1) {firstMsgStart=System.nanoTime();}
                   
            	   // A zero printInterval (the default single message, or -i 0) is never used as a
            	   // divisor: only the first ten messages and the last are printed.
            	   if (verbose || i<=10 || (i==numMsgTotal) || (printInterval > 0 && (i%printInterval)==0))
            	   {
            		  // With verbose off, MsgPrinter prints only the sequence number. With it on,
            		  // the gate above passes every message, and MsgPrinter prints the body, the
            		  // properties and the header.
            		  printer.printMessage(msg, i, verbose);
            	   }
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
			  close(connection);
		  }

	      long elapsedSecs = printElapsedTime( appStart, "from app startup");
	      
		  // A firstMsgStart still at its zero default marks that no message arrived, and then the
		  // rate keeps the time from startup.
		  if (firstMsgStart > 0) {
		      elapsedSecs = printElapsedTime( firstMsgStart, "from first message");
		  }
		  // Integer division: e.g. 2500 messages over 2 seconds prints 1250 msg/sec.
		  System.out.println("Received " + numMsgCount + " msg/" + elapsedSecs + " seconds => " +  (numMsgCount/elapsedSecs) + "msg/sec");
		  
	}

	
	
	


}
