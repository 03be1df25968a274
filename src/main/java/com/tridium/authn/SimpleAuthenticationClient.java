/*
 * Answers every authentication request from one username and password pair given at construction.
 * A username request gets a new username credential built from it, and every scheme step gets the
 * same credential object back whatever the realm, scheme, step or seed.
 */
package com.tridium.authn;

import java.util.Objects;

import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.security.BUsernameCredential;
import javax.baja.sys.BIObject;

/**
 * A simple username/password authentication client implementation of AuthenticationClient
 */
public class SimpleAuthenticationClient implements AuthenticationClient
{

  public SimpleAuthenticationClient(BUsernameAndPassword credentials)
  {
    // Null credentials are rejected here so that later calls never fail on them.
    Objects.requireNonNull(credentials);
    this.credentials = credentials;
  }

  public BUsernameCredential requestUsername(AuthenticationRealm realm)
  {
    return new BUsernameCredential(credentials.getUsername());
  }

  public BICredentials requestInformation(AuthenticationRealm realm,
                                          String schemeName,
                                          int step,
                                          BIObject seedInfo)
  {
    return credentials;
  }

  public boolean usesDefaultPassword()
  {
    // True when the held password reports itself as the default one through isDefault.
    return credentials.getPassword().isDefault();
  }

  BUsernameAndPassword credentials;
}
