// Stand-in for the fox protocol's generic value decoder.
package com.tridium.fox.encoding;

import com.tridium.fox.message.FoxMessage;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

/**
 * DecoderFactory decodes a typed value carried in a message: the tuple is a nested
 * message holding the value's type spec ("type") and its string encoding ("value").
 */
public final class DecoderFactory
{
  private DecoderFactory() {}

  /**
   * Decode the typed value of the named tuple of the message.
   */
  public static BObject decode(FoxMessage msg, String name, Context cx)
    throws Exception
  {
    FoxMessage v = msg.getMessage(name);
    BSimple proto = (BSimple)Sys.getType(v.getString("type")).getInstance();
    return proto.decodeFromString(v.getString("value"));
  }
}
