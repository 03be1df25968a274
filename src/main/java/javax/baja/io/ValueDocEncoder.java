package javax.baja.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.category.BCategoryMask;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;
import javax.baja.xml.XWriter;

/**
 * ValueDocEncoder writes values in the XML value document form that
 * ValueDocDecoder reads back.  A value is a <code>p</code> element:
 * <ul>
 * <li><code>n</code> the slot name (absent on a top value)</li>
 * <li><code>m</code> declares a module prefix as "prefix=module",
 *     on the first element that uses the module</li>
 * <li><code>t</code> the type as "prefix:TypeName", written when it is
 *     not the type of the frozen property's base value (below)</li>
 * <li><code>v</code> the string encoding of a simple</li>
 * <li><code>h</code> the handle of a component, <code>c</code> its categories</li>
 * <li><code>f</code> the slot flags in hex, when not the default ones</li>
 * <li><code>x</code> the facets of a dynamic slot</li>
 * </ul>
 * Child slots nest inside; frozen properties still at their base value
 * are left out.  The base is the value the decoder starts from: the
 * property's default in a value written with its type, else the same
 * property of the parent's base.  Frozen actions and topics with
 * changed flags are written as <code>a</code> and <code>t</code>
 * elements.  A document wraps one value in a <code>bajaObjectGraph</code>
 * element.
 */
public class ValueDocEncoder
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Encode to the stream.
   */
  public ValueDocEncoder(OutputStream out)
    throws IOException
  {
    // No context is given, so simples are encoded without one unless the plugin has one.
    this(new BogEncoderPlugin(out, null), null);
  }

  /**
   * Encode through the plugin with the context given to simples.
   */
  public ValueDocEncoder(BogEncoderPlugin plugin, Context cx)
    throws IOException
  {
    this.plugin = plugin;
    this.cx = cx != null ? cx : plugin.cx;
  }

  /**
   * Encode a value to a string.
   */
  public static String marshal(BValue value)
    throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ValueDocEncoder encoder = new ValueDocEncoder(out);
    // Comments are turned off, so the string holds only the value element.
    encoder.setEncodeComments(false);
    encoder.encode(value);
    // Closing first flushes the writer; otherwise the buffer could still be missing output.
    encoder.close();
    // Decoded as UTF-8 to match unmarshal.
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

