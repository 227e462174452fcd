// Stand-in for the host framework's class of the same name (not the real one): the base of a handler that writes
// formatted text; "format" picks the formatter.
package oracle.goldengate.datasource.handler;

import oracle.goldengate.datasource.AbstractHandler;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.TxOpMode;
import oracle.goldengate.datasource.format.DsFormatter;
import oracle.goldengate.datasource.meta.DsMetaData;
import oracle.goldengate.util.retry.RetryAction;
import oracle.goldengate.util.retry.RetryPolicy;

public abstract class FormattedOutputHandler extends AbstractHandler {
  protected DsFormatter formatter;
  private final String defaultFormat;

  public FormattedOutputHandler(DsFormatter fmt) {
    this(TxOpMode.op, fmt, "text");
  }

  protected FormattedOutputHandler(TxOpMode mode, DsFormatter fmt, String defaultFormat) {
    super(mode);
    this.formatter = fmt;
    this.defaultFormat = defaultFormat;
  }

  public void setFormat(String format) {
    formatter = DsFormatter.forName(format);
  }

  @Override
  public void init(DsConfiguration conf, DsMetaData metaData) {
    if (formatter == null) {
      formatter = DsFormatter.forName(defaultFormat);
    }
    super.init(conf, metaData);
  }

  @Override
  public String getDescription() {
    return super.getDescription() + ", formatter=" + (formatter == null ? defaultFormat : formatter.getClass().getSimpleName());
  }

  /** Retries the start of a handler under its retry policy. */
  public abstract static class RetryInitialization extends RetryAction {
    protected final FormattedOutputHandler thisHandler;

    public RetryInitialization(FormattedOutputHandler h, RetryPolicy p) {
      super(p);
      thisHandler = h;
    }
  }
}
