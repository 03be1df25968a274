/*
 * Keeps alarms in a single file, alarm.adb, which an AlarmStore reads and writes under a directory
 * chosen when the database opens. doOpen finds or creates that directory from the platform
 * service, or from a station or home path when there is none. It then opens the store with a
 * capacity taken from the alarm service's BFileAlarmDbConfig, and deletes or renames a file that
 * fails to open before trying once more. doSave copies the file into a platform archive, and flush
 * and close pass through to the store, so open must come first. Capacity changes are appended to
 * an enabled data recovery service and replayed through dataRecoveryRestore; a service listener
 * keeps that service reference current.
 */
package com.tridium.alarm.db.file;

import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.archive.FileArchive;
import com.tridium.platform.npsdk.BSystemPlatformServiceNpsdk;
import com.tridium.platform.qnx.BSystemPlatformServiceQnx;
import com.tridium.sys.Nre;
import com.tridium.sys.resource.ResourceReport;
import com.tridium.sys.schema.Fw;
import com.tridium.sys.service.BServiceEvent;
import com.tridium.sys.service.ServiceListener;
import com.tridium.sys.service.ServiceManager;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmDbConfig;
import javax.baja.alarm.BAlarmService;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.BIDataRecoverySource;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Flat File alarm database implementation. This implementation
 * stores alarm information in a flat file.
 */
