// Stand-in for the host framework's class of the same name (not the real one): creates objects by class name and
// opens files found either on disk or on the class path.
package oracle.goldengate.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

public final class Util {
  private Util() {}

  public static Object newInstance(String className) {
    return newInstance(className, new Object[0], new Class<?>[0]);
  }

  public static Object newInstance(String className, Object[] args, Class<?>[] argTypes) {
    try {
      return Class.forName(className).getConstructor(argTypes).newInstance(args);
    } catch (Exception e) {
      Throwable cause = e.getCause() != null ? e.getCause() : e;
      throw new ConfigException("Unable to create instance of class '" + className + "': " + cause, cause);
    }
  }

  /** The named file, or else the class path resource of that name; required: fail if neither exists. */
  public static File loadFileResource(String name, boolean required) throws FileNotFoundException {
    File file = new File(name);
    URL url = file.exists() ? null : Util.class.getResource(name.startsWith("/") ? name : "/" + name);
    if (url != null && "file".equals(url.getProtocol())) {
      file = new File(url.getPath());
    }
    if (required && !file.exists()) {
      throw new FileNotFoundException(name + " (neither a file nor on the class path)");
    }
    return file;
  }

  /** Reader over the named file or class path resource, in the given charset (the platform's when null). */
  public static Reader loadResourceAsReader(String name, String charset) throws FileNotFoundException {
    File file = new File(name);
    InputStream in = file.exists() ? new FileInputStream(file)
        : Util.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    if (in == null) {
      throw new FileNotFoundException(name + " (neither a file nor on the class path)");
    }
    return new InputStreamReader(in, charset == null ? Charset.defaultCharset() : Charset.forName(charset));
  }
}
