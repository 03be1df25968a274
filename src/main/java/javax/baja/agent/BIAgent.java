package javax.baja.agent;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAgent marks the types which may be registered as agents.
 */
public interface BIAgent
  extends BInterface
{
  /**
   * The framework's type handle for this interface, used when types are checked as agents.
   */
  public static final Type TYPE = Sys.loadType(BIAgent.class);
}
