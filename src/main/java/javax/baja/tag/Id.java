package javax.baja.tag;

/**
 * Id names a tag or relation: a name qualified by the namespace of its
 * dictionary. Its qualified name is "dictionary:name", or just "name" when
 * the dictionary is empty.
 */
public final class Id
{
  /** The id of the name in the dictionary. */
  public static Id newId(String dictionary, String name)
  {
    // Names may not contain ':', which would make the qualified form ambiguous.
    if (name == null || name.isEmpty() || name.indexOf(':') >= 0)
      throw new IllegalArgumentException("Invalid tag name: " + name);
    // A null dictionary is stored as "", so neither field is ever null.
    return new Id(dictionary == null ? "" : dictionary, name);
  }

  /** The id of a qualified name, "dictionary:name" or "name". */
  public static Id newId(String qname)
  {
    int colon = qname.indexOf(':');
    // Splits at the first colon, e.g. "hs:site" gives dictionary "hs" and name "site"; "a:b:c" is
    // rejected because the name "b:c" holds a colon.
    return colon < 0 ? newId("", qname) : newId(qname.substring(0, colon), qname.substring(colon + 1));
  }

  private Id(String dictionary, String name)
  {
    this.dictionary = dictionary;
    this.name = name;
  }

  /** The dictionary's namespace, empty if none. */
  public String getDictionary() { return dictionary; }

  /** The name within the dictionary. */
  public String getName() { return name; }

  /** "dictionary:name", or "name" when the dictionary is empty. */
  public String getQName() { return dictionary.isEmpty() ? name : dictionary + ":" + name; }

  public boolean equals(Object o)
  {
    return o instanceof Id && ((Id)o).dictionary.equals(dictionary) && ((Id)o).name.equals(name);
  }

  public int hashCode() { return getQName().hashCode(); }

  public String toString() { return getQName(); }

  private final String dictionary;
  private final String name;
}
