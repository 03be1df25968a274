package com.tridium.sys.transfer;

import com.tridium.sys.engine.EngineUtil;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.Fw;
import com.tridium.util.ObjectUtil;

import javax.baja.sync.Transaction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Property;

/**
 * IntraCompSpaceMove strategy is used to move components within
 * one component space.
 */
public class IntraCompSpaceMove
  extends CompToComp
{

  /**
   * Perform the CompSpaceMove Transfer.
   */
  public TransferResult transfer() throws Exception
  {
    init();
    // The sources are moved rather than copied, so their identity and handles are kept.
    copySource = false;
    load();
    name();
    annotate();
    move();
    reactiveLinks();

    return makeResult();
  }
  
  protected void move() throws Exception
  {
    // get old and new parents, components
    BComponent oldParent = sourceParent;
    BComponent newParent = target.asComponent();
    
    // get old properties and flags from old parent
    BObject[] values = sourceValues;
    int len = sourceValues.length;
    int[] flags = new int[len];
    Property[] oldProps = new Property[len];  
    for (int i=0; i<len; ++i)
    {
      // sanity checks
      if (!values[i].isComplex())
        throw new LocalizableException("baja", "CannotMoveSimples");
      BComplex value = (BComplex)values[i];
      Property prop = value.getPropertyInParent();
      if (prop.isFrozen())
        throw new LocalizableException("baja", "CannotMoveFrozen", new Object[]{value.getDisplayName(prop, context)});
    
      // get old property and flags
      oldProps[i] = prop;
      // The flags are read before removal so they can be restored on the new parent.
      flags[i] = oldParent.getFlags(prop);
    }    
    
    // check if we are trying to move to our self or a child of
    // ourself - this is expensive, but should work better than
    // trying to check for cycles in the reference graph
    String targetPath = newParent.getSlotPath().toString();
    for (int i=0; i<len; ++i)
    {
      if (!values[i].isComponent()) continue;
      String path = values[i].asComponent().getSlotPath().toString();
      // Comparing with the trailing "/" stops a sibling such as "/a/bc" from matching "/a/b".
      if (targetPath.equals(path) || targetPath.startsWith(path + "/"))
        throw new LocalizableException("baja", "CannotMoveUnderSelf");
    }
    
    // check for available target slots and legality within reference graph
    ComponentSlotMap newParentMap = (ComponentSlotMap)newParent.fw(Fw.SLOT_MAP);
    for (int i=0; i<len; ++i)
    {
      BValue val = (BValue)values[i];
      newParentMap.checkAdd(insertNames[i], flags[i], val, BFacets.NULL, context);    
      
      ObjectUtil.checkForLegalChild(newParent, val, context);
    }

    // remove from old (leave links)
    Context removeContext = new BasicContext(context, BFacets.make("niagaraRemoveLinks", BBoolean.FALSE));
    Context tx = Transaction.start(oldParent, removeContext);
    for (int i=0; i<len; ++i)
    {
      oldParent.remove(oldProps[i], tx);
    }    
    Transaction.end(oldParent, tx);
    
    // add to new
    tx = Transaction.start(newParent, context);
    for (int i=0; i<len; ++i)
    {
      newParent.add(insertNames[i], (BComplex)values[i], flags[i], tx);
    }    
    Transaction.end(newParent, tx);
  }

  protected void reactiveLinks()
  {
    BComponent target = this.target.asComponent();
    
    // TODO: possibly want to walk the whole tree and
    // activate all links that use one of the moved items
    
    BComponent root = target.getComponentSpace().getRootComponent();
    // Links are reactivated across the entire space, not only for the moved items.
    EngineUtil.activateLinks(root);
  }

}
