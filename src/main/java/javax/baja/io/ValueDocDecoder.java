package javax.baja.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.Fw;

import javax.baja.category.BCategoryMask;
import javax.baja.file.BIFile;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

/**
 * ValueDocDecoder reads values from the XML value document form that
 * ValueDocEncoder writes, plain or zipped.  Types are made through a
 * type resolver, which may be replaced.
 */
public class ValueDocDecoder
  implements AutoCloseable
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Decode from the stream.
   */
  public ValueDocDecoder(InputStream in)
    throws IOException
  {
    // The plugin detects a zipped stream. A null context here leaves both the plugin context and
    // this decoder's context null.
    this(new BogDecoderPlugin(in, null), null);
  }

  /**
   * Decode from the local file.
   */
  public ValueDocDecoder(File file)
    throws IOException
  {
    this(new FileInputStream(file));
  }

  /**
   * Decode from the file.
   */
  public ValueDocDecoder(BIFile file)
    throws IOException
  {
    this(file.getInputStream());
  }

  /**
   * Decode through the plugin with the context given to simples.
   */
  public ValueDocDecoder(BogDecoderPlugin plugin, Context cx)
  {
    this.plugin = plugin;
    // A null context falls back to the plugin's context, which may itself be null.
    this.cx = cx != null ? cx : plugin.cx;
  }

  /**
   * Decode a value from a string made by ValueDocEncoder.marshal.
   */
  public static BValue unmarshal(String xml)
    throws IOException
  {
    // UTF-8 matches the decoding in ValueDocEncoder.marshal. next moves onto the first element,
    // which decode expects.
    try (ValueDocDecoder decoder = new ValueDocDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))))
    {
      decoder.next();
      return decoder.decode();
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public BogDecoderPlugin getPlugin() { return plugin; }

  public ITypeResolver getTypeResolver() { return plugin.getTypeResolver(); }

  public void setTypeResolver(ITypeResolver resolver) { plugin.setTypeResolver(resolver); }

////////////////////////////////////////////////////////////////
// Decoding
////////////////////////////////////////////////////////////////

  /**
   * Advance to the next XML event.
   */
  public int next()
    throws IOException
  {
    return plugin.next();
  }

  /**
   * Read a whole document and return its value.
   */
  public BValue decodeDocument()
    throws IOException
  {
    next();
    return decode();
  }

  /**
   * Decode the value element at the current start event, or the first
   * value inside a document element, up to and including its end.
   */
  public BValue decode()
    throws IOException
  {
    XParser p = plugin.getXmlParser();
    // Steps past the document wrapper, so decode accepts either a whole document or a bare p
    // element such as marshal writes.
    if (p.type() == XParser.ELEM_START && p.elem().name().equals("bajaObjectGraph")) next();
    if (p.type() != XParser.ELEM_START) throw plugin.err("Expected value element");
    return decodeElem(null);
  }

  /**
   * Decode a simple from its string form, using obj (an instance of the
   * simple's type) as the decoder; context encodable simples get the context.
   */
  protected BSimple decodeSimple(BObject obj, String value)
  {
    try
    {
      // The value returned from decodeFromString is cast to BSimple, so a type that decodes to a
      // non-simple throws ClassCastException.
      if (obj instanceof BIContextEncodable) return (BSimple)((BIContextEncodable)obj).decodeFromString(value, cx);
      return (BSimple)((BSimple)obj).decodeFromString(value);
    }
    catch (IOException e)
    {
      // XException must be unchecked, since this method declares no exceptions. It carries the
      // parser's current line.
      throw plugin.err("Invalid " + obj.getType().getTypeName() + ": '" + value + "'", e);
    }
  }

  private BValue decodeElem(BComplex parent)
    throws IOException
  {
    XParser p = plugin.getXmlParser();
    XElem e = p.elem();
    // The element's own depth lets skip and the end-event check stop exactly at this element's
    // end.
    int depth = p.depth();
    String name = e.get("n", null);
    String typeAttr = e.get("t", null);
    String flagsAttr = e.get("f", null);
    // Flags are hex, and -1 means the f attribute is absent, so existing flags are kept. A
    // malformed value throws NumberFormatException.
    int flags = flagsAttr == null ? -1 : Integer.parseInt(flagsAttr, 16);
    // The module is declared before the type is resolved, so a t attribute can use a prefix
    // declared on its own element.
    if (e.get("m", null) != null) declareModule(parent, name, e.get("m"), typeAttr);

    // A name the parent lacks gives a null slot, and the value is then added as a dynamic
    // property.
    Slot slot = parent == null ? null : parent.getSlot(name);
    if (parent != null && name == null) throw plugin.err("Missing name");
    // a and t elements carry only flags for a frozen action or topic. They are applied when the
    // slot exists and ignored otherwise, and the element is skipped.
    if (!e.name().equals("p"))
    {
      if (slot != null && flags >= 0) parent.setFlags(slot, flags, Context.decoding);
      p.skip(depth);
      return null;
    }
    Property prop = slot != null && slot.isProperty() ? slot.asProperty() : null;
    // A name held by an action or topic cannot take a p element.
    if (slot != null && prop == null) throw plugin.err("Duplicate slot " + name);

    BValue value;
    // With t, a fresh instance is made. Without it, the frozen property's current value is reused
    // and filled in place. This matches the encoder, which leaves t out only when the type equals
    // the base value's type.
    if (typeAttr != null) value = plugin.getTypeResolver().newInstance(this, parent, name, prop, resolveType(typeAttr));
    else if (prop != null) value = parent.get(prop);
    else throw plugin.err("Missing type of " + name);

    if (value.isSimple())
    {
      String v = e.get("v", null);
      // With no v attribute, the instance keeps its default value.
      if (v != null) value = decodeSimple(value, v);
      p.skip(depth);
    }
    else
    {
      if (value.isComponent())
      {
        BComponent c = (BComponent)value;
        if (e.get("h", null) != null) ((ComponentSlotMap)c.fw(Fw.SLOT_MAP)).setHandle(e.get("h"));
        if (e.get("c", null) != null) c.setCategoryMask(BCategoryMask.make(e.get("c")), Context.decoding);
      }
      while (true)
      {
        int t = next();
        // Children attach to this value before it is added to or set on its parent, so the parent
        // only ever receives a completed value.
        if (t == XParser.ELEM_START) decodeElem((BComplex)value);
        else if (t == XParser.ELEM_END && p.depth() == depth) break;
        else if (t == XParser.EOF) throw plugin.err("Unexpected end of document");
      }
    }

    if (parent != null)
    {
      if (prop == null)
      {
        BFacets facets = e.get("x", null) == null ? null : BFacets.make(e.get("x"));
        // A dynamic slot gets flags 0 when f is absent, and facets only from x.
        parent.asComponent().add(name, value, flags < 0 ? 0 : flags, facets, Context.decoding);
      }
      else
      {
        // A reused frozen value was filled in place and is already the slot's value, so set runs
        // only for a new instance.
        if (parent.get(prop) != value) parent.set(prop, value, Context.decoding);
        if (flags >= 0) parent.setFlags(prop, flags, Context.decoding);
      }
    }
    return value;
  }

  /**
   * Load the module of an m attribute and record its prefix.
   */
  private void declareModule(BComplex parent, String name, String moduleStr, String typeStr)
  {
    BModule module = plugin.getTypeResolver().loadModule(this, parent, name, moduleStr, typeStr);
    // The text before '=' is the prefix, which requires moduleStr to contain '='; BogTypeResolver
    // rejects it otherwise. Prefixes stay in the plugin for the decoder's life, like the
    // encoder's, which declares each module once.
    plugin.prefixes.put(moduleStr.substring(0, moduleStr.indexOf('=')).trim(), module.getModuleName());
  }

  /**
   * Map "prefix:TypeName" to "module:TypeName".
   */
  private String resolveType(String typeStr)
  {
    int colon = typeStr.indexOf(':');
    String module = colon < 0 ? null : plugin.prefixes.get(typeStr.substring(0, colon));
    if (module == null) throw plugin.err("Undeclared module prefix in type '" + typeStr + "'");
    // With b mapped to baja, "b:Folder" becomes "baja:Folder"; substring keeps the colon. A
    // missing colon or an unknown prefix is an error.
    return module + typeStr.substring(colon);
  }

  public void close()
  {
    plugin.getXmlParser().close();
  }

////////////////////////////////////////////////////////////////
// Type resolution
////////////////////////////////////////////////////////////////

  /**
   * ITypeResolver loads the modules and makes the values a document names.
   */
  public interface ITypeResolver
  {
    /**
     * Load the module declared by an m attribute ("prefix=module") on
     * the element of propName, whose type attribute is typeName.
     */
    public BModule loadModule(ValueDocDecoder decoder, BComplex parent, String propName, String moduleName, String typeName);

    /**
     * Make a new value of the type "module:TypeName" for the slot
     * propName of parent; currentKid is the frozen property, or null.
     */
    public BValue newInstance(ValueDocDecoder decoder, BComplex parent, String propName, Property currentKid, String kidTypeName);
  }

  /**
   * BogTypeResolver loads modules and types through the registry.
   */
  public static class BogTypeResolver
    implements ITypeResolver
  {
    public BModule loadModule(ValueDocDecoder decoder, BComplex parent, String propName, String moduleStr, String typeStr)
    {
      int eq = moduleStr.indexOf('=');
      // Rejects a missing '=' or empty prefix (eq <= 0) and an empty module name (eq at the end).
      // For "b=baja" this loads module baja.
      if (eq <= 0 || eq == moduleStr.length() - 1)
        throw new XException("Invalid module attribute '" + moduleStr + '\'', decoder.getPlugin().getXmlParser());
      return Sys.loadModule(moduleStr.substring(eq + 1).trim());
    }

    public BValue newInstance(ValueDocDecoder decoder, BComplex parent, String propName, Property currentKid, String kidTypeName)
    {
      return (BValue)BTypeSpec.make(kidTypeName).getInstance();
    }
  }

////////////////////////////////////////////////////////////////
// BogDecoderPlugin
////////////////////////////////////////////////////////////////

  /**
   * BogDecoderPlugin is the XML input of a ValueDocDecoder: the parser,
   * the type resolver and the module prefixes declared so far.
   */
  public static class BogDecoderPlugin
  {
    /**
     * Read the stream, which may be a zip archive holding the document.
     */
    public BogDecoderPlugin(InputStream in, Context cx)
      throws IOException
    {
      in = new BufferedInputStream(in);
      in.mark(2);
      // A zip archive begins with "PK". Marking two bytes lets the stream reset so the parser sees
      // them too.
      boolean zipped = in.read() == 'P' && in.read() == 'K';
      in.reset();
      if (zipped)
      {
        ZipInputStream zip = new ZipInputStream(in);
        // Only the first entry is read as the document.
        if (zip.getNextEntry() == null) throw new IOException("Empty zip archive");
        in = zip;
      }
      this.parser = XParser.make(in);
      this.cx = cx;
    }

    public XParser getXmlParser() { return parser; }

    public ITypeResolver getTypeResolver() { return resolver; }

    public void setTypeResolver(ITypeResolver resolver) { this.resolver = resolver; }

    /**
     * Advance to the next XML event.
     */
    public int next()
      throws IOException
    {
      return parser.next();
    }

    /**
     * Make an exception for the current line.
     */
    public XException err(String msg)
    {
      return parser.err(msg);
    }

    /**
     * Make an exception with a cause for the current line.
     */
    public XException err(String msg, Throwable cause)
    {
      return parser.err(msg, cause);
    }

    final XParser parser;
    final Context cx;
    /**
     * Maps each declared prefix to its module name, for every value read through this plugin.
     */
    final Map<String, String> prefixes = new HashMap<>();
    /**
     * The default resolver; replace it through setTypeResolver before decoding starts.
     */
    ITypeResolver resolver = new BogTypeResolver();
  }

  protected final BogDecoderPlugin plugin;
  protected final Context cx;
}
