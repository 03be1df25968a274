package com.tridium.nre.security;

import java.net.SocketPermission;
import java.security.Permission;

/**
 * Grants the socket access of a {@link SocketPermission} with the same host and actions.
 */
public final class NiagaraSocketPermission
  extends Permission
{
  /**
   * Constructor.
   *
   * @param host "host:port" as for SocketPermission
   * @param actions e.g. "connect, listen"
   */
  public NiagaraSocketPermission(String host, String actions)
  {
    // The host string doubles as the permission name; the actions live only in the wrapped
    // SocketPermission.
    super(host);
    socket = new SocketPermission(host, actions);
  }

  @Override
  public boolean implies(Permission p)
  {
    // Unwrap another NiagaraSocketPermission so SocketPermission's host and action matching
    // applies. Any other type is passed on as is, and SocketPermission.implies refuses whatever is
    // not a SocketPermission.
    if (p instanceof NiagaraSocketPermission) p = ((NiagaraSocketPermission)p).socket;
    return socket.implies(p);
  }

  @Override
  public String getActions()
  {
    return socket.getActions();
  }

  @Override
  public boolean equals(Object o)
  {
    // Equality and hash code come only from the wrapped SocketPermission.
    return o instanceof NiagaraSocketPermission && socket.equals(((NiagaraSocketPermission)o).socket);
  }

  @Override
  public int hashCode()
  {
    return socket.hashCode();
  }

  private final SocketPermission socket;
  private static final long serialVersionUID = 1L;
}
