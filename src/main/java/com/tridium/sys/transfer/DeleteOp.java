package com.tridium.sys.transfer;

import com.tridium.sys.schema.Fw;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.space.BComponentSpace;
import javax.baja.space.Mark;
import javax.baja.sync.Transaction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.sys.RelationKnob;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * DeleteOp encapsulates all the state to delete
 * and undelete one or more components in a ComponentSpace
 * database.
 */
public class DeleteOp
{
  /**
   * The op captures parent ords and property names from the mark. Values are filled in only when
   * doDelete runs.
   */
  public static DeleteOp make(Mark mark, Context cx) { return new DeleteOp(mark, cx); }

  /**
   * This rebuilds an op from the stream layout produced by write(), bound to the given space and
   * context.
   */
  public static DeleteOp make(BComponentSpace space, Context cx, InputStream in)
    throws Exception
  {
    DeleteOp op = new DeleteOp();
    op.space = space;
    op.context = cx;
    op.read(in);
    return op;
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected DeleteOp() {}

  protected DeleteOp(Mark mark, Context cx)
  {
    // space
    this.space = (BComponentSpace)TransferStrategy.toSpace(mark);
    this.context = cx;

    // lookup parent and props
    this.size = mark.size();
    this.parentOrds = new BOrd[size];
    this.propNames  = new String[size];
    for (int i=0; i<size; i++)
    {
      // Every marked value must be a complex with a component parent. Entries are addressed by the
      // parent's handle ord plus the property name, so they can be resolved again after a round
      // trip.
      BComplex v = (BComplex)mark.getValue(i);
      BComponent parent = (BComponent)v.getParent();
      String propName = v.getPropertyInParent().getName();
      parentOrds[i] = parent.getHandleOrd();
      propNames[i] = propName;
    }
  }

////////////////////////////////////////////////////////////////
// DeleteOp
////////////////////////////////////////////////////////////////

  public DeleteOp delete()
  {
    return (DeleteOp)space.fw(Fw.DELETE_PROPS, this, null, null, null);
  }

  public DeleteOp undelete()
  {
    return (DeleteOp)space.fw(Fw.UNDELETE_PROPS, this, null, null, null);
  }

  /**
   * Steps run in a fixed order. save() must come before explode(), because explode() walks the
   * saved values. Relations and links are removed before remove(), so every link that leaves the
   * deleted trees is recorded while both ends still resolve.
   */
  public DeleteOp doDelete()
  {
    Process p = new Process();

    p.resolveParents(); // resolve ParentOrds to get actual BComponents
    p.resolveProps();   // get actual Property objects on parents

    // store the props we removed (deleted)
    p.save();

    // index every component in the deleted trees by handle,
    // then save and remove relations and links that leave those trees
    p.explode(); // explode
    p.saveAndRemoveExternalRelations(); // external relations only
    p.saveAndRemoveExternalLinks(); // re-scans and does external links
      // which are handled differently depending on the Property

    // remove the props
    p.remove();

    return this;
  }

  /**
   * Order mirrors doDelete. The deleted components are re-added first, so relations and links that
   * point into them can resolve their ords again. Composite slots are re-created before links,
   * because the saved links may use those dynamic slots as their source or target.
   */
  public DeleteOp doUndelete()
  {
    Process p = new Process();

    p.resolveParents();

    // re-add the props we removed (deleted)
    p.add();

    p.restoreExternalRelations();

    // re-add external composite slots
    p.restoreExternalComposites();

    // re-add external links
    p.restoreExternalLinks();

    return this;
  }

  /**
   * Process is an inner class used to encapsulate
   * the state of a single delete or undelete pass.
   */
  public class Process
  {
    // Children can not be resolved until parents are resolved.
    protected BComponent[] parents;

    // The Property objects being removed.
    protected Property[] props;

    protected Map<Object, BComponent> byHandle;

    /**
     * For every parentOrd, do a resolve.
     */
    public void resolveParents()
    {
      // The ords are resolved against this op's space. After deletion, undelete re-resolves them,
      // because the parent objects may differ.
      this.parents = new BComponent[size];
      for (int i=0; i<size; i++)
        parents[i] = (BComponent)parentOrds[i].get(space);
    }

    /**
     * For every parent, get the Property for the name.
     */
    public void resolveProps()
    {
      // for each entry
      this.props = new Property[size];
      for (int i=0; i<size; i++)
      {
        // lookup the property
        this.props[i] = parents[i].getProperty(propNames[i]);
        if (props[i] == null)
          throw new IllegalStateException("Missing prop to delete: " + parentOrds[i] + "::" + propNames[i]);
      }
    }

    /**
     * Save the props for an undelete.
     */
    public void save()
    {
      // Default flags and facets are kept with each value, so add() can re-create the property as
      // it was and write() can persist them.
      values = new BValue[size];
      flags  = new int[size];
      facets = new BFacets[size];

      // for each entry
      for (int i=0; i<size; i++)
      {
        BComponent parent = parents[i];
        Property prop     = props[i];

        values[i] = parent.get(prop);
        flags[i]  = prop.getDefaultFlags();
        facets[i] = prop.getFacets();
      }
    }

    /**
     * Recursively explode the tree and populate
     * a flat map of every entry.  We index by
     * handle, so there should not be any duplicates.
     */
    public void explode()
    {
      // Non-component values are skipped. They have no handle and cannot hold links.
      byHandle = new HashMap<>();
      for (int i=0; i<size; i++)
        if (values[i] instanceof BComponent)
          explode((BComponent)values[i]);
    }

    /**
     * Every component in a deleted tree is keyed by its handle. Any component reached more than
     * once is stored only once. Only component-valued properties are walked, so plain values are
     * not indexed.
     */
    private void explode(BComponent c)
    {
      byHandle.put(c.getHandle(), c);
      SlotCursor<Property> cur = c.getProperties();
      while (cur.nextComponent())
        explode((BComponent)cur.get());
    }

    /**
     * Both saves and removes external links (both normal and
     * slot links) in one operation.
     */
    public void saveAndRemoveExternalLinks()
    {
      // The accumulators collect across all deleted components. They are trimmed to arrays once,
      // for write() and undelete.
      Array<ExternalLink>      accExtLinks      = new Array<>(ExternalLink.class);
      Array<ExternalComposite> accExtComposites = new Array<>(ExternalComposite.class);

      // iterate the components to be deleted and remove their links
      Iterator<BComponent> it = byHandle.values().iterator();
      while (it.hasNext())
        saveAndRemoveExternalLinks(it.next(), null, accExtLinks, accExtComposites);

      // save
      extLinks      = accExtLinks.trim();
      extComposites = accExtComposites.trim();
    }

    public void saveAndRemoveExternalRelations()
    {
       Array<ExternalRelation> accExtRelations = new Array<>(ExternalRelation.class);

       // iterate the components to be deleted and remove their relations
       Iterator<BComponent> it = byHandle.values().iterator();
       while (it.hasNext())
          saveAndRemoveExternalRelations(it.next(), accExtRelations);

       // save
       extRelations = accExtRelations.trim();
    }

    private void saveAndRemoveExternalLinks(BComponent c, Slot slot, Array<ExternalLink> accExtLinks, Array<ExternalComposite> accExtComposites)
    {
      // knobs
      Knob[] knobs = (slot == null) ? c.getKnobs() : c.getKnobs(slot);
      for (int i=0; i<knobs.length; i++)
      {
        Knob     knob       = knobs[i];
        BComponent target     = knob.getTargetComponent();   // who we're linked to
        Slot      targetSlot   = knob.getTargetSlot();
        BLink     link       = knob.getLink();
        if (link == null)
        {
          System.out.println("WARNING: Cannot save knob for undo: " + knob);
          continue;
        }
        Property linkProp    = link.getPropertyInParent();

        // when a slot is given, always remove the link; otherwise only remove it
        // if the target is not being deleted too, since the target will be
        // handled when we get to that node
        if (slot != null || byHandle.get(target.getHandle()) == null)
        {
          // 0x1000 is the composite flag
          boolean isComposite = targetSlot.isDynamic() && ((linkProp.getDefaultFlags() & 0x1000) != 0) && ((targetSlot.getDefaultFlags() & 0x1000) != 0);

          // save it for later external processing
          accExtLinks.add(new ExternalLink(target.getHandleOrd(), (BLink)link.newCopy(), linkProp.getDefaultFlags()));

          // remove the link from the target (this will do the remove from source side as well)
          target.remove(linkProp, context);

          // if its a composite, remove the slot as well (taking all other links with it)
          if (isComposite)
            removeCompositeSlot(target, (Property)targetSlot, accExtLinks, accExtComposites);
        }
      }

      // links
      BLink[] links = (slot == null) ? c.getLinks() : c.getLinks(slot);
      for (int i=0; i<links.length; i++)
      {
        BLink link = links[i];

        // check for bad link whose source can not be resolved
        BComponent source = null;
        try
        {
          source = link.getSourceComponent();
        }
        catch(Exception e)
        {
        }
        if (source == null)
        {
          System.out.println("WARNING: Cannot save link for undo: " + link);
          continue;
        }

        // general setup
        BComponent target     = link.getTargetComponent();
        Slot      sourceSlot   = link.getSourceSlot();
        Property linkProp    = link.getPropertyInParent();

        // save and remove the link if it is a composite link or a slot was given;
        // for composite links also remove the source slot
        boolean isComposite = sourceSlot.isDynamic() && ((sourceSlot.getDefaultFlags() & 0x1000) != 0) && ((linkProp.getDefaultFlags() & 0x1000) != 0);
        if (isComposite || slot != null)
        {
          accExtLinks.add(new ExternalLink(target.getHandleOrd(), (BLink)link.newCopy(), linkProp.getDefaultFlags()));
          target.remove(linkProp, context);
        }

        // remove the slot, if configured for composite
        if (isComposite)
          removeCompositeSlot(source, (Property)sourceSlot, accExtLinks, accExtComposites);
      }
    }

    /**
     * Removes a composite slot and all links to-and-from and other composites
     * hooked to this composite.
     */
    public void removeCompositeSlot(BComponent c, Property prop, Array<ExternalLink> accExtLinks, Array<ExternalComposite> accExtComposites)
    {
      // add as an external composite
      ExternalComposite ext = new ExternalComposite();
      ext.composite = c.getHandleOrd();
      ext.name      = prop.getName();
      ext.flags     = prop.getDefaultFlags();
      ext.facets    = prop.getFacets();
      ext.type      = prop.getType();
      accExtComposites.add(ext);

      // save and remove the links of this slot only, which may
      // in turn remove further composite slots
      saveAndRemoveExternalLinks(c, prop, accExtLinks, accExtComposites);

      // remove the slot
      c.remove(prop, context);
    }

    private void saveAndRemoveExternalRelations(BComponent c, Array<ExternalRelation> accExtRelations)
    {
      // relationKnobs
      RelationKnob[] relationKnobs = c.getRelationKnobs();
      for (int i=0; i<relationKnobs.length; i++)
      {
        RelationKnob relationKnob = relationKnobs[i];
        BComponent    relationSource   = relationKnob.getRelationComponent();
        BRelation     relation         = relationKnob.getRelation();
        if(relation == null){
          System.out.println("WARNING: Cannot save relationKnob for undo: " + relationKnob);
          continue;
        }
        Property     relationProp     = relation.getPropertyInParent();

        // if relationSource is not also being deleted, save the relation so undo can restore it
        // otherwise, we'll catch it when we do that node
        if (byHandle.get(relationSource.getHandle()) == null) {
          accExtRelations.add(new ExternalRelation(relationSource.getHandleOrd(), (BRelation)relation.newCopy(), relationProp.getDefaultFlags()));

          // remove the relation from its source component
          relationSource.remove(relationProp, context);
        }
      }
    }
    /**
     * Removes ALL entries.  This does a deep removal
     * with links typically removing composite children.
     */
    public void remove()
    {
      // context to suppress removal of links
      BasicContext cx = new BasicContext(context, noRemoveLinks);
      for (int i=0; i<size; i++)
        parents[i].remove(props[i], cx);
    }

    /**
     * Re-adds ALL saved values.
     */
    public void add()
    {
      try
      {
        // All entries are re-added in one transaction and committed together. Any failure is
        // rethrown unchecked.
        Transaction tx = space.newTransaction(context);
        for (int i=0; i<size; i++)
        {
          BComponent parent = parents[i];
          String name       = propNames[i];
          BValue value      = values[i];
          int    flags      = DeleteOp.this.flags[i];
          BFacets    facets     = DeleteOp.this.facets[i];

          parent.add(name, value, flags, facets, tx);
        }

        tx.commit(context);
      }
      catch(Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    public void restoreExternalComposites()
    {
      // Each restore is attempted on its own. A failing entry is printed and skipped, so the rest
      // of the undelete still runs.
      for (int i=0; i<extComposites.length; i++)
      {
        try
        {
          ExternalComposite ext = extComposites[i];

          BComponent composite = (BComponent)ext.composite.get(space);
          BValue     value     = (BValue)ext.type.getInstance();

          composite.add(ext.name, value, ext.flags, ext.facets);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    public void restoreExternalLinks()
    {
      // add external links back
      for (int i=0; i<extLinks.length; i++)
      {
        BOrd   ord   = extLinks[i].target;
        BLink  link  = extLinks[i].link;
        int    flags = extLinks[i].flags;

        try
        {
          BComponent target = (BComponent)ord.get(space);
          target.add(null, link, flags);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    public void restoreExternalRelations()
    {
      for (int i=0; i<extRelations.length; i++){
        BOrd   sourceOrd   = extRelations[i].source;
        BRelation relation = extRelations[i].relation;
        int    flags = extRelations[i].flags;

        try
        {
          BComponent sourceComponent = (BComponent)sourceOrd.get(space);
          sourceComponent.add(null, relation, flags);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  private void read(InputStream rawIn)
    throws Exception
  {
    DataInputStream in = new DataInputStream(rawIn);

    // magic 1
    if (in.readInt() != MAGIC_1) throw new IOException("Invalid magic 1");

    // version
    int version = in.readInt();
    if (version != 1) throw new IOException("Invalid version");

    // parent ords and prop names
    this.size = in.readInt();
    this.parentOrds = new BOrd[size];
    this.propNames  = new String[size];
    for (int i=0; i<size; i++)
    {
      this.parentOrds[i] = BOrd.make(in.readUTF());
      this.propNames[i]  = in.readUTF();
    }

    // external links
    if (in.readBoolean())
    {
      int extSize = in.readInt();
      this.extLinks = new ExternalLink[extSize];
      for (int i=0; i<extSize; i++)
      {
        // read my target ord with flags in separate lines
        String[] ordAndFlags = TextUtil.split(in.readUTF(), '\n');
        BOrd ord = BOrd.make(ordAndFlags[0]);
        int flags = ordAndFlags.length < 2 ? 0 : Integer.parseInt(ordAndFlags[1], 16);

        // unmarshal the link
        BLink link = (BLink)ValueDocDecoder.unmarshal(in.readUTF());

        // store
        this.extLinks[i] = new ExternalLink(ord, link, flags);
      }
    }

    // external relations
    if (in.readBoolean())
    {
      int extSize = in.readInt();
      this.extRelations = new ExternalRelation[extSize];
      for (int i=0; i<extSize; i++)
      {
        // read my source ord with flags in separate lines
        String[] ordAndFlags = TextUtil.split(in.readUTF(), '\n');
        BOrd ord = BOrd.make(ordAndFlags[0]);
        int flags = ordAndFlags.length < 2 ? 0 : Integer.parseInt(ordAndFlags[1], 16);

        // unmarshal the relation
        BRelation relation = (BRelation)ValueDocDecoder.unmarshal(in.readUTF());

        // store
        this.extRelations[i] = new ExternalRelation(ord, relation, flags);
      }
    }

    in.readUTF(); // reserved, unused

    // future entries; those starting with 'c' are external composites
    Array<ExternalComposite> accExtComposites = new Array<>(ExternalComposite.class);
    int futureSize = in.readInt();
    for (int i=0; i<futureSize; i++)
    {
      String future = in.readUTF();
      if (future.startsWith("c"))
        accExtComposites.add(new ExternalComposite().decode(future));
    }
    this.extComposites = accExtComposites.trim();

    // magic 2
    if (in.readInt() != MAGIC_2) throw new IOException("Invalid magic 2");

    // values
    if (in.readBoolean())
    {
      this.flags  = new int[size];
      this.facets = new BFacets[size];
      this.values = new BValue[size];
      for (int i=0; i<size; i++)
      {
        this.flags[i]  = in.readInt();
        this.facets[i] = BFacets.make(in.readUTF());
        // This skips the reserved empty string written after each facets entry.
        in.readUTF();
      }
      // When values were written, the reader expects size flag/facets pairs, then MAGIC_3, then
      // exactly size encoded values. A stream with a different count fails here or in the decoder.
      if (in.readInt() != MAGIC_3) throw new IOException("Invalid magic 3");
      ValueDocDecoder decoder = new ValueDocDecoder(in);
      for (int i=0; i<size; i++)
      {
        decoder.next();
        this.values[i] = decoder.decode();
      }
    }
  }

/**
 * Write this object.
 */
  public void write(OutputStream rawOut)
    throws Exception
  {
    DataOutputStream out = new DataOutputStream(rawOut);

    // header
    out.writeInt(MAGIC_1);
    // This must match the version check in read(). Any other version is rejected.
    out.writeInt(1); // version
    out.writeInt(size);
    for (int i=0; i<size; i++)
    {
      out.writeUTF(parentOrds[i].toString());
      out.writeUTF(propNames[i]);
    }

    // external links
    if (extLinks == null)
      out.writeBoolean(false);
    else
    {
      out.writeBoolean(true);
      out.writeInt(extLinks.length);
      for (int i=0; i<extLinks.length; i++)
      {
        // The target ord and hex flags share one UTF string, separated by a newline. read() splits
        // them on '\n'.
        out.writeUTF(extLinks[i].target.toString() + "\n" + Integer.toHexString(extLinks[i].flags));
        out.writeUTF(ValueDocEncoder.marshal(extLinks[i].link));
      }
    }

    // external relations
    if (extRelations == null)
      out.writeBoolean(false);
    else
    {
      out.writeBoolean(true);
      out.writeInt(extRelations.length);
      for (int i=0; i<extRelations.length; i++)
      {
        out.writeUTF(extRelations[i].source.toString() + "\n" + Integer.toHexString(extRelations[i].flags));
        out.writeUTF(ValueDocEncoder.marshal(extRelations[i].relation));
      }
    }

    // reserved, unused
    out.writeUTF("");

    // write extCompositeSlots
    if (extComposites == null)
    {
      out.writeInt(0);
    }
    else
    {
      out.writeInt(extComposites.length);
      for (int i=0; i<extComposites.length; i++)
        out.writeUTF(extComposites[i].encode());
    }

    // values
    out.writeInt(MAGIC_2);
    if (values == null)
    {
      out.writeBoolean(false);
      out.flush();
    }
    else
    {
      out.writeBoolean(true);
      for (int i=0; i<size; i++)
      {
        out.writeInt(flags[i]);
        out.writeUTF(facets[i].encodeToString());
        out.writeUTF("");
      }
      // MAGIC_3 is a char but is written as an int, which matches the readInt check in read().
      out.writeInt(MAGIC_3);
      // The flush makes the header bytes precede the encoder's output on the shared stream.
      out.flush();
      ValueDocEncoder encoder = new ValueDocEncoder(out);
      // Transient slots are encoded too, so the saved values keep them for undelete.
      encoder.setEncodeTransients(true);
      encoder.setEncodeComments(false);
      for (int i=0; i<size; i++)
        encoder.encode(values[i]);
      encoder.flush();
    }
  }

////////////////////////////////////////////////////////////////
// Diagnostics
////////////////////////////////////////////////////////////////

  public void dump()
  {
    PrintWriter out = new PrintWriter(System.out);
    dump(out);
    out.flush();
  }

  public void dump(PrintWriter out)
  {
    out.println("DeleteOp");
    out.println("  size=" + size);

    out.println("  items=");
    for (int i=0; i<size; i++)
      out.println("    [" + i + "] " + parentOrds[i] +"/" + propNames[i]);

    if (values != null)
    {
      out.println("  values=");
      for (int i=0; i<size; i++)
      {
        // Each value is assumed to be a component here, and the cast fails otherwise. Only dynamic
        // child slots are listed.
        out.println("    [" + i + "] " + values[i].toDebugString());

        // child component slots
        BComponent[] kids = ((BComponent)values[i]).getChildComponents();
        for (int j=0; j<kids.length; j++)
          if (kids[j].getPropertyInParent().isDynamic())
            out.println("          " + kids[j].getName() + " " + kids[j].toDebugString());

        // child links
        BLink[] links = values[i].asComponent().getLinks();
        for (int j=0; j<links.length; j++)
          out.println("          " + links[j].getName() + " " + links[j]);
      }
    }

    if (extLinks != null)
    {
      out.println("  extLinks=");
      for (int i=0; i<extLinks.length; i++)
        out.println("    [" + i + "] " + extLinks[i]);
    }

    if (extComposites != null)
    {
      out.println("  extComposites=");
      for (int i=0; i<extComposites.length; i++)
        out.println("    [" + i + "] " + extComposites[i]);
    }
  }

////////////////////////////////////////////////////////////////
// ExternalLink
////////////////////////////////////////////////////////////////

  static class ExternalLink
  {
    ExternalLink(BOrd target, BLink link, int flags)
    {
      this.target = target;
      this.link   = link;
      this.flags  = flags;
    }
    BOrd  target;
    BLink link;
    int flags;
    public String toString() { return target + " " + link; }
  }

////////////////////////////////////////////////////////////////
// ExternalRelation
////////////////////////////////////////////////////////////////

   static class ExternalRelation
   {
      ExternalRelation(BOrd source, BRelation relation, int flags)
      {
         this.source   = source;
         this.relation = relation;
         this.flags    = flags;
      }
      BOrd  source;
      BRelation relation;
      int flags;
      public String toString() { return source + " " + relation; }
   }

////////////////////////////////////////////////////////////////
// ExternalComposite
////////////////////////////////////////////////////////////////

  static class ExternalComposite
  {
    BOrd      composite;
    String   name;
    int      flags;
    BFacets     facets;
    Type     type;

    public String toString() { return composite + " " + name + " " + Integer.toHexString(flags) + " " + facets + " " + type; }

    String encode()
      throws IOException
    {
      // The layout has one field per line, with "c" first as the tag. read() routes on that tag,
      // and decode() therefore starts at token 1.
      return "c\n" +
             composite.encodeToString() + "\n" +
             name + "\n" +
             Integer.toHexString(flags) + "\n" +
             facets.encodeToString() + "\n" +
             type.toString();
    }

    ExternalComposite decode(String s)
      throws IOException
    {
      // This expects at least six tokens in the order written by encode(). Flags are hex.
      String[] toks = TextUtil.split(s, '\n');
      composite = BOrd.make(toks[1]);
      name      = toks[2];
      flags     = Integer.parseInt(toks[3], 16);
      facets    = BFacets.make(toks[4]);
      type      = Sys.getType(toks[5]);
      return this;
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static final int MAGIC_1 = 0x1DE1;
  static final int MAGIC_2 = 0x2DE1;
  static final char MAGIC_3 = 0x2DE2;

  /**
   * This facet is passed in the context of remove() to keep links from being removed along with
   * the properties.
   */
  static final BFacets noRemoveLinks = BFacets.make("niagaraRemoveLinks", BBoolean.FALSE);


  protected BComponentSpace space;
  protected Context context;

  protected int           size;
  protected BOrd[]        parentOrds;
  protected String[]      propNames;
  protected BValue[]      values;
  protected int[]         flags;
  protected BFacets[]     facets;

  protected ExternalLink[]      extLinks;
  protected ExternalComposite[] extComposites;
  protected ExternalRelation[] extRelations;
}
