package com.tridium.rpc;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

@NiagaraType
public class BFormatRpc extends BObject
{

///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BFormatRpc.class);

  /**
   * An RPC to resolve a given format ord and given target ord to their resolved formatted values.
   *
   * @param encodedRpcInfos A collection of base64 encoded strings representing a {@link FormatRpcInfo}.
   * @param cx              The Context used to resolve the ords.
   * @return A String representation of the formatted ord values. In the case of an error, {@link #ERROR}
   * is returned in place of that value.
   */
  @NiagaraRpc(permissions = "unrestricted", transports = @Transport(type = TransportType.fox))
  public static List<String> formatRpc(List<String> encodedRpcInfos, Context cx)
  {
    List<String> formattedStrings = new ArrayList<>();
    for (String encodedRpcInfo : encodedRpcInfos)
    {
      try
      {
        // A bad entry gives ERROR at its own position and the loop goes on, so the output list
        // always has the same length and order as the input.
        FormatRpcInfo rpcInfo = FormatRpcInfo.decodeFromString(encodedRpcInfo);
        // Both ords are made relative to the session before they are resolved with the caller's
        // context, so resolution runs as the calling user.
        BFormat format = (BFormat) BOrd.make(rpcInfo.getFormatOrd()).relativizeToSession().get(BLocalHost.INSTANCE, cx);
        String result = format.format(BOrd.make(rpcInfo.getTargetOrd()).relativizeToSession().get(BLocalHost.INSTANCE, cx), cx);
        formattedStrings.add(result);
      }
      catch (Exception e)
      {
        // Failures are logged only at FINE, so by default they are visible to the caller only as
        // the ERROR marker.
        if(log.isLoggable(Level.FINE)) log.log(Level.FINE, ERROR, e);
        formattedStrings.add(ERROR);
      }
    }
    return formattedStrings;
  }

  /**
   * This field is public and not final, so any code can reassign it and change the marker callers
   * compare against.
   */
  public static String ERROR = "Error resolving BFormat RPC";
  private static final Logger log = Logger.getLogger("sys.formatter");
}
