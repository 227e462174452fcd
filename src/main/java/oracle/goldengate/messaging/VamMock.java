package oracle.goldengate.messaging;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VamMock extends VamCallback {

    private static final Logger logger = LoggerFactory.getLogger(VamMock.class);

    /**
     * The same property VamJNI reads; the exact value "stdin" selects standard input in
     * VamCallbackConsole, and any other value is treated as a file path.
     */
    static final String inputFile = System.getProperty(VamJNI.USE_INFILE_PROPERTY);
    //This variable indicates that we want to simulate a process that is automatically fetching messages from the buffer.
    static final boolean autoProcess = Boolean.getBoolean("oracle.goldengate.autoConsume");

    VamMock(MsgBuffer buffer, JMSDataSource ds) {
        super(buffer, ds);
    }

    @Override
    public Msg getRecord() {
        logger.info("(try)... getRecord()");
        // The base class supplies the message, which may be null; it is only logged here before
        // being returned unchanged.
        Msg msg = super.getRecord();
        logger.info("Passing message to VAM (ignoring): " + msg);
        logger.info("(done): getRecord() => waiting for acknowlegement");
        return msg;
    }

    @Override
    public boolean acknowledge(String id) {
        logger.info("======= attempting to ack message: ");
        logger.info("(try)... acknowledge()");
        // The id argument is not used; every acknowledgement here goes to the "[default]"
        // transaction, matching what the console commands send.
        boolean ack = super.acknowledge("[default]");
        logger.info("result: " + ack);
        logger.info("(done) acknowledge()");
        return ack;
    }

    @Override
    public void close() {
        logger.info("======= shutdown VAM.... ");
        super.close();
    }

    /**
     * Creates and shows its window during construction, on the thread that constructs it, so
     * building this callback also opens the debug UI.
     */
    protected static class VamCallbackGUI extends VamMock {

        static final Logger logger = LoggerFactory.getLogger(VamCallbackGUI.class);

        final JButton b_getMessage = new JButton("Get Message");
        final JButton b_ackMessage = new JButton("Ack Message");
        final JButton b_shutdown = new JButton("Shutdown");

        final int depth = 1;

        /** One thread runs every button's work, in the order clicked. */
        private final ExecutorService worker = Executors.newSingleThreadExecutor();

        VamCallbackGUI(MsgBuffer buffer, JMSDataSource ds) {
            super(buffer, ds);
            logger.warn("setting up debugging VamCallbackGUI");
            initGUI();
        }

        /**
         * Each listener only submits a task. Because the executor has a single thread, a quick
         * Get, Ack, Shutdown sequence runs strictly in that order. A getRecord that waits delays
         * the later clicks instead of running them alongside it.
         */
        private final void initGUI() {
            b_getMessage.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    logger.info("==== getting message: ");
                    // The work runs on the window's worker thread, so the Swing event thread is not
                    // held while it runs, and get, ack and close share the thread that owns the JMS
                    // transaction.
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            getRecord();
                        }
                    });
                }
            });
            b_ackMessage.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Dispatches to VamMock.acknowledge, which logs and then acknowledges
                            // "[default]".
                            acknowledge("[default]");
                        }
                    });
                }
            });
            b_shutdown.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Dispatches to VamMock.close, which logs before delegating to the
                            // base close.
                            close();
                        }
                    });
                }
            });
            JPanel p = new JPanel(new FlowLayout());
            p.add(b_getMessage);
            p.add(b_ackMessage);
            p.add(b_shutdown);

            JFrame f = new JFrame("Message Getter (" + getClass().getSimpleName() + ")");
            f.add(p);
            f.pack();

            // Lets the platform choose where the packed window appears.
            f.setLocationByPlatform(true);
            f.setVisible(true);
            logger.info("Displaying debug UI");
        }
    }

    /**
     * Reads commands from the console or from an input file and applies them
     * to the message buffer.
     */
    protected static class VamCallbackConsole extends VamCallback {

        /**
         * Compared exactly, so "stdin" reads System.in, while a null or any other value leaves
         * this false.
         */
        private boolean useStdIn = "stdin".equals(inputFile);

        public VamCallbackConsole(MsgBuffer buffer, JMSDataSource ds) {
            super(buffer, ds);
            logger.warn("setting up debugging VamCallbackConsole, using input from: '" + inputFile + "' (using stdin? " + useStdIn + ")");
            initConsumer();
        }

        /**
         * Returns false only for "end". Any other unrecognised line, including blank lines or a
         * command with spaces around it such as " get", is echoed and ignored, and true is
         * returned. These super calls reach VamCallback directly, because this class does not
         * extend VamMock, so VamMock's logging wrappers are bypassed.
         */
        protected boolean process(String command) {
            System.out.println("====> " + command);
            boolean ret = true;
            if ("end".equals(command)) {
                ret = false;
            } else if ("ack".equals(command)) {//acknowlegement always to default transaction in this impl.
                super.acknowledge("[default]");
            } else if ("get".equals(command)) {//process one msg from the buffer
                Msg msg = super.getRecord();
                if (logger.isDebugEnabled()) {
                    logger.debug("received msg? " + (msg != null) + " => " + msg);
                }
            } else if ("close".equals(command)) {
                super.close();
            }
            return ret;
        }

        protected void autoProcess() {
            // Acknowledges only when the buffer handed back a message; a null result leaves the
            // transaction untouched.
            Msg msg = super.getRecord();

            if (logger.isDebugEnabled()) {
                logger.debug("received msg? " + (msg != null) + " => " + msg);
            }
            if (msg != null) {
                super.acknowledge("[default]");
            }
        }

        private void initConsumer() {
            // The constructor returns at once while commands are read on this thread; being a
            // daemon, it does not keep the JVM running once the other threads finish.
            Thread t = new Thread() {
                @Override
                public void run() {
                    consume();
                }
            };
            t.setDaemon(true);
            t.start();
        }

        /**
         * Accept commands from console, use 'end' to exit.
         */
        final void consume() {
            try {
                logger.info("Before starting consuming msgs, sleep 5 sec..");
                // No input is read until five seconds after construction; an interrupt ends the
                // wait early and is only logged.
                Thread.sleep(5000);
                logger.debug("  ...end sleep 5 sec");
            } catch (InterruptedException ex) {
                logger.debug("interuppted while sleeping: " + ex);
            }

            logger.info("Ready to read input... use 'end' or EOF to quit. Commands: ack, get, close");
            System.out.println("Ready to read... use 'end' or EOF to quit. Commands: ack, get, close");

            if (autoProcess) {
                logger.warn("Automatically consume messages...");
                // This loop has no exit; the thread keeps getting and acknowledging until the JVM
                // stops.
                while (true) {
                    autoProcess();
                }
            } else {
                logger.info("consume messages based on input from " + inputFile);
                logger.info("...file: " + new File(inputFile).getAbsolutePath());
                try {
                    boolean doContinue = true;
                    // A missing file raises FileNotFoundException, an IOException that is caught
                    // below, printed, and then the thread ends.
                    Scanner in = useStdIn ? new Scanner(System.in) : new Scanner(new FileReader(inputFile));

                    // Stops on an "end" line, or once no further token remains; for example, input
                    // ending in a few blank lines stops before reading them.
                    while (doContinue && in.hasNext()) {
                        System.out.println("...reading...");
                        String line = in.nextLine();
                        doContinue = process(line);
                        if (!doContinue) {
                            System.out.println("...'end' command received...");
                        }
                    }
                    // Still true here means the input ran out rather than an "end" command being
                    // received.
                    if (doContinue) {
                        System.out.println("...eof...");
                    }
                    in.close();
                } catch (IOException e) {
                    System.out.println("Exception: " + e);
                }
            }
        }
    }

}
