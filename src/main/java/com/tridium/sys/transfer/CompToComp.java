package com.tridium.sys.transfer;

import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.Fw;
import com.tridium.util.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sync.SyncBuffer;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelation;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.CopyHints;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.BWsAnnotation;

/**
 * CompToComp is used for both copying and moving
 * components from within a component space.
 *
 **/
public class CompToComp extends TransferStrategy
{

//////////////////////////////////////////////////////////////////////////
// Transfer
//////////////////////////////////////////////////////////////////////////

  /**
   * Transfer.
   */
  public TransferResult transfer()
    throws Exception
  {
    // initialize
    init();

    // load the values to transfer
    load();

    // silent rename using target insertion policy
    name();

    // silent annotate using annotation policy
    annotate();

    // silent handle remap
    remapHandles();

    // silent link updates
    relink();

    // insert the new values into the target
    insert();

    // remove from source if moving
    remove();

    // create a new TransferResult object to cache result into
    return makeResult();
  }

  /**
   * Compute the transfer parameters.
   */
  public void init()
  {
    // sourceValues and suggestedNames are parallel: index i in one matches index i in the other,
    // and later arrays follow the same indexing.
    sourceValues  = mark.getValues();
    suggestedNames = mark.getNames();
    sourceCount    = sourceValues.length;

    // A null origin means no move to a drop point; annotate may then stagger instead.
    origin         = (BWsAnnotation)getParameter("origin", (BObject)null);
    // This is the parent of the first component in the set, or null if no value is a component.
    sourceParent   = getSourceParent();
    // This is true if any source component already sits directly under the target.
    sameParent     = isSameParent();
    // This is false whenever no source is a component or the target is not a component, such as a
    // directory. Outside links and relations are then always dropped in relink.
    sameSpace      = isSameSpace();

    // exact defaults to true for a move and false for a copy.
    exact          = getParameter("exact", isMove());
    exactConfig    = getParameter("exactConfig", false);
    copySource     = getParameter("copySource", true);
    keepAllLinks   = getParameter("keepAllLinks", false);
    keepAllRelations = getParameter("keepAllRelations", false);

    // A caller's context is kept; a fresh BasicContext is made only when none was set.
    if (context == null)
      context = new BasicContext();

    if (isDebugOn()) dump();
  }

  private BComponent getSourceParent()
  {
    for(int i=0; i<sourceValues.length; ++i)
    {
      BObject source = sourceValues[i];
      if (source.isComponent())
        return (BComponent)source.asComponent().getParent();
    }
    return null;
  }

  private boolean isSameParent()
  {
    for(int i=0; i<sourceValues.length; ++i)
    {
      BObject source = sourceValues[i];
      if (source.isComponent() && source.asComponent().getParent() == target)
        return true;
    }
    return false;
  }

  private boolean isSameSpace()
  {
    if (sourceParent == null || !target.isComponent())
      return false;
    return sourceParent.getSpace() == target.asComponent().getSpace();
  }

//////////////////////////////////////////////////////////////////////////
// Phase 1: load
//////////////////////////////////////////////////////////////////////////

