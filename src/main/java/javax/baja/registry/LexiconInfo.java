/*
 * Describes one lexicon resource: the module and resource path it comes from, its language and
 * brand pattern, its container module and runtime profile, and a settable last-modified time.
 */
package javax.baja.registry;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BAbsTime;

/**
 * LexiconInfo is loaded from a .lexicon file in BajaHome/modules.
 *
 */
public interface LexiconInfo
{

  public String getBrandPattern();

  public String getModuleName();

  public String getResourcePath();

  public String getLanguage();

  public String getContainerModuleName();

  public RuntimeProfile getContainerRuntimeProfile();

  public BAbsTime getLastModified();

  public void setLastModified(long millis);

  public void setLastModified(BAbsTime time);

  public boolean isDefault();
}
