package com.tridium.sys.license.dom;

import com.tridium.sys.license.Brand;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.util.LexiconModule;
import javax.baja.xml.XWriter;

/**
 * Stores licenses on disk as one directory per host id under a root directory, each license in a
 * file named after its license name with a ".license" extension. Every read path calls init()
 * first so a subclass can populate the store lazily.
 */
public class LicenseDatabase
    extends LicenseSet
{
  /////////////////////////////////////////////////////////////////
  // Subclasses
  /////////////////////////////////////////////////////////////////

  private static class LocalLicenseDatabase
      extends LicenseDatabase
  {


    /**
     * The database root is fixed to the "db" folder under the licenses directory. Checked
     * exceptions from creating it are wrapped so the constructor can run in a static initializer.
     */
    public LocalLicenseDatabase()
    {
        try
        {
          licenseDbRoot = BFileSystem.INSTANCE.makeDir(new FilePath("!security/licenses/db"));
        }
          catch(RuntimeException re) { throw re; }
        catch (Exception e)
          {
            throw new BajaRuntimeException(e);
          }
    }
    
    protected void init()
    {
      // The flag is set before the work runs, so a failure part way through is logged once and
      // never retried.
      if (initialized) return;
      initialized = true;
      try
        {
          // The brand must be known before any import, because add() only fills brandId when it is
          // still null. exportNewLicenses() then filters on whatever value results.
          brandId = getBrand();
          importDir(BFileSystem.INSTANCE.makeDir(LICENSES_DIR_PATH), false);
          // Inbox files are always deleted after import. Files in the licenses directory itself
          // are deleted only when they belong to another host.
          importDir(BFileSystem.INSTANCE.makeDir(LICENSES_DIR_PATH.merge("inbox")), true);
          exportNewLicenses();
        }
      catch(Exception e)
        {
          Logger.getLogger("sys.license").log(Level.SEVERE,
              "Error initializing local license database", e);
          e.printStackTrace();
        }
    }


    private String getBrand()
    {
      // brand.id in the brand properties file takes priority. Read errors are swallowed and the
      // lookup falls through to the license files.
      BIFile brandProps = BFileSystem.INSTANCE.findFile(Brand.BRAND_PROPS_PATH);
        if (brandProps != null)
        {
          Properties props = new Properties();
          try (InputStream in = brandProps.getInputStream())
          {
            props.load(in);
            if (props.containsKey("brand.id"))
            {
              return props.getProperty("brand.id");
            }
          }
          catch (Exception e)
          {
            //ignore
          }
        }

      //  No brand properties; fall back to the brand id of a license file
      //  for this host.

      BIFile licDir = BFileSystem.INSTANCE.findFile(LICENSES_DIR_PATH);
      BIFile[] files = licDir == null ? new BIFile[0] : BFileSystem.INSTANCE.getChildren(licDir);
        for (BIFile file : files)
        {
          if ("license".equals(file.getExtension()))
          {
            VendorLicense lic = new VendorLicense();
            try
            {
                lic.load(file);
              String licHostId = lic.getHostId();
              // Only a license for this host that carries a brand id can supply the fallback
              // brand. The first such file in directory order wins.
              if (licHostId.equals(Sys.getHostId()) && lic.getBrandId() != null)
              {
                return lic.getBrandId();
              }
            }
            catch (Exception e)
            {//ignore
            }
          }
        }
        
      return null;
    }


    protected void importDir(BDirectory dir, boolean moveAllFiles) throws Exception
    {
      Logger log = Logger.getLogger("sys.license");
      for(BIFile file : dir.listFiles())
      {
        if ("license".equals(file.getExtension()))
        {
          VendorLicense license = VendorLicense.make(file);
          add(license);
          // A license for this host stays in the licenses directory. Every other file is removed
          // once it has been copied into the database.
          if (moveAllFiles || !license.getHostId().equals(Sys.getHostId()))
          try{ file.delete(); log.info("moved " + file); }
            catch(Exception e) { log.log(Level.WARNING, "error deleting " + file, e); }
        }
        else if ("lar".equals(file.getExtension()))
        {
          // An archive is always removed after importFile() returns. If the import throws, the
          // archive stays and the rest of the directory is skipped.
          importFile(file);
          try{ file.delete(); log.info("imported and removed license archive " + file); }
            catch(Exception e) { log.log(Level.WARNING, "error deleting " + file, e); }
        }
      }
    }


    public boolean add(VendorLicense license)
        throws Exception
    {

      boolean added = super.add(license);

      // A license the superclass rejected, such as one older than the stored copy, is never queued
      // for export or used for the brand.
      if (!added) return added;

      String source = license.getSource();
      // Only licenses for this host that came from an archive or from the inbox are queued. A file
      // already in the licenses directory needs no copy back.
      if (Sys.getHostId().equals(license.getHostId()) &&
          ("lar".equals(source) || source.indexOf("licenses/inbox/") > 0))
      {
        copyList.add(license);
      }
      // The first accepted branded license for this host sets brandId, but only if the brand
      // properties did not.
      if (brandId == null && Sys.getHostId().equals(license.getHostId()) 
          && license.getBrandId() != null)
      {
        brandId = license.getBrandId();
      }
      return added;
    }
    
    
    private void exportNewLicenses()
    {
      Logger log = Logger.getLogger("sys.license");
      // Without a brand nothing is exported and copyList is not cleared.
      if (brandId == null)
      {
        log.severe("Could not determine brand");
        return;
      }
      for(VendorLicense lic : copyList)
      {
        // Licenses with no brand id are always exported. Branded ones are exported only when their
        // brand matches this station's brand.
        if (lic.getBrandId() != null && !lic.getBrandId().equals(brandId))
          continue;
        
        try
        {
          // The license is written beside the other host licenses in the licenses directory, so
          // getBrand() on the next start can find it.
          FilePath exportPath = new FilePath("!security/licenses/" + lic.getLicenseName() + 
              ".license");
          BIFile exportFile = BFileSystem.INSTANCE.makeFile(exportPath);
          log.info("LicenseDatabase is exporting new license to " + exportFile);
          lic.save(exportFile);
        }
        catch (Exception e)
        {
          log.log(Level.SEVERE, String.format("LicenseDatabase could not copy license file to %s", 
              LICENSES_DIR_PATH.getBody()), e);
        }
      }
      // Clearing here means a second call exports nothing new.
      copyList.clear();
    }
    
    
    private boolean initialized = false;
    private String brandId;
    private final List<VendorLicense> copyList = new ArrayList<>(); 
  }


  /**
   * Walks every license of every host in getHostIds() order. The host list is captured once, at
   * construction.
   */
  private class LicenseDatabaseIterator
      implements Iterator<VendorLicense>
  {
    public LicenseDatabaseIterator()
      throws Exception
    {
      hostIds = getHostIds();
      hostIdx = -1;
      licensesForHost = null;
      licenseIdx = -1;
    }

    public boolean hasNext()
    {
      try
      {
        // Moves to the next host whenever the current host's array is used up. Hosts that return
        // no licenses are skipped, so the loop returns true only when a license is ready to read.
        while(true)
        {
          if (licensesForHost == null)
          {
            if (hostIdx + 1 >= hostIds.length)
            {
              licensesForHost = null;
              licenseIdx = -1;
              return false;
            }
            hostIdx++;
            licensesForHost = getLicenses(hostIds[hostIdx]);
            licenseIdx = 0;
            continue;
          }
          // licenseIdx points at the next license to return. It equals the array length once that
          // host is exhausted.
          if (licenseIdx < licensesForHost.length) return true;
          licensesForHost = null;
          licenseIdx = -1;
          continue;
        }
      }
        catch(RuntimeException re) { throw re; }
      catch (Exception e)
        {
          throw new BajaRuntimeException(e);
        }
    }

    public VendorLicense next()
    {
      if (hasNext())
      {
        // hasNext() has just made licensesForHost non-null and licenseIdx in range.
        VendorLicense result = licensesForHost[licenseIdx];
        licenseIdx++;
        return result;
      }
      // The exception type differs from the NoSuchElementException that the Iterator contract
      // names.
      throw new IllegalStateException("Called next() when hasNext==false");
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    private final String[] hostIds;
    private int hostIdx;
    private VendorLicense[] licensesForHost;
    private int licenseIdx;
  }

  /////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////

  private static final Logger LOG = Logger.getLogger("sys.license");
  private static final LexiconModule lex = LexiconModule.make("baja");
  /**
   * Built during class initialization, so creating the db directory happens the first time this
   * class loads.
   */
  public static final LicenseDatabase LOCAL_INSTANCE = new LocalLicenseDatabase();
  public static final FilePath LICENSES_DIR_PATH = new FilePath("!security/licenses");
  protected BDirectory licenseDbRoot;
  
  /////////////////////////////////////////////////////////////////
  // Constructor
  /////////////////////////////////////////////////////////////////

  public LicenseDatabase(BDirectory licenseDbRoot)
  {
    this.licenseDbRoot = licenseDbRoot;
  }

  protected LicenseDatabase()
  {
  }

  /////////////////////////////////////////////////////////////////
  // LicenseSet overriden
  /////////////////////////////////////////////////////////////////

  @Override
  public Iterator<VendorLicense> iterator()
      throws Exception
  {
    return new LicenseDatabaseIterator();
  }

  @Override
  public boolean add(VendorLicense license)
    throws Exception
  {
    // Host id "*" is never stored. Such licenses are rejected.
    if (license.getHostId().equals("*"))
      return false;
    
    VendorLicense existing = getLicense(license.getHostId(), license.getVendor(), license.getBrandId());
    
    // A license with the same host, vendor and brand replaces the stored one unless it was
    // generated earlier. An equal timestamp still overwrites.
    if (existing != null && license.getGenerated() < existing.getGenerated())
    {
      return false;
    }

    BDirectory hostDir = makeHostDirectory(license.getHostId());
    // The file name comes from getLicenseName(), so the same key as getLicense() has to map to the
    // same name for a replace to work.
    BIFile file = getSpace().makeFile(hostDir.getFilePath().merge(license.getLicenseName() + ".license"));
    OutputStream out = file.getOutputStream();
    writeLicense(license, out);
    try{out.close();}
    catch(Exception e) {}
    return true;
  }

  @Override
  public boolean remove(VendorLicense license)
    throws Exception
  {
    return removeLicense(license.getHostId(), license.getVendor(), license.getBrandId());
  }

  @Override
  public void clear()
    throws Exception
  {
    // A host directory is kept if it holds anything other than .license files. Only directories
    // left with no such files are removed.
    BDirectory dir = getSpace().makeDir(getRootPath(), null);
    for(BIFile hostDir : dir.listFiles())
    {
      if (hostDir instanceof BDirectory)
      {
        boolean deleteDir = true;
        for(BIFile hostFile : ((BDirectory)hostDir).listFiles())
        {
          if ("license".equals(hostFile.getExtension()))
          {
            hostFile.delete();
          }
          else
          {
            deleteDir = false;
          }
        }
        if (deleteDir)
          hostDir.delete();
      }
    }
  }

  @Override
  public HostLicenseSet toHostLicenseSet(String hostId, String brandId)
    throws Exception
  {
    // Reads the host directory directly, filtered by brand. Returns null rather than an empty set
    // when nothing matches.
    init();
    HostLicenseSet r = null;
    BDirectory dir = getHostDirectory(hostId);
    if (dir != null)
    {
      for(BIFile kid : dir.listFiles())
      {
        if ("license".equals(kid.getExtension()))
        {
          VendorLicense lic = VendorLicense.make(kid);
          if (brandId == null || lic.getBrandId() == null || 
              lic.getBrandId().equals(brandId))
          {
            if (r == null) r = new HostLicenseSet();
            // Two files for the same vendor on one host fail the whole call. This can happen when
            // two brands of one vendor are both unbranded-compatible.
            if (r.getVendorLicense(lic.getVendor()) != null)
              throw new RuntimeException("Duplicate licenses for same hostId and vendor: " + lic.getVendor());
            else
              r.add(lic);
          }
        }
      }
    }
    return r;
  }

  /////////////////////////////////////////////////////////////////
  // LicenseDatabase
  /////////////////////////////////////////////////////////////////

  /**
   * Gets the host id's for all the host's in the database.
   *
   * @return An array of host id's available in the database.
   */
  public String[] getHostIds()
  {
    init();
    List<String> result = new ArrayList<>();
    // Only host directories that hold at least one .license file are listed.
    BDirectory rootDir = (BDirectory)getSpace().findFile(getRootPath());
    if (rootDir != null)
    {
      for (BIFile rootKid : rootDir.listFiles())
      {
        if (rootKid instanceof BDirectory)
        {
          for (BIFile hostKid : ((BDirectory)rootKid).listFiles())
          {
            if ("license".equals(hostKid.getExtension()))
            {
              result.add(rootKid.getFileName());
              break;
            }
          }
        }
      }
    }
    return result.toArray(new String[result.size()]);
  }

  /**
   * Gets the list od licenses for a host. The list will contain every license
   * stored for the host, regardless of brand.
   *
   * @param hostId The host id of the host for which the licensese are requested.
   * @return An array of licenses for the requested host.
   */
  public VendorLicense[] getLicensesForAllBrands(String hostId)
  {
    init();

    List<VendorLicense> result = new ArrayList<>();
    BDirectory dir = getHostDirectory(hostId);
    if (dir != null)
    {
      for(BIFile kid : dir.listFiles())
      {
        if ("license".equals(kid.getExtension()))
        {
          try
          {
            VendorLicense lic = VendorLicense.make(kid);
            result.add(lic);
          }
          catch(Exception e)
          {
            LOG.log(Level.WARNING, lex.getText("licenseDatabase.errorFindingLicense", null, hostId), e);
          }
        }
      }
    }

    return result.toArray(new VendorLicense[result.size()]);
  }

  /**
   * Gets the list of licenses for one host. The list will contain the licenses
   * without a brand plus the licenses of the first brand found.
   *
   * @param hostId The host id of the host for which the licensese are requested.
   * @return An array of licenses for the requested host.
   */
  public VendorLicense[] getLicenses(String hostId)
  {
    return getLicenses(hostId, null);
  }

  /**
   * Gets the list of licenses for a host and brand. The list will contain the
   * licenses without a brand id, and the licenses for the specific brand for which
   * licenses were requested. If no brand is requested, the brand id of the first
   * branded vendor license for the requested host (retrieved from the database) is used.
   * If no licenses are available for the requested host, an empty list is returned.
   *
   * @param hostId The host id of the host for which the licensese are requesed.
   * @param brandId The brand id of the specific brand licenses requested.
   * @return An array of licenses for the requested host and brand.
   */
  public VendorLicense[] getLicenses(String hostId, String brandId)
  {
    init();

    List<VendorLicense> result = new ArrayList<>();
    // With no brand requested, the first branded license found fixes the brand. Which brand that
    // is depends on the listing order.
    String b = brandId;
    BDirectory dir = getHostDirectory(hostId);
    if (dir != null)
    {
      for(BIFile kid : dir.listFiles())
      {
        if ("license".equals(kid.getExtension()))
        {
          try
          {
            VendorLicense lic = VendorLicense.make(kid);
            // Unbranded licenses are always included. A file that fails to parse is logged and
            // skipped.
            if (b == null || lic.getBrandId() == null ||
                b.equals(lic.getBrandId()))
            {
              result.add(lic);
              if (b == null)
              {
                b = lic.getBrandId();
              }
            }
          }
          catch(Exception e)
          {
            LOG.log(Level.WARNING, lex.getText("licenseDatabase.errorFindingLicense", null, hostId), e);
          }
        }
      }
    }
    return result.toArray(new VendorLicense[result.size()]);
  }
  
  
  /**
   * @return The license for the given host, vendor, and brand combination.  Null if not found.
   * @param hostId The host id of the requested license.
   * @param vendor The vendor identification string.
   * @param brandId The brand id of the requested license.  (Only meaningful for Tridium licenses).
   */
  public VendorLicense getLicense(String hostId, String vendor, String brandId)
  {
    init();
    
    BDirectory dir = getHostDirectory(hostId);
    if (dir == null)
      return null;
    
    // A "tridium" license with a brand is stored under the brand id, so one host can hold one per
    // brand. Other vendors ignore brandId.
    String licenseName = "tridium".equalsIgnoreCase(vendor) && brandId != null ? brandId : vendor;
    
    BIFile result = (BIFile)dir.getNavChild(licenseName + ".license");
    
    try
    {
      // Returns null for a missing file and also for a parse failure.
      return result == null ? null : VendorLicense.make(result);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }
  
  
  /**
   * Removes the license for the given host, vendor, and brand combination.
   * The host directory is deleted when it becomes empty.
   *
   * @return true if a license was removed, false if not found.
   * @param hostId The host id of the license to remove.
   * @param vendor The vendor identification string.
   * @param brandId The brand id of the license to remove.  (Only meaningful for Tridium licenses).
   */
  public boolean removeLicense(String hostId, String vendor, String brandId)
      throws Exception
  {
    BDirectory dir = getHostDirectory(hostId);
    if (dir == null)
      return false;

    String licenseName = "tridium".equalsIgnoreCase(vendor) && brandId != null ? brandId : vendor;

    BIFile result = (BIFile)dir.getNavChild(licenseName + ".license");

    if (result != null)
    {
      result.delete();
      // The host directory is deleted only if nothing at all remains in it.
      if (dir.listFiles().length == 0)
        dir.delete();
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Imports a license file. The argument must be either a license archvie (.lar) or
   * a license file (.license)
   *
   * @param file The license archive or license file to import.
   */
  public void importFile(BIFile file)
      throws Exception
  {
    if ("lar".equals(file.getExtension()))
    {
      importLicenses(file);
    }
    else if ("license".equals(file.getExtension()))
    {
      add(VendorLicense.make(file));
    }
    else
    {
      throw new IllegalArgumentException("importFile argument must be a license file or license archive");
    }
  }

  /**
   * Imports all license files from the supplied license archive.
   *
   * @param file The API for the license archive (.lar file).
   */
  public void importLicenses(BIFile file)
    throws Exception
  {
    InputStream in = file.getInputStream();
    try
    {
      importLicenses(in);
    }
    finally
    {
      try{in.close();}
      catch(Exception e) {}
    }
  }

  /**
   * Imports all the license files from the supplied zip or jar stream.
   *
   * @param rawIn The zip or jar stream to read the license files from.
   */
  public void importLicenses(InputStream rawIn)
    throws Exception
  {
    ZipInputStream zipIn;
    // When the caller passes a ZipInputStream, the caller keeps ownership and it is not closed
    // here.
    if (rawIn instanceof ZipInputStream)
    {
      zipIn = (ZipInputStream)rawIn;
    }
    else
    {
      zipIn = new ZipInputStream(rawIn);
    }

    try
    {
      ZipEntry entry = zipIn.getNextEntry();
      while (entry != null)
      {
        if (entry.getName().endsWith(".license"))
        {
          // Each entry is tagged with source "lar" so that LocalLicenseDatabase.add() queues it
          // for export. The stream stays positioned inside the current entry for the read.
          add(VendorLicense.make("lar", zipIn, false));
        }
        zipIn.closeEntry();
        entry = zipIn.getNextEntry();
      }
    }
    finally
    {
      if (!(rawIn instanceof ZipInputStream))
      {
        try{zipIn.close();}
        catch(Exception e) {}
      }
    }
  }

  /**
   * Exports all the licence files in the license database to a license archive
   * represented by the supplied output stream.
   *
   * @param rawOut The license archive (.lar file) output stream to which
   *               to export the keys.
   */
  public void exportLicenses(OutputStream rawOut)
    throws Exception
  {
    init();
    ZipOutputStream zipOut;
    // A caller-supplied ZipOutputStream is left open so more entries can be added after this call.
    if (rawOut instanceof ZipOutputStream)
    {
      zipOut = (ZipOutputStream)rawOut;
    }
    else
    {
      zipOut = new ZipOutputStream(rawOut);
    }

    try
    {
      BDirectory root = (BDirectory)getSpace().findFile(getRootPath());
      // A missing root writes an empty archive when the stream is created here, because finally
      // still closes it.
      if (root == null) return;
      for(BIFile hostDir : root.listFiles())
      {
        if (hostDir instanceof BDirectory)
        {
          for(BIFile file : ((BDirectory)hostDir).listFiles())
          {
            if ("license".equals(file.getExtension()))
            {
              VendorLicense license = VendorLicense.make(file);
              // Entries are named licenses/<hostId>/<licenseName>.license. On import only the
              // ".license" suffix is checked.
              ZipEntry entry = new ZipEntry("licenses/" +
                      license.getHostId() + "/" +
                      license.getLicenseName() + ".license");
              zipOut.putNextEntry(entry);
              writeLicense(license, zipOut);
              zipOut.closeEntry();
            }
          }
        }
      }
    }
    finally
    {
      if (!(rawOut instanceof ZipOutputStream))
      {
        try{zipOut.close();}
        catch(Exception e) {}
      }
    }
  }

  /**
   * Exports the license files for the hosts listed in the array of host id's
   * to a license archive represented by the supplied output stream.
   *
   * @param hostIds An array of host id's for which to export the key files.
   * @param rawOut The license archive (.lar file) output stream to which the
   *               key files are exported.
   */
  public void exportLicenses(String[] hostIds, OutputStream rawOut)
          throws Exception
  {
    init();
    ZipOutputStream zipOut;
    if (rawOut instanceof ZipOutputStream)
    {
      zipOut = (ZipOutputStream)rawOut;
    }
    else
    {
      zipOut = new ZipOutputStream(rawOut);
    }

    try
    {
      BDirectory root = (BDirectory)getSpace().findFile(getRootPath());
      if (root == null) return;
      for(String hostId : hostIds)
      {
        // Host ids that have no directory are skipped silently.
        BDirectory hostDir = (BDirectory)root.getNavChild(hostId);
        if (hostDir != null)
        {
          for(BIFile file : hostDir.listFiles())
          {
            if ("license".equals(file.getExtension()))
            {
              VendorLicense license = VendorLicense.make(file);
              ZipEntry entry = new ZipEntry("licenses/" +
                      license.getHostId() + "/" +
                      license.getLicenseName() + ".license");
              zipOut.putNextEntry(entry);
              writeLicense(license, zipOut);
              zipOut.closeEntry();
            }
          }
        }
      }
    }
    finally
    {
      if (!(rawOut instanceof ZipOutputStream))
      {
        try{zipOut.close();}
        catch(Exception e) {}
      }
    }
  }

  /////////////////////////////////////////////////////////////////
  // Utility
  /////////////////////////////////////////////////////////////////

  protected BDirectory getHostDirectory(String hostId)
  {
    return (BDirectory)getSpace().findFile(getRootPath().merge(hostId));
  }

  protected BDirectory makeHostDirectory(String hostId)
    throws Exception
  {
     return getSpace().makeDir(getRootPath().merge(hostId));
  }

  protected BFileSpace getSpace()
  {
    return licenseDbRoot.getFileSpace();
  }

  protected FilePath getRootPath()
  {
    return licenseDbRoot.getFilePath();
  }

  protected void init()
  {
  }

  protected void writeLicense(VendorLicense license, OutputStream outStream)
      throws Exception
  {
    XWriter writer = new XWriter(outStream);
    license.save(writer);
    // The writer is only flushed, never closed, so the zip entry or file stream stays open for the
    // caller to close.
    writer.flush();
  }
}
