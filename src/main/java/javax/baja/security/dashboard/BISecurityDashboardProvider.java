package javax.baja.security.dashboard;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BISecurityDashboardProvider is the interface implemented by objects that provide a
 * section of the SecurityDashboard, with a header and an optional hyperlink.
 */
@NiagaraType
public interface BISecurityDashboardProvider extends BISecurityDashboardItemProvider
{

  /**
   * Adds a section header and an optional hyperlink Ord to the item provider, so one object can
   * supply a whole section.
   */
  Type TYPE = Sys.loadType(BISecurityDashboardProvider.class);

  /**
   * Get the header to use for this provider's section.
   *
   * @param cx The context to evaluate this provider in.
   * @return A LexiconFormatInfo for the section header.
   */
  LexiconFormatInfo getSecurityDashboardSectionHeader(Context cx);

  /**
   * Get the Ord to use for the hyperlink of this provider's section header.
   */
  BOrd getSecurityDashboardSectionHyperlinkOrd();
}
