/*
 * Static entry point that starts the JMS data source through a DataSourceLauncher. It keeps the
 * data source, the launcher and the configured VAM callback in static fields for later lookups
 * from other code. main must run first. Before it runs, getDataSource and getCallback return null,
 * and shutdown dereferences a null launcher. getCallback casts the stored callback to
 * VamCallbackJNI, so the cast only succeeds when the factory supplied the JNI callback rather than
 * a mock.
 */
package oracle.goldengate.messaging;

import java.util.ArrayList;

import oracle.goldengate.datasource.DataSourceLauncher;
import oracle.goldengate.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VamMain {

    private static final Logger logger = LoggerFactory.getLogger(VamMain.class);

    private static JMSDataSource dataSource;
    private static DataSourceLauncher launcher;

    private static VamCallback jni;

    /**
     * Used in place of the arguments when none remain after trimming; the flag and the path are
     * passed to the launcher as two separate entries.
     */
    public static final String[] defaultContext = {"-o", "/oracle/goldengate/messaging/default-vam-jms-context.xml"};

    static {
        logger.debug("VamMain default context: " + Convert.arrayToString(defaultContext));
    }

    public VamMain() {
        logger.debug("Create VAM main program.");
    }

    public static JMSDataSource getDataSource() {
        if (logger.isTraceEnabled()) {
            logger.trace("call getDataSource");
        }
        return dataSource;
    }

    public static VamCallbackJNI getCallback() {
        if (logger.isTraceEnabled()) {
            // The null check only keeps the log text from failing; the null itself is still
            // returned below.
            logger.trace("call getCallback, return VamCallbackJNI: " + (jni == null ? "(null)" : jni.getClass().getSimpleName()));
        }
        return (VamCallbackJNI) jni; // assumes the configured callback is a VamCallbackJNI
    }

    public static void shutdown() {
        if (logger.isTraceEnabled()) {
            logger.trace("Shutdown called...");
        }
        launcher.shutdown();
    }

    /**
     * Starts the data source from the given context arguments, or from the
     * default context if no non-blank arguments are given.
     */
    public static void main(String[] args) {

        if (logger.isTraceEnabled()) {
            logger.trace("Call VamMain:main, args: " + Convert.arrayToString(args));
        }

        // drop blank arguments
        ArrayList<String> trimmedArgs = new ArrayList<>();
        // Each argument is trimmed and kept only if non-empty; e.g. {" ", "-o", " a.xml "} becomes
        // {"-o", "a.xml"}, while {" ", ""} becomes empty and the default context is used.
        for (String arg : args) {
            String trimmed = arg.trim();
            if (trimmed.length() > 0) {
                trimmedArgs.add(trimmed);
            }
        }
        String[] ctxFiles = trimmedArgs.isEmpty() ? defaultContext : trimmedArgs.toArray(new String[0]);

        logger.info("Starting main: " + VamMain.class + ", with arguments [length=" + trimmedArgs.size() + "]: "
                + "{" + Convert.listToString(trimmedArgs) + "}  " + "=> using context(s): " + Convert.arrayToString(ctxFiles));

        // The launcher is stored before the data source is read, so shutdown can reach it once
        // main has returned.
        launcher = new DataSourceLauncher(ctxFiles);
        dataSource = (JMSDataSource) launcher.getDataSource();

        // The loaded context must hold a bean named "jmsDataSourceFactory" of this type; its
        // callback is the one getCallback later returns.
        JMSDataSourceFactory fact = (JMSDataSourceFactory) launcher.getContext().getBean("jmsDataSourceFactory");
        jni = fact.getVamCallback();
    }
}
