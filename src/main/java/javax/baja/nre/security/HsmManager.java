package javax.baja.nre.security;

import java.util.Map;
import java.util.TreeMap;

/**
 * HsmManager describes the hardware security module set up by the system properties
 * "niagara.hsm.type" (default "none") and "niagara.hsm.engine" (the engine class), with the
 * other "niagara.hsm." properties as its settings.
 */
public class HsmManager
{
  /**
   * Get the HSM type, "none" if there is none.
   */
  public String getHsmType()
  {
    // The property is read on every call, so a change at runtime shows on the next call.
    return System.getProperty("niagara.hsm.type", "none");
  }

  /**
   * Return true if an HSM engine class is set and can be loaded.
   */
  public boolean hasHsmEngine()
  {
    String name = getHsmEngineClassName();
    if (name == null) return false;
    try
    {
      // forName loads and initializes the class. Only ClassNotFoundException is caught, so linkage
      // or initializer errors propagate.
      Class.forName(name);
      return true;
    }
    catch (ClassNotFoundException e)
    {
      return false;
    }
  }

  /**
   * Get the HSM engine class name, or null.
   */
  public String getHsmEngineClassName()
  {
    return System.getProperty("niagara.hsm.engine");
  }

  /**
   * Get the "niagara.hsm." system properties.
   */
  public Map<String, String> getProperties()
  {
    // A TreeMap sorts the keys, and each call builds a new map, so editing it never changes the
    // system properties.
    Map<String, String> props = new TreeMap<>();
    for (String key : System.getProperties().stringPropertyNames())
      if (key.startsWith("niagara.hsm.")) props.put(key, System.getProperty(key));
    return props;
  }
}
