/*
 * Records each call in the static calls list in order, as "init", "pre TABLE" and "post TABLE",
 * and sets string property MARK to "pre" on each message before delivery; a JMS failure there
 * becomes an IllegalStateException.
 */
package oracle.goldengate.messaging.handler;

import java.util.ArrayList;
import java.util.List;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.adapt.Op;
import oracle.goldengate.datasource.adapt.Tx;
import oracle.goldengate.datasource.meta.DsMetaData;

/** A listener named by "custom" in the tests: records each call, and marks each message before delivery. */
public class RecordingListener implements GGMessageLifeCycleListener
{
	/**
	 * Never cleared here; callers empty it before each run.
	 */
	static final List<String> calls = new ArrayList<String>();

	public void init(DsConfiguration conf, DsMetaData metaData)
	{
		calls.add("init");
	}

	public void preDeliver(GGMessage<?> msg, Tx tx, Op op, DsMetaData metaData)
	{
		calls.add("pre " + op.getTableName());
		try
		{
			msg.getMessage().setStringProperty("MARK", "pre");
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void postDeliver(GGMessage<?> msg, Tx tx, Op op, DsMetaData metaData)
	{
		calls.add("post " + op.getTableName());
	}
}
