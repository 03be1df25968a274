/*
 * Resolves a list of ord strings against a base object and sends a touch to the space of each
 * readable result. touchOrds resolves every ord in one BatchResolve, keeps only the entries that
 * resolved, and hands them to touchNodes. touchNodes drops protected objects the context's user
 * cannot read at operator level, ignores objects that are not space nodes or have no space, and
 * groups the in-space ords by space.
 */
package com.tridium.rpc;

import com.tridium.sys.schema.Fw;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BNavMonitorRpc class provides an rpc to touch a given set of nodes.
 * The readable space nodes are grouped by their providing Space, and each Space
 * receives one batched fw call with the ords of its nodes.
 *
 */
public class BNavMonitorRpc extends BObject
{

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BNavMonitorRpc.class);
  
  @NiagaraRpc(permissions = "unrestricted", transports = @Transport(type = TransportType.box))
  public static void touchOrds(String baseOrdString, List<String> ordStrings, Context cx)
  {
    // A failure to resolve the base ord is not caught here, so it ends the call before any node is
    // touched.
    BObject base = BOrd.make(baseOrdString).get(null, cx);
    BOrd[] ords = ordStrings.stream().map(BOrd::make).toArray(BOrd[]::new);
    BatchResolve resolve = new BatchResolve(ords);
    resolve.resolve(base, cx);
    Collection<BObject> objs = new ArrayList<>(resolve.size());
    // Entries that failed to resolve are skipped, so one bad ord does not stop the others from
    // being touched.
    for (int i = 0; i < resolve.size(); i++)
    {
      if (resolve.isResolved(i))
      {
        objs.add(resolve.get(i));
      }
    }
    touchNodes(objs.stream(), cx);
  }
  
  public static void touchNodes(Stream<? extends BIObject> nodes, Context cx)
  {
    Map<BSpace, Collection<BOrd>> spaceMap = new HashMap<>();
    nodes.forEach(obj -> 
    {
      // Objects that are not BIProtected get no permission check and go straight to the space
      // test.
      if (obj instanceof BIProtected)
      {
        BPermissions permissions = ((BIProtected) obj).getPermissions(cx);
        if (!permissions.hasOperatorRead())
        {
          // Returning from the lambda skips only this element; the forEach continues with the next
          // node.
          return;
        }
      }
      if (obj instanceof BISpaceNode)
      {
        BISpaceNode node = ((BISpaceNode) obj);
        BSpace space1 = node.getSpace();
        if (space1 != null)
        {
          BOrd ord = node.getOrdInSpace();
          // For example, three nodes spread over two spaces give two map keys, and so two fw calls
          // below.
          spaceMap.computeIfAbsent(space1, s -> new ArrayList<>()).add(ord);
        }
      }
    });
    for (BSpace space : spaceMap.keySet())
    {
      Collection<BOrd> ordList = spaceMap.get(space);
      space.fw(Fw.TOUCH, ordList.toArray(new BOrd[ordList.size()]), null, null, null);
    }
  }
}
