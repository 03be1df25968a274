package javax.baja.xml;

import java.util.ArrayList;
import java.util.List;

import com.tridium.nre.util.IElement;

/**
 * XElem is an XML element: a qualified name, an ordered list of
 * attributes and a content list of child elements and text.
 */
public class XElem
  implements IElement
{
  /**
   * Make an element with the given qualified name.
   */
  public XElem(String qname)
  {
    // The name is stored as given. line stays 0 unless the parser sets it.
    this.qname = qname;
  }

////////////////////////////////////////////////////////////////
// Name
////////////////////////////////////////////////////////////////

  /**
   * Get the local name, without any namespace prefix.
   */
  public String name()
  {
    // Drops everything up to the first colon, so "xs:element" gives "element".
    int colon = qname.indexOf(':');
    return colon < 0 ? qname : qname.substring(colon + 1);
  }

  /**
   * Get the name as written, including any prefix.
   */
  public String qname()
  {
    return qname;
  }

  /**
   * Get the line the element started on, or 0 if not parsed.
   */
  public int line()
  {
    return line;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public int attrSize() { return attrs.size() / 2; }

  /**
   * attrs is a flat list of name and value pairs, so attribute i is at 2i and 2i+1.
   */
  public String attrName(int i) { return attrs.get(i * 2); }

  public String attrValue(int i) { return attrs.get(i * 2 + 1); }

  /**
   * Get an attribute value, or null if it is missing.
   */
  public String get(String name)
  {
    return get(name, null);
  }

  /**
   * Get an attribute value, or def if it is missing.
   */
  public String get(String name, String def)
  {
    // Checks names only and returns the first match, since addAttr allows duplicate names.
    for (int i = 0; i < attrs.size(); i += 2)
      if (attrs.get(i).equals(name)) return attrs.get(i + 1);
    return def;
  }

  /**
   * Get a required int attribute.
   */
  public int geti(String name)
  {
    String v = get(name);
    // Both a missing value and a non-number throw XException, with the element's line when known.
    if (v == null) throw new XException("Missing attribute \"" + name + "\"", this);
    try { return Integer.parseInt(v.trim()); }
    catch (NumberFormatException e) { throw new XException("Invalid int " + name + "=\"" + v + "\"", this); }
  }

  /**
   * Get an int attribute, or def if missing or not a number.
   */
  public int geti(String name, int def)
  {
    // A missing attribute reads as "", which fails to parse and gives def.
    try { return Integer.parseInt(get(name, "").trim()); }
    catch (NumberFormatException e) { return def; }
  }

  /**
   * Get a double attribute, or def if missing or not a number.
   */
  public double getd(String name, double def)
  {
    try { return Double.parseDouble(get(name, "").trim()); }
    catch (NumberFormatException e) { return def; }
  }

  /**
   * Get a boolean attribute ("true" or "false"), or def if missing.
   */
  public boolean getb(String name, boolean def)
  {
    String v = get(name, null);
    // Any present value other than "true", ignoring case and spaces, gives false, not def.
    return v == null ? def : v.trim().equalsIgnoreCase("true");
  }

  /**
   * Append an attribute.
   */
  public XElem addAttr(String name, String value)
  {
    // Appends without checking for an existing attribute of the same name.
    attrs.add(name);
    attrs.add(value);
    return this;
  }

  /**
   * Set an attribute, replacing its value if it exists.
   */
  public XElem setAttr(String name, String value)
  {
    // Only the first attribute with this name is replaced.
    for (int i = 0; i < attrs.size(); i += 2)
      if (attrs.get(i).equals(name)) { attrs.set(i + 1, value); return this; }
    return addAttr(name, value);
  }

  /**
   * Remove an attribute if present.
   */
  public XElem removeAttr(String name)
  {
    // The second remove at the same index takes the value, because the list shifted. Only the
    // first match is removed.
    for (int i = 0; i < attrs.size(); i += 2)
      if (attrs.get(i).equals(name)) { attrs.remove(i); attrs.remove(i); break; }
    return this;
  }

////////////////////////////////////////////////////////////////
// Content
////////////////////////////////////////////////////////////////

  public int contentSize() { return content.size(); }

  public XElem addContent(XElem kid)
  {
    content.add(kid);
    return this;
  }

  public XElem addContent(XText text)
  {
    content.add(text);
    return this;
  }

  /**
   * Append a text child.
   */
  public XElem addText(String text)
  {
    return addContent(new XText(text));
  }

  /**
   * Get the child element or text at the index.
   */
  public Object content(int index)
  {
    return content.get(index);
  }

  public XElem removeContent(Object kid)
  {
    // Removes the first entry equal to kid.
    content.remove(kid);
    return this;
  }

  /**
   * Get the child elements.
   */
  public XElem[] elems()
  {
    List<XElem> acc = new ArrayList<>();
    // Text children are left out; element order is kept.
    for (Object c : content) if (c instanceof XElem) acc.add((XElem)c);
    return acc.toArray(new XElem[0]);
  }

  /**
   * Get the child elements with the given local name.
   */
  public XElem[] elems(String name)
  {
    List<XElem> acc = new ArrayList<>();
    // Matches local names, so any prefix is ignored.
    for (XElem e : elems()) if (e.name().equals(name)) acc.add(e);
    return acc.toArray(new XElem[0]);
  }

  /**
   * Get the first child element with the given local name, or null.
   */
  public XElem elem(String name)
  {
    XElem[] e = elems(name);
    return e.length == 0 ? null : e[0];
  }

  /**
   * Get the first text child, or null.
   */
  public XText text()
  {
    for (Object c : content) if (c instanceof XText) return (XText)c;
    return null;
  }

  /**
   * Get the first text child's string, or "" if there is none.
   */
  public String string()
  {
    XText t = text();
    return t == null ? "" : t.string();
  }

  /**
   * Make a deep copy without a line number.
   */
  public XElem copy()
  {
    // line is not copied and stays 0, so XExceptions for the copy carry no line.
    XElem c = new XElem(qname);
    c.attrs.addAll(attrs);
    // Assumes content holds only XElem and XText. Texts are copied by their string.
    for (Object k : content)
      c.content.add(k instanceof XElem ? ((XElem)k).copy() : new XText(((XText)k).string()));
    return c;
  }

  public String toString()
  {
    return "<" + qname + ">";
  }

  /**
   * Package-private so the parser can set line directly.
   */
  String qname;
  int line;
  final List<String> attrs = new ArrayList<>();
  final List<Object> content = new ArrayList<>();
}
