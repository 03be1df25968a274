package com.tridium.nre.security.policy;

import java.util.HashSet;
import java.util.Set;

import javax.baja.xml.XElem;

/**
 * Parses the permission requests of a module's policy XML block into items of type T.
 */
public abstract class XmlPolicyParser<T>
{
  /**
   * Get the name of the elements this parser handles.
   */
  protected abstract String getPermissionsGroupName();

  /**
   * Parse one element named {@link #getPermissionsGroupName()}.
   */
  protected abstract Set<T> doParseElement(ICodeSourceInfo codeSource, XElem element)
    throws ParsingException;

  /**
   * Parse every element of this parser's name in the block. An element with a "type"
   * attribute is parsed only if it names the given policy type.
   */
  protected Set<T> doParse(ICodeSourceInfo codeSource, XElem permissionsBlock, NiagaraPolicy.PolicyType type)
    throws ParsingException
  {
    // A set, so an item produced by several elements is kept once.
    Set<T> result = new HashSet<>();
    for (XElem e : permissionsBlock.elems(getPermissionsGroupName()))
    {
      String t = e.get("type", null);
      // The type match ignores case, so type="station" selects STATION. An element without a type
      // applies to every policy type.
      if (t == null || t.equalsIgnoreCase(type.name())) result.addAll(doParseElement(codeSource, e));
    }
    return result;
  }
}
