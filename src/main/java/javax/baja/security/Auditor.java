package javax.baja.security;

/**
 * Provides a facility for authorization layers to log
 * successful security authorization events.  A baja:Auditor is
 * installed on the local host configuration.  A security
 * client creates an AuditEvent instance and submits it
 * the auditor through a security call.  A baja:Auditor is
 * installed on the local host configuration.  The security
 * framework attempts to resolve that component and invokes
 * this method following a successful authorization.
 *
 */
public interface Auditor
{
  /**
   * Log the specified event.  Because auditing does not
   * affect the successful completion of the security request, 
   * failures during audit are logged, but not rethrown.
   */
  public void audit(AuditEvent e);
}
