package oracle.goldengate.messaging.util;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.Properties;

import oracle.goldengate.util.GGException;
import oracle.goldengate.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily loaded, cached properties for one file. The first load fixes the contents, and later
 * loads return the same object whatever charset they name.
 */
class PropertiesFile
{
	private static final Logger logger =
			 LoggerFactory.getLogger(PropertiesFile.class);

	/**
	 * Read once at construction, so a later change of log level does not affect getProperty(key,
	 * default).
	 */
	private final boolean isDebug = logger.isDebugEnabled();
	
	private final String fileName;
	
	
	/** The character set encoding to use when reading properties files **/
	private String charSetName;
	
	// Specifies whether exceptions during loading the properties file 
	// results in an exception or a no-op
	private final boolean exceptionOnError;
	
	private Properties properties;

	


	/**
	 * Creates an empty set of properties that is not backed by any file.
	 */
	PropertiesFile()
	{
		this(null, null, false);
	}
	
	/**
	 * Loads the value of the given properties file at file name 'fileName' and using
	 * the default character set encoding.
	 * If the file can't be read, an exception is thrown.
	 * 
	 * @param fname the file to load as properties
	 */
	PropertiesFile(String fname)
	{
		this(fname, null, true);
	}
	
	/**
	 * Loads the given properties file using the default character set encoding.
	 * 
	 * @param fname the file to load as properties
	 * @param requireFile true to throw an exception if the file can't be read
	 */
	PropertiesFile(String fname, boolean requireFile)
	{
		this(fname, null, requireFile);
	}
		
	/**
	 * Loads the value of the given properties file at file name 'fileName' and using
	 * the specified character set encoding, or the default one if null. 
	 * 
	 * @param fname
	 * @param charset
	 */
	PropertiesFile(String fname, String charset)
	{
		this(fname, charset, true);
	}
	
	/**
	 * Loads the value of the given properties file at file name 'fileName' and using
	 * the specified character set encoding, or the default one if null. 
	 * 
	 * @param fname
	 * @param charset
	 * @param requireFile
	 */
	PropertiesFile(String fname, String charset, boolean requireFile)
	{
	    // if fname is null, then create empty set of Properties....
		this.fileName = fname;
        this.charSetName = charset;
		// A null file name gets an empty set now, so load never tries to read. Otherwise null
		// means not yet loaded.
		this.properties = (fname == null) ? new Properties() : null;
		this.exceptionOnError = requireFile;
	}




	/**
	 * Returns the properties value with the current charSet encoding, reading
	 * it the first time; later calls return the cached properties.
	 * 
	 * @return the properties
	 */
	public Properties load()
	{
		return internalLoad(charSetName);
	}
	
	
	/**
	 * Loads the properties using the specified character set encoding,
	 * or the current one if null.
	 * @param updatedCharSetName
	 * @return the properties
	 */
	public Properties load(String updatedCharSetName)
	{
		// A new charset takes effect only before the first load. After that the cached set is
		// returned.
		return (updatedCharSetName != null) ?
				internalLoad(updatedCharSetName)
				: load(); 
	}

	
	private Properties internalLoad(String chsName)
	{
		// return previously loaded properties, since they are cached... 
		if (properties != null) {return properties;}
		
		Reader reader = null;
		try
		{
			logger.debug("File={}, charset={}, exceptionOnError={})",
					fileName, (chsName == null) ? "(default)" : chsName, exceptionOnError);

		    reader = Util.loadResourceAsReader(fileName, chsName);
			// Cached only once the whole file has loaded, so a load that fails partway is not kept.
			Properties loaded = new Properties();
			loaded.load(new BufferedReader(reader));
			properties = loaded;
		}
		catch (Exception e)
		{
			logger.debug("Exception while loading file (ignore? {}): {}", !exceptionOnError, e);
			
			// When the file is optional, any failure, including a missing file, yields an empty
			// set. That set is cached, so later calls do not retry.
			if (exceptionOnError)
			{
			    // GGException is rethrown as is so it is not wrapped twice. It must be unchecked,
			    // since this method declares no exceptions.
			    if (e instanceof GGException)
			    {
			        throw (GGException)e;
			    }
			    else
			    {
			        throw new GGException("Error reading property file, "
						+ "\"" + fileName + "\". ", e);
			    }
			}
			else
			{
			    logger.debug("Ignoring exception: {}", e);
			    // otherwise assume file has not been set and just return empty prop set...
			    properties = new Properties();
			}
		}
		finally
		{
		    // close the stream
			if (reader != null) try { reader.close(); } catch (Exception e) {}
		}

		if (properties == null)
		{
		    throw new GGException("Unable to load properties file, "
				+ "\"" + fileName
			    + "\" (exceptionOnError=" + exceptionOnError
				+ ")");
		}
		
	    return properties;
	}

	
	/**
	 * Returns the properties, loading them on first use.
	 *
	 * @return the properties
	 */
	public Properties getProperties()
	{		
		// Returns the cached object itself, so changes made through it or through setProperty are
		// seen by every later caller.
		return this.load();
	}
	
	
	/**
	 * Returns the value of the specified property.
	 *
	 * @param key the name of the property whose value to return
	 *
	 * @return the value of the named property
	 */
	public String getProperty(String key)
	{
		String val = getProperties().getProperty(key);
		
		if (val == null)
		{
			// Logs at warn on every miss. The defaulting overload logs only when debug is enabled.
			logger.warn("property not found: " + key);
		}
		
		return getProperties().getProperty(key);
	}

	
	
	/**
	 * Returns the value of the specified property, or the default value
	 * if it is not set.
	 *
	 * @param key the name of the property whose value to return
	 * @param defaultValue the value to return if the property is not set
	 *
	 * @return the value of the named property
	 */
	public String getProperty(String key, String defaultValue)
	{
	    // only report missing property on debug level
	    String val = getProperties().getProperty(key, defaultValue);
		
		if (isDebug && !getProperties().containsKey(key))
		{
			logger.warn("property not found: " + key
					    + " (returning default value: "
					    + defaultValue
					    + ")");
		}
		
		return val;
	}

	
	/**
	 * Sets a property, returning its previous value.
	 *
	 * @param key the key to set
	 * @param value the value to set
	 */
	public String setProperty(String key, String value)
	{
		// Loads the file first if needed. For an optional file that failed to load, the key goes
		// into the empty cached set.
		Object o = getProperties().setProperty(key, value);
		return (o == null) ? null : o.toString();
	}

	
	/**
	 * Returns whether some property has the given value.
	 * 
	 * @param key the value to look for
	 * @return true if the value is present
	 */
	public boolean contains(Object key)
	{
		// Hashtable.contains searches values, not keys. A key test needs containsKey on
		// getProperties().
		return getProperties().contains(key);
	}









}