public class BFileAlarmDatabase
  extends BAlarmDatabase
  implements BIDataRecoverySource
{
  /**
   * Adds only synchronized to the inherited check, so the check takes this database's monitor, the
   * same lock the other synchronized methods here use.
   */
  @Override
  protected synchronized void assertOpen() { super.assertOpen(); }
  
  @Override()
  public AlarmDbConnection getDbConnection(Context cx) {
    // Only when FINE logging is on and the caller runs on the thread named "Nre:Engine" is a stack
    // trace logged so such callers can be found; the connection is returned either way.
    if(log.isLoggable(Level.FINE) && Thread.currentThread().getName().equals("Nre:Engine"))
    {
      // The exception is thrown and caught at once only to capture the current stack for the log
      // record.
      try { throw new AlarmException("BFileAlarmDatabase.getDbConnection called from Nre:Engine Thread"); }
      catch(AlarmException ae) { log.log(Level.FINE, "Potential Performance Degradation", ae); }
    }
    
    // Each call builds a new connection bound to this database and context; nothing is cached or
    // pooled here.
    return new FileAlarmDbConnection(this,cx);
  }
  
  @Override()
  public void doOpen()
    throws IOException
  {
    try
    {
      // The whole open sequence runs as a privileged action; an IOException raised inside arrives
      // wrapped in PrivilegedActionException and is unwrapped in the catch below.
      AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public Object run()
          throws IOException
        {
          // if db directory is not set, find the existing one in the platform or create a new one
          if(dbDir == null )
          {
            try
            {
              BSystemPlatformService plat = (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);
              // When the platform has an archive for the id "alarm", it is extracted before the
              // runtime directory for that id is looked up.
              if(plat.archiveEnabled(ARCHIVE_ID))
                plat.extractArchive(ARCHIVE_ID);
              String platPath =  plat.getRuntimeDirectory(ARCHIVE_ID);
              // The runtime path is resolved through the local "file:" space so the directory can
              // be found or made through it; the casts below assume its store is a
              // BLocalFileStore.
              BFileSpace fs = (BFileSpace)BOrd.make("file:").get();
              FilePath dbPath = new FilePath(platPath);
              BIFile checkDir = fs.findFile(dbPath);
              if(checkDir==null)
              {
                BDirectory dir = fs.makeDir(dbPath);
                dbDir = ((BLocalFileStore)dir.getStore()).getLocalFile();
              }
              else
                dbDir =((BLocalFileStore)checkDir.getStore()).getLocalFile();
              
            }
            catch(ServiceNotFoundException ex)
            {
              // Fallback paths, e.g. station "demo" gives <user home>/stations/demo/alarm, and
              // with no station <niagara home>/alarm.
              if(Sys.getStation() != null)
              {
                log.warning("No system platform service available, " +
                    "using station home directory for alarm database root.");
                dbDir = new File(Sys.getNiagaraUserHome().getAbsolutePath() + File.separatorChar + "stations"+ File.separatorChar +
                    Sys.getStation().getStationName() + File.separatorChar + "alarm");
              }
              else
              {
                log.warning("No system platform service available, " +
                    "using Niagara home directory for alarm database root.");
                dbDir = new File(Sys.getNiagaraHome().getAbsolutePath() + File.separatorChar +"alarm") ;
              }
            }
          }
          
          // The fallback directories may not exist yet, so they are created here, and an empty
          // alarm.adb is created if absent before the store opens it.
          if (!dbDir.exists())
            dbDir.mkdirs();
          alarmFile = new File(dbDir, "alarm.adb");
    
          // try to open the alarm file
          if (!alarmFile.exists())
            alarmFile.createNewFile();
    
          // At most two open attempts are made: the first failure with the file present deletes or
          // renames it and loops, while a second failure (errorCount 2), or a first failure with
          // no file, breaks out and lets the method carry on.
          int errorCount = 0;
    
          while(true)
          {
            try
            {
              // get capacity from the alarm service configuration
              BAlarmService alarmService = (BAlarmService)Sys.getService(BAlarmService.TYPE);
              BAlarmDbConfig cfg = alarmService.getAlarmDbConfig();
              if (cfg instanceof BFileAlarmDbConfig)
                capacity = ((BFileAlarmDbConfig)cfg).getCapacity();
        
              // open the alarm store
              alarmStore = new AlarmStore(alarmFile, capacity);
              alarmStore.open();
        
              break;
            }
            catch(Exception e1)
            {
              // problem encountered with alarm database
              errorCount++;
              BAlarmDatabase.log.log(Level.SEVERE, "Cannot open alarm database.", e1);
              // A failure from saveErrorDb or a failed delete throws IOException out of run, which
              // ends doOpen instead of retrying.
              if(alarmFile.exists() && (errorCount != 2))
              {
                boolean deleteAlarmDB = false;
                try
                {
                  BSystemPlatformService plat =
                      (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);
                  // On an NPSDK or QNX platform, or when there is no platform service, the bad
                  // file is deleted; on any other platform it is kept under a new name by
                  // saveErrorDb.
                  if (plat instanceof BSystemPlatformServiceNpsdk ||
                      plat instanceof BSystemPlatformServiceQnx)
                    deleteAlarmDB = true;
                }
                catch(ServiceNotFoundException ignore)
                {
                  deleteAlarmDB = true;
                }
                if (deleteAlarmDB)
                {
                  // attempt to delete old alarm database and
                  // try to open again
                  if(alarmFile.delete())
                  {
                    BAlarmDatabase.log.severe("Old alarm database deleted.");
                  }
                  else
                  {
                    throw new IOException("Unable to delete old alarm database.");
                  }
                }
                else
                {
                  // attempt to rename old alarm database - an
                  // empty alarm database will be created
                  File recoveryFile = saveErrorDb();
                  if(recoveryFile != null)
                  {
                    BAlarmDatabase.log.log(Level.SEVERE, "Old alarm database saved as " + recoveryFile.getAbsolutePath() + ".");
                  }
                  // go through the loop again
                }
              }
              else
              {
                // stop retrying and continue
                break;
              }
            }
          } // END while(true)
          
          // Records the alarm service's ord in session once the store step is done; this lookup
          // throws if the alarm service is absent.
          alarmServiceOrd = Sys.getService(BAlarmService.TYPE).getOrdInSession();
          try
          {
            // The service is kept only when enabled; a null field turns off the recovery append in
            // setCapacity.
            dataRecoveryService = (BIDataRecoveryService)Sys.getService(BIDataRecoveryService.TYPE);
            if (!dataRecoveryService.isEnabled())
              dataRecoveryService = null;
          }
          catch (ServiceNotFoundException e1)
          {
            // no data recovery service available
          }       
          // The service manager is fetched inside its own privileged action, and the listener is
          // added so later adds or removals of the data recovery service update the field.
          ServiceManager serviceManager = (ServiceManager)AccessController.doPrivileged(new PrivilegedAction() 
          {
            public Object run()
            {
              return Nre.getServiceManager();
            }
          });       
          serviceManager.addServiceListener(serviceListener);
        
          return null;
        }
      });
    } catch (PrivilegedActionException e){
      // The cast relies on IOException being the only checked exception the action throws.
      throw (IOException)e.getException();
    }
  }
  
  /**
   * Counts entries in dbDir whose names contain "error" and refuses once three are found, then
   * renames alarm.adb to the first free name among alarm_error.adb, alarm_error2.adb,
   * alarm_error3.adb and so on.
   */
  private File saveErrorDb() throws IOException
  {
      String[] dbFiles = dbDir.list();
      int count = 0;
      for(int i=0; i<dbFiles.length; i++)
      {
          if(dbFiles[i].indexOf("error") != -1)
        count++;
          if(count == 3)
        throw new IOException("Cannot create recovery file.  " + count + " recovery files already exist.");
      }

      File renameFile = new File(dbDir, "alarm_error.adb");
      if(renameFile.exists())
      {
          // Numbering starts at 2 because the unnumbered name is taken; e.g. with alarm_error.adb
          // and alarm_error2.adb present, the loop settles on alarm_error3.adb.
          int index = 2;
          while(renameFile.exists())
          {
              renameFile = new File(dbDir, "alarm_error" + index + ".adb");
              index++;
          }
      }
    
      // After a successful rename alarmFile still points at alarm.adb, which no longer exists, so
      // the next open attempt starts from an empty file.
      if(!alarmFile.renameTo(renameFile))
          throw new IOException("Unable to create recovery file.");
      else
          return renameFile;
  }
  
  @Override()
  public void doSave()
    throws IOException
  {
    try
    {
      // Returns without writing when the platform has archiving off for the id "alarm"; otherwise
      // the alarm file is written into a new archive for that id.
      BSystemPlatformService plat = (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);
      if (!plat.archiveEnabled(ARCHIVE_ID))
        return;
      
      try
      {
        AccessController.doPrivileged(new PrivilegedExceptionAction()
        {
          public Object run()
            throws IOException
          {
            // write alarm archive file
            FileArchive archive = plat.createFileArchive(ARCHIVE_ID);
            String dbDirPath = dbDir.getAbsolutePath();
            // The +1 skips the path separator: dbDir /x/alarm and file /x/alarm/alarm.adb give the
            // entry name "alarm.adb".
            String relPath = alarmFile.getAbsolutePath().substring(dbDirPath.length() + 1);
            archive.writeFile(alarmFile, relPath);
            archive.close();
            return null;
          }
        });
      }
      catch(PrivilegedActionException e)
      {
        throw (IOException)e.getException();
      }
    }
    catch (ServiceNotFoundException ex)
    {
      // Unlike doOpen, a missing platform service is an error here and is reported as an
      // IOException.
      log.severe("No system platform service available, cannot create alarm " +
                "archive file.");
          throw new IOException("Could not create alarm archive file.");
    }
  }
  
  @Override()
  public void doFlush()
    throws IOException
  {
    // Uses alarmStore directly, so it needs a prior successful open; after doClose the field is
    // null.
    alarmStore.flush();
  }
  
  @Override()
  public void doClose()
  {
    // The store is dropped after closing, so GET_ALARM_STORE in fw returns null until the next
    // open.
    alarmStore.close();
    alarmStore = null;
  }
  
  @Override()
  public void updateConfig(BAlarmDbConfig config,Property p)
    throws AlarmException
  {
    // process property update from BAlarmService
    if (config instanceof BFileAlarmDbConfig)
    {
      // Only a change to the capacity property of a file config is acted on; other properties and
      // other config types are ignored, and an IOException is rewrapped as AlarmException.
      if (p.equals(BFileAlarmDbConfig.capacity))
            try
      {
        setCapacity(((BFileAlarmDbConfig)config).getCapacity());
      }
            catch ( IOException ioe )
      {
              throw new AlarmException( "Cannot update alarm database capacity.", ioe );
            }
    }
  }
  /**
   * Set database capacity */
  public void setCapacity(int newCapacity)
    throws IOException
  {
    // An unchanged value returns early, so no recovery record is written for it.
    if (capacity == newCapacity)
      return;
    // The change is appended under the key "capacity" as an encoded CapacityChange before the
    // field is updated; with no enabled service nothing is recorded.
    if (dataRecoveryService != null) dataRecoveryService.append(this, BString.make(CAPACITY), new DataRecoveryAlarmEvent.CapacityChange(newCapacity).encode());
    capacity = newCapacity;
    
    if ( !isOpen() )
      // Capacity change will be written to the database when it opens.
      return;
    
    // The store takes the new limit and then trims to it, so lowering capacity can remove stored
    // records.
    alarmStore.setCapacity( capacity );
    alarmStore.trimToCapacity();
  }     
  
  /////////////////////////////////////////////////////////////////
  // Data Recovery
  /////////////////////////////////////////////////////////////////   
  
  public void dataRecoveryRestoreComplete() 
  {
    // Do nothing 
  }

  /**
   * Decodes the record bytes into an event and executes it against this database; a null event in
   * the handler means decoding failed, otherwise execution did, and the exception is rethrown
   * after logging.
   */
  public boolean dataRecoveryRestore(IDataRecoveryRecord dataRecoveryRecord) throws Exception
  {
    DataRecoveryAlarmEvent event = null;
    try
    {
      event = DataRecoveryAlarmEvent.make(dataRecoveryRecord.getData());
      event.execute(this);
      if (dataRecoveryLog.isLoggable(Level.FINE))
        dataRecoveryLog.fine("Restored alarm event " + event);
      return true;
    } 
    catch (Exception e)
    {
      if (event == null)
        dataRecoveryLog.log(Level.SEVERE, "Could not restore event", e);
      else
        dataRecoveryLog.log(Level.SEVERE, "Could not restore event " + event, e);
      throw e;
    } 
  }

  /**
   * One pass groups records by event code, summing count and bytes; totalEvents is incremented
   * before decoding, so records that fail to decode are still counted in the title but in no row.
   */
  public void dataRecoverySpy(final SpyWriter out, final Iterator<IDataRecoveryRecord> iterator) throws Exception
  {
    HashMap<Integer, DataRecoveryAlarmSpyData> map = new HashMap<Integer, DataRecoveryAlarmSpyData>(); // eventCode => spy data
    int totalEvents = 0;

    while (iterator.hasNext())
    {
      try
      {
        totalEvents++;
        IDataRecoveryRecord record = iterator.next();

        DataRecoveryAlarmEvent event = DataRecoveryAlarmEvent.make(record.getData());

        DataRecoveryAlarmSpyData data;
        Integer eventCode = event.getEventCode();
        // The first record of a code creates an entry with count 1; later ones call addEvent,
        // which changes the same object and returns it, so the put stores the same reference
        // again.
        if ((data = map.get(eventCode)) == null)
          map.put(eventCode, new DataRecoveryAlarmSpyData(record.getData().length));
        else
          map.put(eventCode, data.addEvent(record.getData().length));
      } 
      catch (Exception e)
      {
        e.printStackTrace();
      }
    } // end while

    Iterator<Integer> keys = map.keySet().iterator();
    DataRecoveryAlarmSpyData data;

    String title = totalEvents + " Alarm Events Recently Recorded in Data Recovery";
    out.startTable(true);
    out.trTitle(title, 4);
    out.w("<tr><th>Event</th><th>Occurrences</th><th>Total Bytes</th><th>Avg Bytes</th></tr>\n");
    // Rows follow HashMap key order, which is not sorted by event code.
    while (keys.hasNext())
    {
      try
      {
        Integer eventCode = keys.next();
        data = map.get(eventCode);
        String eventType;
        // An unknown code throws, is caught below and only printed, so that row is left out of the
        // table.
        switch(eventCode.intValue())
        {
          case 0:
            eventType = "Append";
            break;
          case 1:
            eventType = "Update";
            break;
          case 2:
            eventType = "ClearAll";
            break;
          case 3:
            eventType = "ClearOld";
            break;
          case 4:
            eventType = "ClearRecord";
            break;
          case 5:
            eventType = "CapacityChange";
            break;
          default:
            throw new IllegalStateException("Unknown alarm event code: '" + eventCode + "'");
        } 
        // The average casts to double to avoid integer division: 3 occurrences totalling 250 bytes
        // give 83.333….
        out.tr(eventType, "" + data.occurances, "" + data.totalBytes, (data.totalBytes / (double)data.occurances) + "");
      } 
      catch (Exception e)
      { 
        e.printStackTrace();
      } 
    } 
    out.endTable();

  } 

  ////////////////////////////////////////////////////////////////////
  // DataRecoveryAlarmSpyData 
  ////////////////////////////////////////////////////////////////////
  private class DataRecoveryAlarmSpyData { 
    /**
     * The -1 starting values are never seen, since the constructor sets both fields to a first
     * event.
     */
    int occurances = -1;
    int totalBytes = -1;
    public DataRecoveryAlarmSpyData(int bytes) { occurances = 1; totalBytes = bytes; }   
    public DataRecoveryAlarmSpyData addEvent(int bytes) { occurances++; totalBytes += bytes; return this; }   
  }               
  
  /**
   * Returns the Data Recovery service IFF it exists and is enabled */
  private BIDataRecoveryService getDataRecoveryService()
  {
    // A found and enabled service is cached; when none is found or it is disabled the field stays
    // null and the lookup is repeated on the next call.
    if(dataRecoveryService == null)
    {
      try
      {
        dataRecoveryService = (BIDataRecoveryService)Sys.getService(BIDataRecoveryService.TYPE);
        if (!dataRecoveryService.isEnabled()) 
          dataRecoveryService = null;
      } 
      catch (ServiceNotFoundException se)   
      { 
        dataRecoveryService = null; 
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    return dataRecoveryService;
  }
  
  /**
   * Replaces the cached service when a data recovery service is added, dropping it again if
   * disabled, and clears it on removal; events for other service types are ignored.
   */
  private final ServiceListener serviceListener = new ServiceListener()
  {
    public void serviceEvent(BServiceEvent event)
    {
      if (event.getServiceType().is(BIDataRecoveryService.TYPE)) 
      {
        // 0: service added, 1: service removed
        if (event.getId() == 0) 
        {
          dataRecoveryService = (BIDataRecoveryService)event.getService();
          if (!dataRecoveryService.isEnabled()) 
            dataRecoveryService = null;
        } 
        else if (event.getId() == 1) 
        {
          dataRecoveryService = null; 
        }
      } 
    } 
    public String toString()
    {
      return "ServiceListener for AlarmService";
    }
  };

  ///////////////////////////////////////////////////////////////////////
  // Force Writable
  ///////////////////////////////////////////////////////////////////////
  
  @Override()
  public final Object fw(final int x, final Object a, final Object b,
  final Object c, final Object d)
  {
    // RR reports resources and then still falls through to the superclass via break.
    // GET_ALARM_STORE returns the store directly, which is null when closed.
    switch (x)
    {
      // For RR the first argument is cast to ResourceReport and this database's units are added
      // under "alarm".
      case Fw.RR:
        // Add to the resource report the number of
        // resource units consumed by this object.
        final ResourceReport r = (ResourceReport)a;
        r.add("alarm", countResourceUnits());

        break;
      case Fw.GET_ALARM_STORE:
        return alarmStore;     
    } // end switch

    return super.fw( x, a, b, c, d );
  }

  /////////////////////////////////////////////////////////////////////////////
  // Resource Reporting           
  /////////////////////////////////////////////////////////////////////////////
  
  private int countResourceUnits()
  {
      // Units equal the configured capacity, not the number of records currently stored.
      return capacity;
  }
  
  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  private static final BOrd ordInSession = BOrd.make("alarm:");
  private static final String CAPACITY = "capacity";
  private static final String ARCHIVE_ID = "alarm";
  
  /**
   * Used until doOpen reads the configured value; note the config class defaults to 500.
   */
  private int capacity = 10000; // default max records to retain
  /**
   * A null value makes doOpen search the platform or fallback paths for the directory.
   */
  private File dbDir = null;  // alarm database directory
  private File alarmFile = null;    // alarm database
  /**
   * Null until doOpen creates it and null again after doClose.
   */
  private AlarmStore alarmStore = null; // wraps the alarm database

  private BOrd alarmServiceOrd = null;
  /**
   * Null means no enabled service; doOpen, the service listener and getDataRecoveryService all
   * write it.
   */
  private BIDataRecoveryService dataRecoveryService = null;
  private static final Logger dataRecoveryLog = Logger.getLogger("alarm.dataRecovery");

//////////////////////////////////////////////////////////////////////////
//Test harness
//////////////////////////////////////////////////////////////////////////
  public static void main(String[] args) throws Exception
  {
    try
    {
      // Only the argument "o" does anything, opening and closing a fresh instance; with no
      // argument the index error is caught and printed.
      String cmd = args[0];
      if (cmd.equals("o"))
      {
              BFileAlarmDatabase db = new BFileAlarmDatabase();        
              db.open();
              System.out.println("Done.");
              db.close();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public Type getType() { return TYPE; }
  /**
   * Loads this class's Type once, when the class initializes; getType returns it.
   */
  public static final Type TYPE = Sys.loadType(BFileAlarmDatabase.class);
}
