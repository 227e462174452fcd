/*
 * Builds, for one JMSDataSource, a one-slot message buffer that a JNI VAM client and a callback
 * share. System properties choose the callback. By default it is the JNI callback. When the
 * input-file property is set, a console or file-driven mock is used instead. A Swing window mock
 * can also be opened alongside it. Everything is created in the constructor and is only read
 * afterwards through the getters.
 */
package oracle.goldengate.messaging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The following represents a JNI VamClient along with a custom VamCallback
 *
 * Note: use canonical constructor to develop and use mocks, set system property
 * oracle.goldengate.messaging.vam.gui
 *
 */
public class VamJNI {

    private static final Logger logger = LoggerFactory.getLogger(VamJNI.class);

    /**
     * depth of the message buffer
     */
    final int depth = 1;

    private final VamClient vamClient;
    private final VamCallback vamCallback;
    private final VamCallback vamCallbackGUI;

    public static final String USE_GUI_PROPERTY = "oracle.goldengate.messaging.vam.gui";
    public static final String USE_JNI_PROPERTY = "oracle.goldengate.messaging.vam.jni";
    public static final String USE_INFILE_PROPERTY = "oracle.goldengate.messaging.vam.infile";

    static final String inputFile = System.getProperty(USE_INFILE_PROPERTY);
    private final boolean useGUI = Boolean.getBoolean(USE_GUI_PROPERTY);
    /**
     * useJNI is false whenever the input-file property is set, so a file or stdin source overrides
     * the JNI property even when that property is true.
     */
    private final boolean useJNI = Boolean.parseBoolean(System.getProperty(USE_JNI_PROPERTY, "true")) && inputFile == null;

    private final JMSDataSource dataSource;
    private final MsgBuffer msgBuffer;

    public VamJNI(JMSDataSource ds) {
        this(ds, false);
    }

    protected VamJNI(JMSDataSource ds, boolean debugUseOnlyGUI) {
        logger.debug("Creating JniVam: setting JMSDataSource: " + ds);

        // The client and every callback created below share this single buffer of depth 1.
        msgBuffer = new MsgBuffer(depth);
        dataSource = ds;

        vamClient = new VamClientJNI(msgBuffer, ds.getConfig());

        logger.debug("[MsgBuffer] Construct MsgBuffer (debug=" + debugUseOnlyGUI + ", useGUI=" + useGUI + ", useJNI=" + useJNI + ", useFile=" + inputFile + "), buffer_depth=" + depth);
        // Built when the GUI property is set or the debug flag is true; getVamCallback never
        // returns it, so it runs beside the chosen callback.
        vamCallbackGUI = !useGUI && !debugUseOnlyGUI ? null : new VamMock.VamCallbackGUI(msgBuffer, dataSource);
        // Example: with no properties set, the JNI callback is chosen; with infile=stdin, the
        // console callback is chosen; with the debug flag and no input file, the field stays null.
        vamCallback = useJNI && !debugUseOnlyGUI ? new VamCallbackJNI(msgBuffer, dataSource) : inputFile != null ? new VamMock.VamCallbackConsole(msgBuffer, dataSource) : null;

        logger.info("Using vam callback: " + vamCallback);
        if (vamCallbackGUI != null) {
            logger.info("Using vam callback GUI: " + vamCallbackGUI);
        }
    }

    public VamClient getVamClient() {
        return vamClient;
    }

    public VamCallback getVamCallback() {
        return vamCallback;
    }
}
