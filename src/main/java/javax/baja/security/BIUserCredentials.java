package javax.baja.security;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIUserCredentials are credentials that identify a user by username.
 *
 */
public interface BIUserCredentials
  extends BICredentials
{

  public static final Type TYPE = Sys.loadType(BIUserCredentials.class);
  

  public String getUsername();

  /**
   * It is up to the implementing class to determine if a user should be
   * considered new or not.
   *
   * @return true if this is a new un-provisioned user, false otherwise.
   */
  default boolean isNewUser()
  {
    // Implementations that do not override this treat every user as an existing one.
    return false;
  }
}
