/*
 * Holds one snapshot of station resource use: resource-unit totals overall, uncategorized and per
 * category, memory sizes, CPU and heap readings, and a map of display strings. generate fills it
 * by walking the station's component tree and recording platform, heap and version details. encode
 * and decode turn it into a byte format framed by start and end markers and a version number.
 * clone is shallow, so clones share the maps and arrays.
 */
package com.tridium.sys.resource;

import com.tridium.sys.BIPlatform;
import com.tridium.sys.Nre;
import com.tridium.sys.metrics.Metrics;
import com.tridium.sys.schema.Fw;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DecimalFormat;
import java.util.HashMap;

import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;

/**
 * ResourceReport is a snapshot of the station's
 * usage of resources like CPU and memory.
 *
 */
public class ResourceReport
  implements Cloneable
{

  /**
   * Shows units as thousands, for example 52500 units formats as "52.500 kRU".
   */
  static DecimalFormat ruFormat = new DecimalFormat("#,##0.000 kRU");

/////////////////////////////////////////////////////////////////
// Accessors
/////////////////////////////////////////////////////////////////

  public int[] cpu() { return cpu; }

  public int[] mem() { return mem; }

  public int totalMem() { return totalMem; }

  public String platStationFault() { return platStationFault; }

  public int ruLimit() { return ruLimit; }

  public int ruTotal() { return ruTotal; }

  public int ruDefault() { return ruDefault; }

  /**
   * Category names come from a HashMap, so their order is not fixed.
   */
  public String[] ruCategories()
    { return ru.keySet().toArray(new String[ru.size()]); }

  public int ru(String category)
  {
    Category c = ru.get(category);
    // Unknown categories count as 0.
    return c == null ? 0 : c.usage;
  }

  public String[] props()
    { return props.keySet().toArray(new String[props.size()]); }

  public String prop(String key)
    { return props.get(key); }

/////////////////////////////////////////////////////////////////
// Generate
/////////////////////////////////////////////////////////////////

  public final void add(int n)
  {
    // Uncategorized units go to both the total and the default bucket. The categorized add below
    // skips the default bucket, so the total equals the default plus all categories when only
    // these methods add units.
    ruTotal += n;
    ruDefault += n;
  }

  public final void add(String category, int n)
  {
    ruTotal += n;
    Category c = ru.get(category);
    // A category entry is created on its first use.
    if  (c == null) ru.put(category, c=new Category(category));
    c.usage += n;
  }

  public final void put(String key, String value)
  {
    props.put(key, value);
  }

  /**
   * @exclude Generated report.
   */
  void generate(ResourceManager mgr)
  {
    // Must run on a fresh report, because the add methods accumulate onto existing counters.
    BIPlatform platform = Nre.getPlatform();

    totalMem = platform.getTotalMemory();

    // Copies the manager's limit so the report carries it, and a negative limit is shown as
    // "none".
    ruLimit = mgr.ruLimit;
    computeResourceUnits(Sys.getStation());
    put("resources.total",  rustr(ruTotal));
    put("resources.limit",  ruLimit < 0 ? "none" : rustr(ruLimit));
    put("resources.category.component",  rustr(ruDefault));

    String[] cats = ruCategories();
    for(int i=0; i<cats.length; ++i)
      put("resources.category." + cats[i],  rustr(ru(cats[i])));

    put("mem.used", memstr(platform.getMemoryUsage()));
    put("mem.total", memstr(totalMem));

    long heapTotal = Runtime.getRuntime().totalMemory()/1024L;
    long heapFree  = Runtime.getRuntime().freeMemory()/1024L;
    long heapMax   = Runtime.getRuntime().maxMemory()/1024L;
    put("heap.total", memstr(heapTotal));
    put("heap.free", memstr(heapFree));
    put("heap.max", memstr(heapMax));
    put("component.count", "" + Sys.getStation().getComponentSpace().getComponentCount());

    // The property reads run with this code's own permissions through doPrivileged.
    AccessController.doPrivileged(
      (PrivilegedAction<Void>)() ->
      {
        put("version.niagara",  "" + Sys.getBajaVersion());
        put("version.java",     "" + System.getProperty("java.vm.name") + ' ' + System.getProperty("java.vm.version"));
        put("version.os",       "" + System.getProperty("os.arch") + ' ' + System.getProperty("os.name") + ' ' + System.getProperty("os.version"));
        return null;
      }
    );

    // if Capacity Licensing, capture those metrics
    if (Metrics.isUsingCapacityLicensing()) Metrics.writeToResourceReport(this);

    // ResourceManager.update reads this value to decide the station fault.
    platStationFault = platform.checkForStationFault();

    // The platform receives the report last, after all standard entries are set.
    platform.queryResources(this);
  }

  /**
   * Counts 1 unit for every object and 20 more for each component. A property with type access
   * other than 7 adds 1, and the rest are walked recursively. Example: a component whose 3
   * properties all add 1 counts 1 + 20 + 3 = 24. Each object is also passed through fw with Fw.RR
   * and this report.
   */
  private void computeResourceUnits(BObject v)
  {
    add(1);  // every object 1ru
    try
    {
      // A failure in one object's hook is printed and counting goes on.
      v.fw(Fw.RR, this, null, null, null);
    }
    catch(Exception e)
      { System.out.println("ERROR: ResourceReport on " + v.getType() + ": " + e); }

    // Non-complex values stop after their single unit.
    if (!(v instanceof BComplex)) return;
    BComplex complex = (BComplex)v;
    if (complex instanceof BComponent) add(20);  // component 20ru
    SlotCursor<Property> c = complex.getProperties();
    while(c.next())
    {
      try
      {
        Property prop = c.property();
        if (prop.getTypeAccess() != 7)
        {
          add(1);
        }
        else computeResourceUnits(c.get());
      }
      catch(Exception e)
        { System.out.println("ERROR: ResourceReport: " + e); }
    }
  }

  /**
   * Input is in KB, and the result uses integer division. For example, 1023 gives "1023 KB", and
   * 1536 gives "1 MB".
   */
  public static String memstr(long kb)
  {
    if(kb < 1024L) return kb+" KB";
    else return kb/1024L+" MB";
  }

  public static String rustr(int ru)
  {
    return ruFormat.format(ru/1000.0);
  }

/////////////////////////////////////////////////////////////////
// Clone
/////////////////////////////////////////////////////////////////

  /**
   * Clone this report.
   */
  public Object clone()
  {
    // Shallow copy: cpu, mem, ru and props are shared with the original.
    try { return super.clone(); } catch(Exception e) { throw new IllegalStateException(); }
  }

/////////////////////////////////////////////////////////////////
// Encode
/////////////////////////////////////////////////////////////////

  public byte[] encode()
    throws Exception
  {
    ByteBuffer buf = new ByteBuffer(1024);
    // cpu and mem must both be set and mem must be at least as long, because both are indexed up
    // to cpu.length.
    int numReadings = cpu.length;

    buf.writeUTF("startReport");
    // decode rejects any version other than 1.
    buf.writeInt(1);  // format version 1

    buf.writeUTF("");  // reserved, ignored on decode
    buf.writeInt(totalMem);
    buf.writeInt(ruLimit);
    buf.writeInt(ruTotal);
    buf.writeInt(ruDefault);

    String[] cats = ruCategories();
    // Written count matches the loop below, since both come from the same map.
    buf.writeInt(ru.size());
    for(int i=0; i<cats.length; ++i)
    {
      buf.writeUTF(cats[i]);
      buf.writeInt(ru(cats[i]));
    }

    buf.writeInt(numReadings);
    for(int i=0; i<numReadings; ++i)
    {
      // Each CPU reading is a single byte, which holds the 0..100 range the manager stores.
      buf.writeByte(cpu[i]);
      buf.writeInt(mem[i]);
    }

    String[] props = props();
    buf.writeInt(props.length);
    for(int i=0; i<props.length; ++i)
    {
      buf.writeUTF(props[i]);
      buf.writeUTF(prop(props[i]));
    }

    buf.writeUTF("endReport");  // end
    return buf.toByteArray();
  }

  /**
   * Reads fields in exactly the order encode writes them. A wrong start marker, version or end
   * marker throws IOException.
   */
  public static ResourceReport decode(byte[] bytes)
    throws Exception
  {
    ByteBuffer buf = new ByteBuffer(bytes);
    ResourceReport r = new ResourceReport();

    if (!buf.readUTF().equals("startReport")) throw new IOException();
    if (buf.readInt() != 1) throw new IOException();

    // Reads and discards the reserved string.
    buf.readUTF();
    r.totalMem = buf.readInt();
    r.ruLimit = buf.readInt();
    r.ruTotal = buf.readInt();
    r.ruDefault = buf.readInt();

    int numCats = buf.readInt();
    for(int i=0; i<numCats; ++i)
    {
      String cat = buf.readUTF();
      int usage = buf.readInt();
      r.ru.put(cat, new Category(cat, usage));
    }

    int numReadings = buf.readInt();
    // The arrays are sized from the encoded count, not from the manager's buffer length.
    r.cpu = new int[numReadings];
    r.mem = new int[numReadings];
    for(int i=0; i<numReadings; ++i)
    {
      r.cpu[i] = buf.readByte();
      r.mem[i] = buf.readInt();
    }

    int numProps = buf.readInt();
    for(int i=0; i<numProps; ++i)
    {
      String key = buf.readUTF();
      String val = buf.readUTF();
      r.props.put(key, val);
    }

    if (!buf.readUTF().equals("endReport")) throw new IOException();

    return r;
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  int   cpu[];
  /**
   * Heap readings in KB, parallel to cpu, which holds percentages.
   */
  int   mem[];
  /**
   * Passed to memstr, so it is treated as KB.
   */
  private int   totalMem;
  private int   ruLimit;    // in units of 1/1000
  private int   ruTotal;
  private int   ruDefault;
  /**
   * Per-category usage keyed by category name.
   */
  private HashMap<String, Category> ru = new HashMap<String, Category>();
  /**
   * Display entries such as heap and version strings, keyed by property name.
   */
  private HashMap<String, String>   props = new HashMap<String, String>();
  private int   numComps;
  private String platStationFault;

  /**
   * A resource-unit category: its name and its accumulated usage.
   */
  static class Category
  {
    Category(String key)
      { this.key = key; }
    Category(String key, int usage)
      { this.key = key; this.usage = usage; }

    String key;
    int usage;
  }

}
