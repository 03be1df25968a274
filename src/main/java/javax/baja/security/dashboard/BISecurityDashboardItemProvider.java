package javax.baja.security.dashboard;

import java.util.List;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIObject;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BISecurityDashboardItemProvider is the interface implemented by objects that provide
 * {@link SecurityDashboardItem}s to be displayed in the SecurityDashboard subsections.
 */
@NiagaraType
public interface BISecurityDashboardItemProvider extends BInterface
{

  /**
   * Providers return a version number with their items so readers can tell which item layout they
   * were built against.
   */
  Type TYPE = Sys.loadType(BISecurityDashboardItemProvider.class);

  /**
   * Set the source object for the security dashboard items. Does nothing by default.
   */
  default void setSecurityDashboardItemsSource(BIObject source) {}

  /**
   * Get the version of the security dashboard items provided.
   */
  int getSecurityDashboardItemsVersion();

  /**
   * Get the current list of security dashboard items for this provider.
   *
   * @param cx The context in which to construct the items.
   * @return A list of {@link SecurityDashboardItem} instances that represent the current security status.
   */
  List<SecurityDashboardItem> getSecurityDashboardItems(Context cx);
}
