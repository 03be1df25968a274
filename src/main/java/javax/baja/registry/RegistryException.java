/*
 * Unchecked registry failure based on BajaRuntimeException, built with a message and cause, with a
 * message only, or with neither.
 */
package javax.baja.registry;

import javax.baja.sys.BajaRuntimeException;

/**
 * RegistryException
 *
 */
public class RegistryException extends BajaRuntimeException
{

  public RegistryException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public RegistryException(String msg)
  {
    super(msg);
  }

  public RegistryException()
  {
  }

  private static final long serialVersionUID = -991701007287638814L;

}
