/*
 * Exercises the type system beyond plain components. A hand-written struct of int, long, float,
 * String and complex properties is looked up by name and must keep its values per instance. A
 * frozen enum and a singleton resolve to their static instances by type name. Types are also built
 * at run time in synthesized modules: a component with an added property and action, an enum with
 * sparse ordinals, and a simple compiled with a default encoding. The last test checks that a type
 * synthesized again under one spec gets an id distinct from the next type's.
 */
package com.tridium.sys.schema;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.baja.registry.Registry;
import javax.baja.security.dashboard.BSecurityItemStatus;
import javax.baja.sys.*;
import javax.baja.util.BStreetAddress;
import javax.baja.util.BTypeSpec;

import org.junit.jupiter.api.Test;

import com.tridium.sys.Nre;
import com.tridium.sys.module.AutoClassLoader;
import com.tridium.sys.station.BStationScheme;

/**
 * J4: types beyond plain components: synthetic complex, enum and simple
 * types, frozen enums and singletons by name, and a struct whose slot map
 * the compiler generates.
 */
public class TypesTest
{
  /**
   * Every Property uses flags 0 and no facets. TYPE is declared after the Property fields, so
   * static initialisation creates them before Sys.loadType runs.
   */
  public static class BTestStruct extends BStruct
  {
    public static final Property count = newProperty(0, 5, null);
    public int getCount() { return getInt(count); }
    public void setCount(int v) { setInt(count, v, null); }

    /**
     * 1L << 40 is 1099511627776, outside int range, so this default exercises the long accessors.
     */
    public static final Property big = newProperty(0, 1L << 40, null);
    public long getBig() { return getLong(big); }
    public void setBig(long v) { setLong(big, v, null); }

    public static final Property ratio = newProperty(0, 0.5f, null);
    public float getRatio() { return getFloat(ratio); }
    public void setRatio(float v) { setFloat(ratio, v, null); }

    public static final Property label = newProperty(0, "x", null);
    public String getLabel() { return getString(label); }
    public void setLabel(String v) { setString(label, v, null); }

