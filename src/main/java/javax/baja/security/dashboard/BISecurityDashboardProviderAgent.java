package javax.baja.security.dashboard;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Interface for agents that provide data that is displayed in the SecurityDashboard.
 */
@NiagaraType
public interface BISecurityDashboardProviderAgent extends BIAgent, BISecurityDashboardProvider
{

  /**
   * Lets an agent registered on a type supply a dashboard section for that type.
   */
  Type TYPE = Sys.loadType(BISecurityDashboardProviderAgent.class);

}