////////////////////////////////////////////////////////////////
// Options
////////////////////////////////////////////////////////////////

  /**
   * Write the document as the only entry of a zip archive.
   * Must be set before anything is written.
   */
  public void setZipped(boolean zipped) { plugin.zipped = zipped; }

  /**
   * Also write properties with the transient flag.
   */
  public void setEncodeTransients(boolean encodeTransients) { this.encodeTransients = encodeTransients; }

  /**
   * Write a comment with each component's type before its element.
   */
  public void setEncodeComments(boolean encodeComments) { this.encodeComments = encodeComments; }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  /**
   * Write a whole document holding the value.
   */
  public void encodeDocument(BValue value)
    throws IOException
  {
    XWriter out = plugin.out();
    // The bajaObjectGraph wrapper is what decode steps past when reading a whole document.
    out.prolog().w("<bajaObjectGraph version=\"4.0\">").nl();
    encode(value);
    out.w("</bajaObjectGraph>").nl();
  }

  /**
   * Write one value element.
   */
  public void encode(BValue value)
    throws IOException
  {
    // A top value has no name and no base, so its type is always written. Its flags are omitted
    // and its depth is 0.
    writeElem("p", null, value, null, -1, null, true, 0);
  }

  /**
   * Encode a simple to its string form; context encodable simples get the context.
   */
  protected String encodeSimple(BSimple simple)
    throws IOException
  {
    if (simple instanceof BIContextEncodable) return ((BIContextEncodable)simple).encodeToString(cx);
    return simple.encodeToString();
  }

  public void flush()
    throws IOException
  {
    plugin.flush();
  }

  public void close()
    throws IOException
  {
    plugin.close();
  }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  private void encodeSlot(BComplex parent, BComplex base, Slot slot, int depth, boolean[] opened)
    throws IOException
  {
    int flags = parent.getFlags(slot);
    // Dynamic slots count 0 as their default flags, so any nonzero flags on them are written.
    int defFlags = slot.isFrozen() ? slot.getDefaultFlags() : 0;
    if (!slot.isProperty())
    {
      // Dynamic actions and topics are never written; frozen ones only when their flags differ
      // from the defaults.
      if (!slot.isFrozen() || flags == defFlags) return;
      open(opened);
      plugin.out().indent(depth * 2).w('<').w(slot.isAction() ? "a" : "t").w(' ')
        .attr("n", slot.getName()).w(' ').attr("f", Integer.toHexString(flags)).w("/>").nl();
      return;
    }

    Property prop = slot.asProperty();
    BValue value = parent.get(prop);
    // No base exists for a dynamic slot. For a frozen one, the base is the property default when
    // the parent was written with its type, else the same property of the parent's base.
    BValue def = !slot.isFrozen() ? null : base == null ? prop.getDefaultValue() : base.get(prop);
    boolean writeValue = true;
    // Transient properties are skipped, except frozen components, which fall through and are
    // always written in full. A frozen transient whose flags changed gets an element with only f.
    if (!encodeTransients && (flags & Flags.TRANSIENT) != 0 && !(slot.isFrozen() && value.isComponent()))
    {
      if (!slot.isFrozen() || flags == defFlags) return;
      writeValue = false;
    }
    else if (slot.isFrozen() && !value.isComponent() && def.equivalent(value))
    {
      // An unchanged frozen simple is omitted unless its flags changed, in which case the element
      // carries only f. The decoder then keeps the existing value.
      if (flags == defFlags) return;
      writeValue = false;
    }
    open(opened);
    // Facets are written only for dynamic slots, to match the decoder, which reads x only when
    // adding one.
    writeElem("p", slot.getName(), value, def,
      flags == defFlags ? -1 : flags, slot.isFrozen() ? null : slot.getFacets(), writeValue, depth);
  }

  private void writeElem(String elem, String name, BValue value, BValue def, int flags,
                         BFacets facets, boolean writeValue, int depth)
    throws IOException
  {
    XWriter out = plugin.out();
    if (encodeComments && writeValue && value.isComponent())
      out.indent(depth * 2).w("<!-- ").w(value.getType()).w(" -->").nl();
    out.indent(depth * 2).w('<').w(elem);
    if (name != null) out.w(' ').attr("n", name);
    // The type is written when there is no base or the base type differs. Children are then
    // compared to property defaults rather than to the base's children (see the slot loop).
    boolean typed = def == null || def.getType() != value.getType();
    if (writeValue && typed) writeType(value.getType());
    if (flags >= 0) out.w(' ').attr("f", Integer.toHexString(flags));
    if (facets != null && !facets.isNull()) out.w(' ').attr("x", facets.encodeToString());
    if (!writeValue)
    {
      // A value-less element has no t, v or children, so the decoder only applies the flags.
      out.w("/>").nl();
      return;
    }
    if (value.isComponent())
    {
      BComponent c = (BComponent)value;
      if (c.getHandle() != null) out.w(' ').attr("h", String.valueOf(c.getHandle()));
      BCategoryMask cats = c.getCategoryMask();
      if (cats != null && !cats.isNull()) out.w(' ').attr("c", cats.encodeToString());
    }
    if (value.isSimple())
    {
      // A simple is written in full as its v attribute and closed at once.
      out.w(' ').attr("v", encodeSimple((BSimple)value)).w("/>").nl();
      return;
    }

    // The start tag stays open until the first child is written. With no child written, it closes
    // as "<p .../>".
    boolean[] opened = new boolean[1];
    SlotCursor<Slot> c = ((BComplex)value).getSlots();
    while (c.next()) encodeSlot((BComplex)value, typed ? null : (BComplex)def, c.slot(), depth + 1, opened);
    // Children were written at depth + 1, so the end tag is needed only if one was opened.
    if (opened[0]) out.indent(depth * 2).w("</").w(elem).w('>').nl();
    else out.w("/>").nl();
  }

  private void open(boolean[] opened)
  {
    if (opened[0]) return;
    plugin.out().w('>').nl();
    opened[0] = true;
  }

  /**
   * Write the t attribute, and the m attribute when the module has no prefix yet.
   */
  private void writeType(Type type)
  {
    XWriter out = plugin.out();
    String module = type.getModule().getModuleName();
    String prefix = prefixes.get(module);
    if (prefix == null)
    {
      // The prefix is the module name's first letter, numbered once taken: after "baja" has "b",
      // "bacnet" gets "b1".
      String base = module.substring(0, 1);
      prefix = base;
      // Prefixes last for the encoder's life, so m appears once per module, on its first use in
      // writing order.
      for (int i = 1; prefixes.containsValue(prefix); ++i) prefix = base + i;
      prefixes.put(module, prefix);
      out.w(' ').attr("m", prefix + "=" + module);
    }
    out.w(' ').attr("t", prefix + ":" + type.getTypeName());
  }

////////////////////////////////////////////////////////////////
// BogEncoderPlugin
////////////////////////////////////////////////////////////////

  /**
   * BogEncoderPlugin is the XML output of a ValueDocEncoder.
   */
  public static class BogEncoderPlugin
  {
    public BogEncoderPlugin(OutputStream out, Context cx)
    {
      this.stream = out;
      this.cx = cx;
    }

    XWriter out()
    {
      // The writer is made on first output, so setZipped only takes effect if called before
      // anything is written.
      if (writer == null)
      {
        OutputStream s = stream;
        if (zipped)
        {
          zip = new ZipOutputStream(stream);
          // out declares no exceptions, so a failure to start the entry is rethrown unchecked.
          try { zip.putNextEntry(new ZipEntry("file.xml")); }
          catch (IOException e) { throw new IllegalStateException(e); }
          s = zip;
        }
        writer = new XWriter(s);
      }
      return writer;
    }

    void flush()
      throws IOException
    {
      out().flush();
      // Write failures are not thrown by the writer but reported by checkError; this turns them
      // into an IOException.
      if (writer.checkError()) throw new IOException("Cannot write value document");
    }

    void close()
      throws IOException
    {
      // flush also creates the writer, so closing an encoder that wrote nothing still makes the
      // zip entry. finish writes the archive's closing records before the writer is closed.
      flush();
      if (zip != null) zip.finish();
      writer.close();
    }

    final OutputStream stream;
    final Context cx;
    boolean zipped;
    XWriter writer;
    ZipOutputStream zip;
  }

  protected final BogEncoderPlugin plugin;
  protected final Context cx;
  /**
   * Maps each module name to its prefix, for this encoder's whole life.
   */
  private final Map<String, String> prefixes = new HashMap<>();
  private boolean encodeTransients;
  /**
   * Comments are on by default; marshal turns them off.
   */
  private boolean encodeComments = true;
}