  /**
   * Load the set of values to transfer.  If copying, then
   * duplicate the objects.
   */
  protected void load()
    throws Exception
  {
    if (isDebugOn()) debug("load");

    // insertValues starts as the source objects themselves. Without copySource, the originals are
    // what get inserted.
    insertValues = new BValue[sourceCount];
    System.arraycopy(sourceValues, 0, insertValues, 0, sourceCount);
    if(copySource)
    {
      CopyHints hints = new TransferListenerCopyHints();
      // Clone defaults apply only when neither exact nor exactConfig is set.
      hints.defaultOnClone = !exact && !exactConfig;
      hints.defaultStatus  = exactConfig;
      hints.swizzleHandles = true;
      if (isDebugOn()) debug("  newCopy: " + hints);
      insertValues = BValue.newCopy(insertValues, hints);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Rename
//////////////////////////////////////////////////////////////////////////

  protected void name()
    throws Exception
  {
    if (isDebugOn()) debug("name");
    // The clone keeps suggestedNames unchanged, because makeResult hands them to undo as the
    // original names.
    insertNames = suggestedNames.clone();
    insertDisplayNames = new BFormat[sourceCount];

    // This holds names already chosen in this call, so two values in one transfer cannot get the
    // same name even though neither is in the target yet.
    Map<String,String> dups = new HashMap<>();
    BComponent target = this.target.asComponent();
    BComponentSpace targetSpace = target.getComponentSpace();

    TargetNameContainer nameContainer = new TargetNameContainer(target, dups);
    for(int i=0; i<insertNames.length; ++i)
    {
      String n = insertNames[i];

      // test loop to avoid same name twice
      n = (String) targetSpace.fw(Fw.GENERATE_UNIQUE_NAME, n, nameContainer, null, null);
      // The chosen name is recorded so later iterations, through nameContainer, treat it as taken.
      dups.put(n, n);
      insertNames[i] = n;

      // displayNames
      if (sourceValues[i].isComplex())
      {
        BComplex c = (BComplex)sourceValues[i];
        BComplex parent = c.getParent();
        if(parent != null)
        {
          BNameMap map = (BNameMap)parent.get("displayNames");
          if(map != null)
            insertDisplayNames[i] = map.get(c.getName());
        }
      }
    }
  }

  /**
   * Generate a slot name which is unique within the given component.
   */
  public static String getUniqueName(BComponent c, String name)
  {
    // The empty map means only slots already in c count as taken.
    Map<String,String> map = new HashMap<>();
    return ObjectUtil.generateUniqueSlotName(name, new TargetNameContainer(c, map));
  }

  public static class TargetNameContainer implements ObjectUtil.NameContainer
  {
    public TargetNameContainer(BComponent target, Map<String,String> dups)
    {
      this.target = target;
      this.dups = dups;
    }

    @Override
    public boolean contains(String name)
    {
      // A name is taken if the target has a slot with it or this transfer has already handed it
      // out.
      return target.asComponent().getSlot(name) != null || dups.get(name) != null;
    }

    BComponent target;
    Map<String,String> dups;
  }

//////////////////////////////////////////////////////////////////////////
// Layout
//////////////////////////////////////////////////////////////////////////

  /**
   * Annotate.
   */
  protected void annotate()
    throws Exception
  {
    if (isDebugOn()) debug("annotate");

    // An origin takes priority. Staggering applies only when pasting into the same parent,
    // offsetting each value by one in both p and q.
    if (origin != null)
      moveToOrigin();
    else if (sameParent)
      for(int i=0; i<sourceCount; ++i)
        stagger(insertValues[i], 1);
  }

  protected void moveToOrigin()
  {
    // Example: the sources' smallest p,q are (10,20) and the origin is (40,25), so annotated
    // values shift by (30,5). Each insert value must be a BComponent here, or the cast fails.
    BWsAnnotation original = computeOrigin(sourceValues, sourceCount);
    int pTrans  = origin.p - original.p;
    int qTrans = origin.q - original.q;
    int auto = 0;
    for(int i=0; i<insertValues.length; ++i)
    {
      BComponent iv = (BComponent)insertValues[i];
      Property prop = iv.getProperty("wsAnnotation");
      if (prop != null)
      {
        BWsAnnotation anno = (BWsAnnotation) iv.get(prop);
        iv.set(prop, anno.translate(pTrans, qTrans));
      }
      else
      {
        // Values with no annotation are placed at the origin, each further one 4 steps down and
        // right: (40,25), (44,29), and so on.
        BWsAnnotation anno = BWsAnnotation.make(origin.p+auto, origin.q+auto, 8);
        auto += 4;
        iv.add("wsAnnotation", anno);
      }
    }
  }

  /**
   * Compute the origin based on the minumum x and y anno
   * for the set of components to transfer.
   */
  public static BWsAnnotation computeOrigin(BObject[] values, int count)
  {
    // MAX_VALUE marks "none seen". If no value has a wsAnnotation, that axis falls back to 0. p
    // and q are minimised separately, so the result need not match any single component.
    int pOrig = Integer.MAX_VALUE;
    int qOrig = Integer.MAX_VALUE;
    for(int i=0; i<count; ++i)
    {
      BWsAnnotation anno = (BWsAnnotation)values[i].asComplex().get("wsAnnotation");
      if (anno != null)
      {
        pOrig = Math.min(pOrig, anno.p);
        qOrig = Math.min(qOrig, anno.q);
      }
    }
    if (pOrig == Integer.MAX_VALUE) pOrig = 0;
    if (qOrig == Integer.MAX_VALUE) qOrig = 0;
    return BWsAnnotation.make(pOrig, qOrig);
  }

  /**
   * Translate the wsAnnotation to cascade a component.
   */
  protected void stagger(BObject object, int delta)
  {
    BComplex complex = (BComplex)object;
    Property prop = complex.getProperty("wsAnnotation");
    // Values without a wsAnnotation are left unchanged.
    if (prop != null)
    {
      BWsAnnotation anno = (BWsAnnotation)complex.get(prop);
      complex.set(prop, anno.translate(delta, delta));
    }
  }

//////////////////////////////////////////////////////////////////////////
// Phase 2: remapHandles
//////////////////////////////////////////////////////////////////////////

  /**
   * Once renamed, bulk allocate new handles for the entire
   * transfer set and map each old handle to its new handle.
   */
  protected void remapHandles()
  {
    if (isDebugOn()) debug("remapHandles");

    // list all the components to remap
    List<BComponent> list = new ArrayList<>();
    // Nested components are listed too, so every component in the transfer gets a new handle, not
    // just the top-level values.
    for(int i=0; i<insertValues.length; ++i)
      if (insertValues[i].isComponent())
        listComponents(list, insertValues[i].asComponent());
    int count = list.size();

    // bulk allocate the handles for the entire transfer
    BComponentSpace space = getTargetSpace();
    // One handle is made per listed component; newHandles[i] belongs to list.get(i).
    Object[] newHandles = (Object[])space.fw(Fw.GENERATE_HANDLES, new Integer(count), null, null, null);

    // set the new handles and build the master handle map
    handleMap = new HashMap<>();
    for(int i=0; i<count; ++i)
    {
      BComponent component = list.get(i);
      Object oldHandle = component.getHandle();
      Object newHandle = newHandles[i];
      ((ComponentSlotMap)component.fw(Fw.SLOT_MAP)).setHandle(newHandle);
      // A component with no old handle still gets a new one but adds nothing to the map.
      if (oldHandle != null)
      {
        if (isDebugOn()) debug("  " + oldHandle + " -> " + newHandle);
        handleMap.put(oldHandle, newHandle);
      }
    }
  }

  protected void listComponents(List<BComponent> list, BComponent comp)
  {
    // A parent is listed before its children, depth first.
    list.add(comp);
    SlotCursor<Property> cursor = comp.getProperties();
    while(cursor.nextComponent())
      listComponents(list, cursor.get().asComponent());
  }

  protected BComponentSpace getTargetSpace()
  {
    return target.asComponent().getComponentSpace();
  }

//////////////////////////////////////////////////////////////////////////
// Phase 3: relink
//////////////////////////////////////////////////////////////////////////

  /**
   * After handles have been remapped, walk the set of
   * values to search for links, relations and handle ords.
   * Then check the handleMap and update them accordingly.
   */
  protected void relink()
    throws Exception
  {
    if (isDebugOn()) debug("relink");
    // Only top-level values are walked here; nested complexes are reached by recursion in
    // relink(BComplex).
    for(int i=0; i<sourceCount; ++i)
      if (insertValues[i] instanceof BComplex)
      {
        relink((BComplex)insertValues[i]);
        if (listener != null)
          updateStatus("Updating links \"" + toString(sourceValues[i]) + "\"...");
      }
  }

  private void relink(BComplex obj)
  {
    BComplex c = obj;
    Property[] props = c.getPropertiesArray();
    for(int i=0; i<props.length; ++i)
    {
      Property prop = props[i];
      if (prop.getTypeAccess() != 7) continue;

      BValue kid = c.get(prop);
      if (kid instanceof BLink)
        relink((BLink)kid);
      else if (kid instanceof BRelation)
        relink((BRelation)kid);
      else if (kid instanceof BOrd)
      {
        // The property is replaced only when the ord was a handle ord; other ords are left
        // unchanged.
        BOrd newOrd = relink((BOrd)kid);
        if (newOrd != null)
          c.set(prop, newOrd);
      }
      else if (kid instanceof BComplex)
        relink((BComplex)kid);
    }
  }

  private BOrd relink(BOrd ord)
  {
    // no handles (cool)
    String ordStr = ord.toString();
    // Only "h:" ords are rewritten. For example, "h:1a" is looked up under "1a".
    if (!ordStr.startsWith("h:"))
    {
      if (isDebugOn()) debug("  ord not handle: " + ord);
      return null;
    }

    // remove the "h:"
    String oldHandle = ordStr.substring(2).trim();

    BOrd newOrd;
    Object newHandle = handleMap.get(oldHandle);
    // A handle outside the transfer set is kept, run through unswizzle. Unlike links and
    // relations, ords are never dropped.
    if (newHandle == null)
    {
      newOrd = BOrd.make("h:" + ComponentSlotMap.unswizzle(oldHandle));
      if (isDebugOn()) debug("  ord unswizzle: " + ord + " -> " + newOrd);
    }
    else
    {
      newOrd = BOrd.make("h:" + newHandle);
      if (isDebugOn()) debug("  ord remap: " + ord + " -> " + newOrd);
    }
    return newOrd;
  }

  private void relink(BLink link)
  {
    // no handles (cool)
    String ord = link.getSourceOrd().toString();
    if (!ord.startsWith("h:"))
    {
      if (isDebugOn()) debug("  link not handle: " + ord);
      return;
    }

    // remove the "h:"
    String oldHandle = ord.substring(2).trim();
    Object newHandle = handleMap.get(oldHandle);

    // if handle not found, then unswizzle or remove link
    if (newHandle == null)
    {
      // A link from outside the transfer set survives only within the same space and when exact or
      // keepAllLinks is set. Otherwise it is removed.
      if (sameSpace && (exact || keepAllLinks))
      {
        BOrd newOrd = BOrd.make("h:" + ComponentSlotMap.unswizzle(oldHandle));
        if (isDebugOn()) debug("  link unsizzle: " + ord + " -> " + newOrd);
        link.setSourceOrd(newOrd);
      }
      else
      {
        if (isDebugOn()) debug("  link remove: " + ord);

        // remove link in parent
        BComponent parent = (BComponent)link.getParent();
        parent.remove(link.getPropertyInParent());

        // if target is a property then reset to default value
        String targetSlotName = link.getTargetSlotName();
        // A property the link was driving goes back to a copy of its default. Other slot kinds
        // keep their current state.
        Slot targetSlot = parent.getSlot(targetSlotName);
        if (targetSlot instanceof Property)
        {
          Property targetProp = (Property)targetSlot;
          parent.set(targetProp, targetProp.getDefaultValue().newCopy());
        }
      }
    }

    // handle found, so remap ord
    else
    {
      BOrd newOrd = BOrd.make("h:" + newHandle);
      if (isDebugOn()) debug("  link remap: " + ord + " -> " + newOrd);
      link.setSourceOrd(newOrd);
    }
  }

  private void relink(BRelation relation)
  {
    // no handles (cool)
    String ord = relation.getSourceOrd().toString();
    if (!ord.startsWith("h:"))
    {
      if (isDebugOn()) debug("  relation not handle: " + ord);
      return;
    }

    // remove the "h:"
    String oldHandle = ord.substring(2).trim();
    Object newHandle = handleMap.get(oldHandle);

    // if handle not found, then unswizzle or remove relation
    if (newHandle == null)
    {
      // These are the same rules as for links but use keepAllRelations. Removing a relation resets
      // nothing.
      if (sameSpace && (exact || keepAllRelations))
      {
        BOrd newOrd = BOrd.make("h:" + ComponentSlotMap.unswizzle(oldHandle));
        if (isDebugOn()) debug("  link unsizzle: " + ord + " -> " + newOrd);
        relation.setSourceOrd(newOrd);
      }
      else
      {
        if (isDebugOn()) debug("  relation remove: " + ord);

        // remove relation in parent
        BComponent parent = (BComponent)relation.getParent();
        parent.remove(relation.getPropertyInParent());
      }
    }

    // handle found, so remap ord
    else
    {
      BOrd newOrd = BOrd.make("h:" + newHandle);
      if (isDebugOn()) debug("  relation remap: " + ord + " -> " + newOrd);
      relation.setSourceOrd(newOrd);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Phase 4: insert
//////////////////////////////////////////////////////////////////////////

  /**
   * Insert.
   */
  protected void insert()
    throws Exception
  {
    if (isDebugOn()) debug("insert");
    BComponent target = this.target.asComponent();
    // Slot adds go through tx. The displayNames updates below are applied to the target directly.
    Context tx = Transaction.start(target, context);
    // The listener is handed on only when the transaction is a SyncBuffer.
    if(tx instanceof SyncBuffer)
      ((SyncBuffer)tx).setListener(listener);
    if (isDebugOn()) debug("  tx: " + tx.getClass().getName());

    for(int i=0; i<insertValues.length; ++i)
    {
      // The display name entry is written before its value is added, keyed by the final insert
      // name.
      if(insertDisplayNames[i] != null)
      {
        BNameMap nameMap = (BNameMap)target.get("displayNames");
        if(nameMap == null)
        {
          nameMap = BNameMap.make(BNameMap.NULL,insertNames[i],insertDisplayNames[i]);
          target.add("displayNames", nameMap);
        }
        else
        {
          // make returns a new map that replaces the old one.
          nameMap = BNameMap.make(nameMap,insertNames[i],insertDisplayNames[i]);
          target.set("displayNames", nameMap);
        }
      }

      target.add(insertNames[i], insertValues[i], tx);
      if (listener != null)
        updateStatus("Inserting \"" + toString(sourceValues[i]) + "\"...");
    }
    Transaction.end(target, tx);
  }

//////////////////////////////////////////////////////////////////////////
// Phase 5: remove
//////////////////////////////////////////////////////////////////////////

  /**
   * Remove.
   */
  protected void remove()
    throws Exception
  {
    // A copy leaves the sources in place.
    if (!isMove()) return;
    if (isDebugOn()) debug("remove");

    for(int i=0; i<sourceValues.length; ++i)
    {
      // Each source is removed by its slot in its current parent. Values with no parent are
      // skipped.
      BComplex child = (BComplex)sourceValues[i];
      BComplex parent = child.getParent();
      if (parent != null)
        parent.asComponent().remove(child.getPropertyInParent(), context);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Result
//////////////////////////////////////////////////////////////////////////

  /**
   * Make the result object to cache undo information into.
   */
  protected TransferResult makeResult()
    throws Exception
  {
    // Undo receives the suggested names as the original names, and the names actually used as the
    // insert names.
    return new CompTransferResult(action, sourceParent, suggestedNames, (BComponent)target, insertNames);
  }

//////////////////////////////////////////////////////////////////////////
// Debug
//////////////////////////////////////////////////////////////////////////

  public void dumpExtra()
  {
    debug("  o source[" + sourceCount + "]:");
    for(int i=0; i<sourceCount; ++i)
      debug("      " + suggestedNames[i] + ": " + sourceValues[i].toDebugString());
    debug("  o sourceParent: " + sourceParent);
    debug("  o sameParent:   " + sameParent);
    debug("  o exact:        " + exact);
    debug("  o copySource:   " + copySource);
    debug("  o origin:       " + origin);
    debug("  o exact:        " + exact);
  }

////////////////////////////////////////////////////////////////
// TransferListenerCopyHints
////////////////////////////////////////////////////////////////

  /**
   * TransferListenerCopyHints uses the listener
   * to update status text.
   */
  class TransferListenerCopyHints extends CopyHints implements TransferListener
  {
    public void updateStatus(String msg)
    {
      // Copy progress is forwarded to this strategy's status.
      CompToComp.this.updateStatus(msg);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected boolean sameSpace;       // target in same space as source?
  protected boolean sameParent;      // target also source parent?
  protected boolean exact;           // exactly copy old components
  protected boolean exactConfig;     // exactly copy config properties
  protected boolean copySource;      // copy source objects or move into target
  protected boolean keepAllLinks;    // don't drop links to non-selected components
  protected boolean keepAllRelations;// don't drop relations to non-selected components
  protected BComponent sourceParent; // source parent component
  protected BObject[] sourceValues;  // source objects
  protected String[]  suggestedNames;// suggested destination slot names
  protected int       sourceCount;   // size of source arrays
  protected BWsAnnotation origin;    // annotation origin of transfer
  protected BFormat[] insertDisplayNames;   // final insert display names
  protected String[]  insertNames;   // final insert slot names
  protected BValue[]  insertValues;  // final insert values
  protected Map<Object,Object> handleMap;    // orig handle -> new handle

}