    /**
     * A complex default; the test below requires each instance to get its own copy of it.
     */
    public static final Property address = newProperty(0, new BStreetAddress(), null);
    public BStreetAddress getAddress() { return (BStreetAddress)get(address); }
    public void setAddress(BStreetAddress v) { set(address, v, null); }

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestStruct.class);
  }

  @Test
  public void structSlotMapKeepsValuesPerInstance()
  {
    // The nested class is looked up by its module-qualified name with the $ separator, and
    // getInstance builds a fresh instance.
    BTestStruct a = (BTestStruct)Sys.getType("bajaTest:TypesTest$BTestStruct").getInstance();
    BTestStruct b = new BTestStruct();
    // The slot map is a generated class in the auto package rather than a reflective map.
    assertTrue(a.fw(Fw.SLOT_MAP).getClass().getName().startsWith("auto."));
    assertEquals(5, a.getInt(BTestStruct.count));
    assertEquals(1L << 40, a.getLong(BTestStruct.big));
    a.setCount(9);
    a.setRatio(2.5f);
    a.setLabel("y");
    assertEquals(9, a.getInt(BTestStruct.count));
    assertEquals(2.5f, a.getFloat(BTestStruct.ratio));
    assertEquals("y", a.get("label").toString());
    // The second instance still holds the default 5, so a's setters touched only a.
    assertEquals(5, b.getInt(BTestStruct.count));

    // each instance holds its own copy of a complex default
    BStreetAddress addr = a.getAddress();
    assertNotSame(addr, b.getAddress());
    // Not even the Property's own default object is shared with an instance.
    assertNotSame(addr, BTestStruct.address.getDefaultValue());
    addr.setString(BStreetAddress.city, "Oslo");
    assertEquals("", b.getAddress().getString(BStreetAddress.city));
    // newCopy copies the changed city too, since equivalence holds after the edit.
    assertTrue(a.newCopy().equivalent(a));
  }

  @Test
  public void frozenEnumsAndSingletonsByName()
  {
    Type t = Sys.getType("baja:SecurityItemStatus");
    assertSame(BSecurityItemStatus.TYPE, t);
    assertSame(BSecurityItemStatus.DEFAULT, t.getInstance());
    BEnumRange range = BSecurityItemStatus.DEFAULT.getRange();
    // The four ordinals run 0 to 3 with no gap, so make(2) lands on the third tag.
    assertArrayEquals(new int[] { 0, 1, 2, 3 }, range.getOrdinals());
    assertSame(BSecurityItemStatus.securityStatusAlert, range.get("securityStatusAlert"));
    assertEquals("securityStatusWarning", BSecurityItemStatus.make(2).getTag());

    Type s = Sys.getType("baja:StationScheme");
    // Both the Type-to-instance and instance-to-Type lookups give back the single scheme object.
    assertSame(BStationScheme.INSTANCE, s.getInstance());
    assertSame(s, BStationScheme.INSTANCE.getType());
  }

  @Test
  public void syntheticTypes()
    throws Exception
  {
    Registry reg = Sys.getRegistry();
    // The module must exist before any type is synthesized under the "synth" spec.
    reg.synthesizeModule("synth", null, "test", null, "synthetic types");

    // a component type with slots added at run time
    SyntheticComplexType ct = (SyntheticComplexType)reg.synthesizeType(BTypeSpec.make("synth", "Meter"),
      "auto.synth.BMeter", BComponent.TYPE.getTypeInfo(), null, null, false, false);
    // The returned Property is captured by the action handler below, which reads and writes the
    // value through it.
    Property reading = ct.addProperty("reading", BDouble.TYPE, 0, BDouble.make(1.5), null);
    // Action "add" takes a BDouble (default 0) and adds it to reading, returning nothing: 1.5 + 2
    // gives 3.5.
    ct.addAction("add", 0, BDouble.make(0), null, new NSyntheticAction.SyntheticActionInvocationHandler()
    {
      public BValue invoke(NSyntheticAction a, BComponent c, BValue arg, Context cx)
      {
        c.setDouble(reading, c.getDouble(reading) + ((BDouble)arg).getDouble(), cx);
        return null;
      }
    });
    BComponent m = (BComponent)ct.getInstance();
    assertTrue(ct.isTransient() && m.getType().is(BComponent.TYPE));
    assertSame(ct, Sys.getType("synth:Meter"));
    assertEquals(1.5, m.getDouble(reading));
    m.invoke(m.getAction("add"), BDouble.make(2), null);
    assertEquals(3.5, m.getDouble(reading));
    // A fresh instance starts again at 1.5, so the action changed only m.
    assertEquals(1.5, ((BComponent)ct.getInstance()).getDouble(reading));
    assertTrue(m.getIcon().toString().contains("beaker"));

    // an enum type whose entries are added at run time
    SyntheticEnumType et = (SyntheticEnumType)reg.synthesizeType(BTypeSpec.make("synth", "Mode"),
      "auto.synth.BMode", BFrozenEnum.TYPE.getTypeInfo(), null, null, false, true);
    // Ordinals may be sparse: 0 and 4 give a range of two entries, and the default instance takes
    // the first entry, "off".
    et.addEntry(0, "off");
    et.addEntry(4, "on");
    BFrozenEnum on = (BFrozenEnum)((BFrozenEnum)et.getInstance()).getRange().get("on");
    assertEquals(4, on.getOrdinal());
    assertEquals("off", ((BFrozenEnum)et.getInstance()).getTag());
    // Reusing the tag "on" under a new ordinal is refused, and the ordinals stay {0, 4}.
    assertThrows(IllegalArgumentException.class, () -> et.addEntry(5, "on"));
    assertArrayEquals(new int[] { 0, 4 }, et.getOrdinals());

    // a concrete simple needs a default the registry cannot give: the refused call leaves the
    // type declared in the synthetic module, and its class compiled with a default round trips
    BTypeSpec spec = BTypeSpec.make("synth", "Code");
    assertThrows(IllegalArgumentException.class, () -> reg.synthesizeType(spec, "auto.synth.BCode",
      BSimple.TYPE.getTypeInfo(), null, null, false, true));
    // The class is compiled with "A-1" as its default encoded bytes and loaded directly, after the
    // refused call has left the type declared in the synth module.
    Class<?> cls = AutoClassLoader.load(TypesTest.class, "auto.synth.BCode", SyntheticCompiler.compile(
      "auto.synth.BCode", BSimple.TYPE.getTypeInfo(), null, false, true, true, "A-1".getBytes()));
    BSimple def = (BSimple)Sys.getType(cls).getInstance();
    assertEquals("A-1", def.encodeToString());
    // Decoding from text gives a new value. Its binary encode and decode round trip returns an
    // equal value that differs from the "A-1" default.
    BSimple b2 = (BSimple)def.decodeFromString("B-22");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    b2.encode(new DataOutputStream(bytes));
    BObject back = def.decode(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(b2, back);
    assertNotEquals(def, back);
  }

  /**
   * A type synthesized again under the same spec keeps an id of its own,
   * so the next type loaded gets another id and each id finds its type.
   */
  @Test
  public void reloadedTypeKeepsItsOwnId()
  {
    Registry reg = Sys.getRegistry();
    reg.synthesizeModule("resynth", null, "test", null, "synthetic types");
    BTypeSpec spec = BTypeSpec.make("resynth", "Gauge");
    reg.synthesizeType(spec, "auto.resynth.BGauge", BComponent.TYPE.getTypeInfo(), null, null, false, false);
    // The same spec is synthesized again under a different class name.
    Type again = reg.synthesizeType(spec, "auto.resynth.v2.BGauge", BComponent.TYPE.getTypeInfo(), null, null, false, false);
    Type next = reg.synthesizeType(BTypeSpec.make("resynth", "Dial"), "auto.resynth.BDial",
      BComponent.TYPE.getTypeInfo(), null, null, false, false);
    // Had the re-synthesized type reused an id, the next type could collide with it; each id must
    // resolve through the schema manager to its own type.
    assertNotEquals(again.getId(), next.getId());
    assertSame(again, Nre.getSchemaManager().getType(again.getId()));
    assertSame(next, Nre.getSchemaManager().getType(next.getId()));
  }
}
