package javax.baja.agent;

import javax.baja.sys.BajaRuntimeException;

/**
 * Thrown when an agent list holds no agent to return.
 */
public class NoSuchAgentException
  extends BajaRuntimeException
{
  /**
   * No message; use the other constructor to name the missing agent.
   */
  public NoSuchAgentException()
  {
  }

  public NoSuchAgentException(String msg)
  {
    super(msg);
  }
}
