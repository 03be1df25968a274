package com.tridium.sys.schema;

import java.util.HashMap;
import java.util.Map;

import javax.baja.nre.util.IntHashMap;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.InvalidEnumException;
import javax.baja.util.Lexicon;

/**
 * EnumType models an enum type in the system.
 *
 */
public class EnumType
  extends SimpleType
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  EnumType(EnumIntrospector introspector, BFrozenEnum def, int[] ordinals, IntHashMap byOrdinal, Map<String, Entry> byTag)
  {
    // A null char tag is passed to the base class, so enum types never get a real one here.
    super(introspector, def, '\0');
    this.ordinals = ordinals;
    this.byOrdinal = byOrdinal;
    this.byTag = byTag;
    // The range is built once the lookup tables are set, since making it reads this type's
    // ordinals and tags.
    this.range = BEnumRange.make(this);
  }

////////////////////////////////////////////////////////////////
// BType
////////////////////////////////////////////////////////////////

  /**
   * Get list of ordinals.
   */
  public int[] getOrdinals()
  {
    // A defensive copy is returned so callers cannot reorder or change the stored ordinals; null
    // passes through.
    if (ordinals == null) return null;
    int[] ords = new int[ordinals.length];
    System.arraycopy(ordinals, 0, ords, 0, ordinals.length);
    return ords;
  }

  /**
   * Return true if the given ordinal is valid for this enum.
   */
  public boolean isOrdinal(int ordinal)
  {
    // Only a missing entry makes an ordinal invalid; no exception is thrown here, unlike getTag.
    return byOrdinal.get(ordinal) != null;
  }

  /**
   * Get tag name for the given ordinal value.
   * This is <b>always</b> a non-localized name, so it
   * always follows <i>identifier</i> syntax.
   *
   * @throws InvalidEnumException if ordinal value is invalid
   */
  public String getTag(int ordinal)
  {
    return getEntry(ordinal).tag;
  }

  /**
   * Get display tag for the given ordinal value in the context
   * of a UI.  This value may be localized (using Lexicons), and
   * may have friendly spaces instead of underscores.
   *
   * @throws InvalidEnumException if ordinal value is invalid
   */
  public String getDisplayTag(int ordinal, Context cx)
  {
    Entry entry = getEntry(ordinal);
    try
    {
      // Lexicon keys are the raw tags, looked up in the module that declares this enum.
      String module = this.module.getModuleName();
      String n = Lexicon.make(module, cx).get(entry.tag);
      if (n != null) return n;
    }
    catch(Throwable e) { e.printStackTrace(); }
    // Fallback when the lexicon has no key or fails, e.g. tag "fan_on" gives the friendly form
    // computed in Entry.
    return entry.displayTag;
  }

  /**
   * Given ordinal, lookup the corresponding BFrozenEnum instance.
   * @throws InvalidEnumException if ordinal value is invalid
   */
  public BFrozenEnum get(int ordinal)
  {
    return getEntry(ordinal).frozen;
  }

  /**
   * Given a tag, lookup the corresponding BFrozenEnum instance.
   * @throws InvalidEnumException if tag is invalid
   */
  public BFrozenEnum get(String tag)
  {
    return getEntry(tag).frozen;
  }

  /**
   * Given a tag, return true if it is valid in this enum.
   */
  public boolean isTag(String tag)
  {
    return byTag.get(tag) != null;
  }

  /**
   * Given a tag, map it to the corresponding ordinal.
   * @throws InvalidEnumException if tag is invalid
   */
  public int tagToOrdinal(String tag)
  {
    return getEntry(tag).ordinal;
  }

  /**
   * Get an instance of BEnumRange which defines this range.
   */
  public BEnumRange getRange(boolean make)
  {
    // The range is rebuilt only when asked to make one; with make false a null range stays null.
    if (range == null && make)
      range = BEnumRange.make(this);
    return range;
  }
  /**
   * Shared ordinal lookup; every public accessor relies on this to throw InvalidEnumException
   * rather than return null.
   */
  Entry getEntry(int ordinal)
  {
    Entry entry = (Entry)byOrdinal.get(ordinal);
    if (entry == null) throw new InvalidEnumException(ordinal);
    return entry;
  }

  /**
   * Tag lookup is exact and case-sensitive, as HashMap keys are; a null tag is simply not found.
   */
  Entry getEntry(String tag)
  {
    Entry entry = byTag.get(tag);
    if (entry == null) throw new InvalidEnumException(tag);
    return entry;
  }


////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  int[] ordinals;
  IntHashMap byOrdinal = new IntHashMap();
  Map<String, Entry> byTag = new HashMap<>();
  BEnumRange range;

////////////////////////////////////////////////////////////////
// Entry
////////////////////////////////////////////////////////////////

  static class Entry
  {
    Entry(int o, String t, BFrozenEnum e)
    {
      this.ordinal = o;
      this.tag = t;
      // The friendly form is computed once per entry so getDisplayTag does no formatting on each
      // call.
      this.displayTag = TextUtil.toFriendly(t);
      this.frozen = e;
    }

    int ordinal;
    String tag;
    String displayTag;
    BFrozenEnum frozen;
  }

}
