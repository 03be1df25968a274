/*
 * Callbacks a client supplies so authentication can ask first for a username for a realm and then
 * for credentials matching the scheme's capabilities. Preconnect credentials are optional: by
 * default setting them stores nothing and getting them returns an empty Optional.
 */
package com.tridium.authn;

import java.util.Optional;

import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.security.BIPreconnectCredentials;
import javax.baja.security.BIUserCredentials;
import javax.baja.sys.BIObject;

public interface AuthenticationClient
{
  BIUserCredentials requestUsername(AuthenticationRealm realm);

  BICredentials requestInformation(AuthenticationRealm realm, String username, int schemeCapabilities, BIObject cookie);

  default void setPreconnectCredentials(BIPreconnectCredentials creds)
  {
  }

  default Optional<BIPreconnectCredentials> getPreconnectCredentials()
  {
    return Optional.empty();
  }
}
