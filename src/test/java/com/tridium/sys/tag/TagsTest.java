/*
 * Drives tags() and relations() on plain folders with three fixed ids. The tests check that set
 * reports only real changes and rejects a value of another type for an existing id, that an id can
 * hold several values, that a tag is removed only when both id and value match, and that a
 * relation added with the third argument true is also visible from its endpoint. Relations are
 * removed by id and endpoint together.
 */
package com.tridium.sys.tag;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;

import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Relations;
import javax.baja.tag.Tag;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.Test;

/**
 * J13: tags and relations are kept on components and relation slots.
 */
public class TagsTest
{
  private static final Id SITE = Id.newId("hs:site");
  private static final Id KIND = Id.newId("hs:kind");
  private static final Id REF = Id.newId("hs:equipRef");

  @Test
  public void componentTags()
  {
    BComponent c = new BFolder();
    // set returns true when the stored value changes and false when it is already equal; a value
    // of another type for the same id throws IllegalArgumentException.
    assertTrue(c.tags().set(SITE, BString.make("north")));
    assertFalse(c.tags().set(SITE, BString.make("north")));
    assertEquals(BString.make("north"), c.tags().get(SITE).get());
    assertThrows(IllegalArgumentException.class, () -> c.tags().set(SITE, BInteger.make(1)));

    // addMulti stores several values under one id; getAll then yields one Tag per value, compared
    // as sets because order is not fixed.
    assertTrue(c.tags().addMulti(KIND, Arrays.asList(BString.make("a"), BString.make("b"))));
    assertTrue(c.tags().isMulti(KIND));
    assertEquals(new HashSet<>(Arrays.asList(new Tag(SITE, BString.make("north")),
      new Tag(KIND, BString.make("a")), new Tag(KIND, BString.make("b")))), new HashSet<>(c.tags().getAll()));

    assertTrue(c.tags().remove(KIND, BString.make("a")));
    assertTrue(c.tags().remove(KIND, BString.make("b")));
    // Once both values are removed, KIND is no longer multi-valued.
    assertFalse(c.tags().isMulti(KIND));
    assertTrue(c.tags().remove(SITE, BString.make("north")));
    assertTrue(c.tags().getAll().isEmpty());
  }

  @Test
  public void relationsAndTheirTags()
  {
    BFolder root = new BFolder();
    BComponent point = new BFolder();
    BComponent equip = new BFolder();
    root.add("point", point);
    root.add("equip", equip);

    // With false, only point is checked for the relation; with true, as for KIND below, equip also
    // gets a relation whose endpoint is point.
    Relation r = point.relations().add(REF, equip, false);
    assertSame(equip, point.relations().get(REF).get().getEndpoint());
    // The OUTBOUND filter counts point's own REF relations; here there is one.
    assertEquals(1, point.relations().filter(x -> x.getId().equals(REF), Relations.OUTBOUND).size());

    // Tags set on the returned Relation are seen again when the relation is looked up from point.
    assertTrue(r.tags().set(SITE, BString.make("north")));
    assertEquals(BString.make("north"), point.relations().get(REF).get().tags().get(SITE).get());

    point.relations().add(KIND, equip, true);
    assertSame(point, equip.relations().get(KIND).get().getEndpoint());

    // Removal names the endpoint as well as the id, and get is empty afterwards.
    assertTrue(point.relations().remove(REF, equip));
    assertFalse(point.relations().get(REF).isPresent());
  }

  @Test
  public void removeKeepsTagOfOtherValue()
  {
    BComponent c = new BFolder();
    c.tags().set(SITE, BString.make("north"));
    // Removing with a different value returns false and keeps the stored tag; the same holds for
    // tags on a relation.
    assertFalse(c.tags().remove(SITE, BString.make("south")));
    assertEquals(BString.make("north"), c.tags().get(SITE).get());

    Relation r = c.relations().add(REF, new BFolder(), false);
    r.tags().set(SITE, BString.make("north"));
    assertFalse(r.tags().remove(SITE, BString.make("south")));
    assertEquals(BString.make("north"), r.tags().get(SITE).get());
  }

  @Test
  public void removeTakesRelationOfGivenEndpoint()
  {
    BFolder root = new BFolder();
    BComponent point = new BFolder();
    BComponent first = new BFolder();
    BComponent second = new BFolder();
    root.add("point", point);
    root.add("first", first);
    root.add("second", second);
    point.relations().add(REF, first, false);
    // Two REF relations from point, one to each endpoint.
    point.relations().add(REF, second, false);

    // Only the relation to second is removed; the one to first is still returned by get.
    assertTrue(point.relations().remove(REF, second));
    assertEquals(1, point.relations().filter(x -> x.getId().equals(REF), Relations.OUTBOUND).size());
    assertSame(first, point.relations().get(REF).get().getEndpoint());
  }
}
