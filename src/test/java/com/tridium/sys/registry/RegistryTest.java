/*
 * Exercises the registry from Nre.getRegistryManager(): loading every listed type, answering
 * agent, concrete-subtype and ord-scheme queries, rebuilding after its check file is deleted, and
 * reloading after a failed read of its database. RegTool's listing is checked by capturing
 * System.out. Two tests change the registry's files on disk: one deletes the check file and
 * rebuilds it, the other truncates the database and writes the saved bytes back in a finally
 * block.
 */
package com.tridium.sys.registry;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import javax.baja.registry.RegistryException;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.jupiter.api.Test;

import com.tridium.sys.Nre;

/**
 * J5: the registry answers subtype, agent and ord-scheme queries, is
 * rebuilt when stale, and RegTool lists concrete subtypes.
 */
public class RegistryTest
{
  /**
   * J4, J5: every type the modules declare loads, and a new instance
   * of each concrete complex type holds its declared property defaults.
   */
  @Test
  public void everyDeclaredTypeLoads()
  {
    // Before the loop, a known type is checked: resolving its spec gives the very Type object its
    // class declares.
    assertSame(javax.baja.sys.BBoolean.TYPE, Sys.getType("baja:Boolean"));
    int complexes = 0;
    for (TypeInfo info : Nre.getRegistryManager().getTypes())
    {
      // Each registered spec round-trips: loading it and printing the Type gives back the same
      // string.
      Type type = Sys.getType(info.getTypeSpec().toString());
      assertEquals(info.getTypeSpec().toString(), type.toString());
      // Abstract and non-complex types are skipped because they give no instance whose slots can
      // be checked.
      if (info.isAbstract() || !BComplex.class.isAssignableFrom(type.getTypeClass())) continue;
      // getConstructor finds only a public no-argument constructor; types without one cannot be
      // built generically, so they are skipped too.
      try { type.getTypeClass().getConstructor(); } catch (NoSuchMethodException e) { continue; }
      BComplex c = (BComplex)type.getInstance();
      // Each frozen property of the fresh instance must still hold its declared default; the
      // message names type.property so a failure points at the slot.
      for (Property p : c.getFrozenPropertiesArray())
        assertTrue(p.isEquivalentToDefaultValue(c.get(p)), type + "." + p.getName());
      complexes++;
    }
    // The count guards against the loop passing by skipping almost every type.
    assertTrue(complexes > 50, "complex types: " + complexes);
  }

  @Test
  public void regToolListsConcreteSubtypes()
  {
    // System.out is swapped for a buffer while RegTool runs and restored in finally, so later
    // output is not lost even if main throws.
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try { RegTool.main(new String[] { "types", "baja:Job" }); }
    finally { System.setOut(old); }

    String text = bytes.toString();
    // The listing must name StationSaveJob and not SimpleJob, the same split answersQueries checks
    // through getConcreteTypes.
    assertTrue(text.startsWith("Types: baja:Job"), text);
    assertTrue(text.contains("baja:StationSaveJob"), text);
    assertFalse(text.contains("baja:SimpleJob"), text);
  }

  @Test
  public void answersQueries()
  {
    NRegistry reg = Nre.getRegistryManager();
    TypeInfo password = reg.getType("baja:Password");
    TypeInfo pbkdf2 = reg.getType("baja:Pbkdf2HmacSha256PasswordEncoder");
    // isAgent takes the agent first and the type it serves second; getAgents must also list the
    // encoder by its type name.
    assertTrue(reg.isAgent(pbkdf2, password));
    assertTrue(Arrays.stream(reg.getAgents(password).list())
      .anyMatch(a -> a.getAgentType().getTypeName().equals("Pbkdf2HmacSha256PasswordEncoder")));

    TypeInfo job = reg.getType("baja:Job");
    assertTrue(Arrays.asList(reg.getConcreteTypes(job)).contains(reg.getType("baja:StationSaveJob")));
    assertFalse(Arrays.asList(reg.getConcreteTypes(job)).contains(reg.getType("baja:SimpleJob")));

    // getOrdScheme maps a scheme id to the type that implements it.
    assertEquals("baja:SlotScheme", reg.getOrdScheme("slot").toString());
    assertTrue(reg.isOrdScheme("station"));
    assertFalse(reg.isOrdScheme("nosuch"));
  }

  @Test
  public void rebuildsWhenStale()
  {
    NRegistry reg = Nre.getRegistryManager();
    assertTrue(reg.isRegistryUpToDate());
    // delete returns false if the file was already gone, so this also checks the file existed.
    assertTrue(reg.chkFile().delete());
    assertFalse(reg.isRegistryUpToDate());

    // rebuild writes a new check file, and lookups work on the rebuilt registry.
    reg.rebuild();
    assertTrue(reg.chkFile().exists());
    assertTrue(reg.isRegistryUpToDate());
    assertNotNull(reg.getType("baja:Folder"));
  }

  /**
   * A class file that ends inside a constant the scanner skips fails with
   * EOFException instead of looping forever.
   */
  @Test
  public void truncatedClassFileEndsTheScan()
  {
    byte[] bytes = { (byte)0xca, (byte)0xfe, (byte)0xba, (byte)0xbe, 0, 0, 0, 61, 0, 2, 3, 0 };
    // assertTimeoutPreemptively runs the scan on another thread and abandons it after 10 seconds,
    // so an endless loop fails the test instead of hanging the build.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
      assertThrows(EOFException.class, () -> new ClassScanner().scan(new ByteArrayInputStream(bytes))));
  }

  /**
   * A registry whose database fails to load part way loads it again on
   * the next lookup.
   */
  @Test
  public void failedLoadIsRetried()
    throws Exception
  {
    NRegistry reg = Nre.getRegistryManager();
    Path file = reg.dbFile().toPath();
    byte[] whole = Files.readAllBytes(file);
    // fresh is built before the database is truncated, so the lookup below is its first read of
    // the file.
    NRegistry fresh = new NRegistry();
    Files.write(file, Arrays.copyOf(whole, whole.length / 2));
    try
    {
      assertThrows(RegistryException.class, () -> fresh.getType("baja:Folder"));
    }
    finally
    {
      // Writing the saved bytes back in finally keeps the database whole even if the assertion
      // fails; the lookup afterwards must then succeed, showing the failed load was not kept.
      Files.write(file, whole);
    }
    assertNotNull(fresh.getType("baja:Folder"));
  }
}
