/*
 * Lazily resolves and caches one process-wide ICryptoManager, choosing its source from the boot
 * environment. Inside a protected station it is the platCrypto:CertManagerService service. In a
 * remote boot environment it is a platCrypto:WbAppletCertManager built by reflection, and
 * otherwise a platCrypto:WbCertManager built the same way. All reads and writes of the cached
 * instance happen under mutex, so concurrent first calls create at most one manager.
 * isCertManagerActive wraps getInstance and turns any failure into false.
 */
package javax.baja.security.crypto;

import com.tridium.sys.Nre;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.NotRunningException;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class CertManagerFactory
{
  public static boolean isCertManagerActive()
  {
    try
    {
      getInstance();
      synchronized (mutex)
      {
        if (instance != null)
          return true;
      }
    }
    catch (Exception e)
    {
    }

    return false;
  }
   
  public static ICryptoManager getInstance()
    throws Exception
  {
    synchronized (mutex)
    {
      if (instance == null)
      {
        if (Nre.protectedStationHome != null)
        {
          if (Sys.getStation() == null)
            throw new NotRunningException("station hasn't finished loading services, can't retrieve ICryptoManager instance");
          else if (Sys.getStation().isRunning())
          {
            instance = (ICryptoManager)Sys.getService(Sys.getType("platCrypto:CertManagerService"));
            if (instance == null)
              throw new ServiceNotFoundException("unable to find CertManagerService");
          }
        }
        else if (Nre.bootEnv.isRemote())
        {
          Type type = Sys.getType("platCrypto:WbAppletCertManager");
          instance = make(type.getTypeClass());
          if (instance == null)
            throw new ServiceNotFoundException("unable to find WbAppletCertManager instance");
        }
        else
        {
          Type type = Sys.getType("platCrypto:WbCertManager");
          instance = make(type.getTypeClass());
          if (instance == null)
            throw new ServiceNotFoundException("unable to find WbCertManager instance");
        }
      }

      return instance;
    }
  }

  private static ICryptoManager make(Class<?> c)
  {
    try
    {
      // The class is used as the invoke receiver, so this works only when make is a public static
      // no-argument method. Any failure is logged and yields null, which getInstance turns into a
      // ServiceNotFoundException.
      Method mthd = c.getMethod("make");
      return (ICryptoManager)mthd.invoke(c);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      log.log(Level.SEVERE, "unable to call make on " + c.getName(), e);
    }

    return null;
  }

////////////////////////////////////////////////////////////////
// Attribute
////////////////////////////////////////////////////////////////

  private static Logger log = Logger.getLogger("crypto");

  private static ICryptoManager instance = null;
  private static final Object mutex = new Object();
}
