package oracle.goldengate.messaging.handler;

import oracle.goldengate.datasource.DataSourceListener;
import oracle.goldengate.datasource.HandlerFactory;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HandlerFactory for the JMSHandler
 */
public class JMSHandlerFactory extends HandlerFactory
{
	private static final Logger logger = LoggerFactory.getLogger(JMSHandlerFactory.class);

	@Override
	public DataSourceListener instantiateHandler()
	{
		DataSourceListener o = null;

		// A missing or empty format falls back to "delimitedtext", which selects
		// JMSNgFormattedHandler.
		String theFormat = (String) handlerProps.get("format");

		// If format not found then default to delimitedtext
		if (theFormat == null || theFormat.isEmpty())
		{
			theFormat = "delimitedtext";
		}

		// Matching is case-sensitive. For example, "JSON" matches no case, contains no dot, and is
		// rejected as unknown.
		switch (theFormat)
		{
		case "text":
		case "xml":
		case "minxml":
		case "xml2":
		case "csv":
		case "fixed":
		case "logdump":
		case "tx2ml":
			// These formats use the legacy JMSHandler; the json and delimitedtext family use
			// JMSNgFormattedHandler.
			o = new JMSHandler();
			break;
		case "json":
		case "json_op":
		case "json_row":
		case "delimitedtext":
			o = new JMSNgFormattedHandler();
			break;
		case "avro":
		case "avro_op":
		case "avro_row":
		case "avro_row_ocf":
		case "avro_op_ocf":
		// These formats fail at startup with a ConfigException instead of falling through to the
		// unknown-format check.
		case "binary":
		{
			// these formats are rejected by the JMS handler
			ConfigException ce = new ConfigException("The format [" + theFormat + "] is not usable in JMS handler.");
			logger.error(ce.getMessage(), ce);
			throw ce;
		}
		}

		// Check the formatter described in the properties file
		if (o == null)
		{
			// Checking to see if this is a customized formatter class.  The formatter specified in the Handler configuration is a custom formatter class.  It should have
			// a '.' character.
			if (theFormat.contains("."))
			{
				logger.info("The JMSHandler is using a customized formatter [" + theFormat + "].");
				o = new JMSNgFormattedHandler();
			}
			else
			{
				ConfigException ce = new ConfigException("Unable to create instance of  the JMS Handler.  The format [" + theFormat + "] is unknown.");
				logger.error("Unable to create instance of  the JMS Handler.  The format [" + theFormat + "] is unknown.", ce);
				throw ce;
			}
		}

		return o;
	}
}
