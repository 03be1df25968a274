/*
 * Serves as the single top of the nav tree and the hub for change notifications. Each
 * BNavContainer forwards its events here, and the root logs each one at FINE and then delivers it
 * to a snapshot of the registered NavListeners. Listeners live in a list guarded by its own lock
 * and are kept free of duplicates by identity.
 */
package javax.baja.nav;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BNavRoot represents the root of the nav hierarchy.
 */
public final class BNavRoot extends BNavContainer
{

  static final Logger eventLogger = Logger.getLogger("nav.event");

  /**
   * Created during class initialization; with a private constructor this is the only instance.
   */
  public static final BNavRoot INSTANCE = new BNavRoot();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavRoot.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  /** Private constructor - use INSTANCE. */
  private BNavRoot()
  {
    // Named "root" with lexicon key nav.root in the baja module, which supplies its display name
    // and description.
    super("root", LexiconText.make("baja", "nav.root"));
  }
  
  @Override
  public BOrd getNavOrd()
  {
    return BRootScheme.ORD;
  }

////////////////////////////////////////////////////////////////
// Listeners
////////////////////////////////////////////////////////////////

  public NavListener[] getNavListeners()
  {
    // Copies under the lock so callers, fireNavEvent included, can iterate without holding it
    // while the list changes.
    synchronized(listeners)
    {
      return listeners.toArray(new NavListener[listeners.size()]);
    }
  }
  
  public void addNavListener(NavListener listener)
  {
    synchronized(listeners)
    {
      // Compares by identity, not equals; registering the same object twice keeps a single entry.
      for(int i=0; i<listeners.size(); ++i)
      {
        if (listeners.get(i) == listener) return;
      }      
      listeners.add(listener);
      return;
    }  
  }
  
  public void removeNavListener(NavListener listener)
  {
    synchronized(listeners)
    {
      // Removes the matching entry and stops; an unregistered listener is ignored.
      for(int i=0; i<listeners.size(); ++i)
      {
        if (listeners.get(i) == listener)
        {
          listeners.remove(i);
          break;
        }
      }  
      return;
    }  
  }
  
////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////

  /**
   * Fire the specified NavEvent to all listeners.
   */
  @Override
  public void fireNavEvent(NavEvent event)
  {
    if (eventLogger.isLoggable(Level.FINE)) eventLogger.fine(event.toString());

    // Delivery uses a snapshot, so a listener added or removed during delivery only affects later
    // events.
    NavListener[] x = getNavListeners();
    for(int i=0; i<x.length; i++)
    {
      // Each call is isolated: a Throwable from one listener is printed and the remaining
      // listeners still get the event.
      try
      {
        x[i].navEvent(event);
      }
      catch(Throwable e)
      {
        e.printStackTrace();
      }
    }  
  }
  
  @Override
  public BIcon getIcon() { return icon; }
  
  @Override
  public void spy(SpyWriter out) throws Exception
  {
    super.spy(out);
    NavListener[] listeners = getNavListeners();
    out.startTable(false);
    out.trTitle("Listeners", 1);
    // The listeners table is written even when none are registered, showing only its title.
    for(int i=0; i<listeners.length; i++) out.tr(listeners[i]);
    out.endTable();
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  List<NavListener> listeners = new ArrayList<>();

  private static final BIcon icon;
  static
  {
    // touch the local host before the icon is loaded
    BLocalHost.INSTANCE.getHostname();
    icon = BIcon.std("planet.png");
  }
  
}
