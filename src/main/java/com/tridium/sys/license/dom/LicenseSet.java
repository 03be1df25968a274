/*
 * Keeps vendor licenses in an in-memory list behind overridable add, remove, clear and iterator
 * methods. toHostLicenseSet and dump read licenses only through iterator(), so a subclass that
 * overrides iterator() changes what both of them see. load passes each .license file in one
 * directory through add.
 */
package com.tridium.sys.license.dom;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.nre.util.TextUtil;

public class LicenseSet
{

  /////////////////////////////////////////////////////////////////
  // Overridable methods
  /////////////////////////////////////////////////////////////////

  public Iterator<VendorLicense> iterator()
    throws Exception
  {
    return list.iterator();
  }

  public boolean add(VendorLicense lic)
    throws Exception
  {
    list.add(lic);
    return false;
  }

  public boolean remove(VendorLicense lic)
    throws Exception
  {
    return list.remove(lic);
  }

  public void clear()
    throws Exception
  {
    list.clear();
  }

  public HostLicenseSet toHostLicenseSet(String hostId)
    throws Exception
  {
    return toHostLicenseSet(hostId, null);
  }

  public HostLicenseSet toHostLicenseSet(String hostId, String brandId)
    throws Exception
  {
    // r stays null until a license matches, so a host with no matching licenses yields null rather
    // than an empty set.
    HostLicenseSet r = null;
    Iterator<VendorLicense> i = iterator();
    while(i.hasNext())
    {
      VendorLicense lic = i.next();
      if (hostId.equals(lic.getHostId()))
      {
        // A null brandId accepts every brand, and an unbranded license matches any brand; with
        // brandId "x", brands null and "x" are kept and "y" is skipped.
        if (brandId == null || lic.getBrandId() == null ||
            lic.getBrandId().equals(brandId))
        {
          if (r == null) r = new HostLicenseSet();
          // A second matching license for the same vendor throws, so the result holds at most one
          // license per vendor.
          if (r.getVendorLicense(lic.getVendor()) != null)
            throw new RuntimeException("Duplicate licenses for same hostId and vendor: " + lic.getVendor());
          else
            r.add(lic);
        }
      }
    }
    return r;
  }

  public void load(BDirectory dir)
  {
    BIFile[] files = dir.listFiles();
    // Also stops if listFiles returns null; a file that fails to load is printed and skipped, and
    // the rest still load.
    for(int i = 0; files != null && i < files.length; i++)
    {
      BIFile f = files[i];
      if (!f.isDirectory() && "license".equals(f.getExtension()))
      {
        try
        {
          add(VendorLicense.make(f));
        }
        catch(Exception e)
        {
          System.out.println("ERROR: Cannot read \"" + f + "\"");
          e.printStackTrace();
        }
      }
    }
  }


  /////////////////////////////////////////////////////////////////
  // Dump
  /////////////////////////////////////////////////////////////////

  public void dump()
    throws Exception
  {
    PrintWriter out = new PrintWriter(System.out);
    dump(out);
    out.flush();
  }

  public void dump(PrintWriter out)
    throws Exception
  {
    // Prints the runtime class name as a header, then each license dumps itself.
    out.println(TextUtil.getClassName(this.getClass()));
    Iterator<VendorLicense> i = iterator();
    while(i.hasNext())
    {
      i.next().dump(out);
    }
  }


  /////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////
  
  private List<VendorLicense> list = new ArrayList<>();
}
