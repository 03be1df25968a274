// Stand-in for the host's audit trail: while started, this service is the station's auditor
// (Sys.getAuditor()) and writes each audited event as one line to the log "audit".
package com.tridium.platform;

import com.tridium.sys.Nre;

import java.util.logging.Logger;

import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAuditService is the station's auditor while it runs: each audit event
 * (log-ins, alarm database clears, audited changes) goes to the log "audit".
 */
public class BAuditService
  extends BComponent
  implements BIService, Auditor
{
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /** Become the station's auditor. */
  public void serviceStarted() { Nre.auditor = this; }

  /** Stop being the station's auditor. */
  public void serviceStopped() { if (Nre.auditor == this) Nre.auditor = null; }

  /** Write the event as one line to the log "audit". */
  public void audit(AuditEvent event) { log.info(event.toString()); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuditService.class);

  private static final Logger log = Logger.getLogger("audit");
}
