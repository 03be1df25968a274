// Stand-in for the fox protocol's access to the remote station's component space.
package com.tridium.fox.sys;

import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.InvalidCommandException;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxStationChannel ("station") sends a copy of the station's component tree, in the
 * .bog form with its transient values, to a session user with operator read on the station.
 */
public class BFoxStationChannel
  extends BFoxChannel
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxStationChannel.class);

  public BFoxStationChannel() { super("station"); }

  /**
   * Load a copy of the remote station's component tree.
   */
  public BComponent load()
    throws Exception
  {
    FoxCircuit circuit = openCircuit("load");
    try (ValueDocDecoder in = new ValueDocDecoder(circuit.getInputStream()))
    {
      return (BComponent)in.decodeDocument();
    }
    finally
    {
      circuit.close();
    }
  }

  @Override
  public void circuitOpened(FoxCircuit circuit)
    throws Exception
  {
    if (circuit.command != "load") throw new InvalidCommandException(circuit.command);
    try
    {
      BStation station = Sys.getStation();
      getSessionContext().getUser().check(station, BPermissions.operatorRead);
      ValueDocEncoder out = new ValueDocEncoder(circuit.getOutputStream());
      out.setEncodeTransients(true);
      out.encodeDocument(station);
      out.close();
    }
    finally
    {
      circuit.close();
    }
  }
}
