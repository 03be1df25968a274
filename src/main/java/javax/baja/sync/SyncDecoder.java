package javax.baja.sync;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.baja.io.ValueDocDecoder;
import javax.baja.sys.BValue;
import javax.baja.xml.XParser;

/**
 * SyncDecoder reads the XML that SyncEncoder writes.
 */
public class SyncDecoder
  extends XParser
{
  /** Read UTF-8 XML from in. */
  public SyncDecoder(InputStream in)
  {
    super(new InputStreamReader(in, StandardCharsets.UTF_8));
  }

  /** The value in the named attribute of the current element, or null if it is missing. */
  public BValue value(String name)
    throws Exception
  {
    String s = elem().get(name, null);
    // A missing attribute gives null without calling the unmarshaller. A present attribute, even
    // an empty one, is always unmarshalled.
    return s == null ? null : ValueDocDecoder.unmarshal(s);
  }
}
