package javax.baja.alarm;

import com.tridium.alarm.db.BAckPendingAlarmTable;
import com.tridium.alarm.db.BAlarmDbQueryResult;
import com.tridium.alarm.db.BOpenAlarmTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.bql.BqlQuery;
import javax.baja.bql.Queryable;
import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.space.BSpace;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmDatabase is the base of the stores of alarm records; it is
 * the space that "alarm:" resolves to. Its security is that of the
 * alarm service.
 */
public abstract class BAlarmDatabase
  extends BSpace
  implements BIProtected, Queryable
{
  /**
   * Every subclass shares the space name "alarm" and the "alarm:" ord.
   */
  protected BAlarmDatabase()
  {
    super("alarm", null, BOrd.make("alarm:"));
  }

////////////////////////////////////////////////////////////////
// Connection and configuration
////////////////////////////////////////////////////////////////

  /**
   * Get a connection to the database.
   */
  public abstract AlarmDbConnection getDbConnection(Context cx);

  /**
   * Apply a change of a property of the configuration.
   */
  public abstract void updateConfig(BAlarmDbConfig config, Property p)
    throws AlarmException;

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  public final synchronized void open()
    throws IOException
  {
    // Repeated opens are ignored. The flag is set only after doOpen returns, so a failed doOpen
    // leaves the database closed and a later open tries again.
    if (open) return;
    doOpen();
    open = true;
  }

  public final synchronized void close()
  {
    if (!open) return;
    // The flag drops before doClose runs, so assertOpen already rejects new work while the store
    // closes.
    open = false;
    doClose();
  }

  public void flush()
    throws IOException
  {
    // Flushing a closed database does nothing; save, by contrast, calls doSave in any state.
    if (open) doFlush();
  }

  public void save()
    throws IOException
  {
    doSave();
  }

  public boolean isOpen() { return open; }

  /**
   * Throw AlarmException if the database is not open.
   */
  protected void assertOpen()
  {
    if (!open) throw new AlarmException("Alarm database is not open");
  }

  /** Open the store; a database without a local store has nothing to open. */
  public void doOpen() throws IOException {}

  /** Close the store; a database without a local store has nothing to close. */
  public void doClose() {}

  /** Write pending changes; a database without a local store has none. */
  public void doFlush() throws IOException {}

  /** Save a copy of the store; a database without a local store has none. */
  public void doSave() throws IOException {}

////////////////////////////////////////////////////////////////
// Alarms
////////////////////////////////////////////////////////////////

  /**
   * Return every open alarm of the record's source to normal, taking
   * the record's normal time, ack requirement and data, and route
   * them; if the source has no open alarm the record itself is routed.
   */
  public void toNormal(BAlarmRecord record)
  {
    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    List<BAlarmRecord> recs = new ArrayList<>();
    try (AlarmDbConnection conn = getDbConnection(null);
         Cursor<BAlarmRecord> c = conn.getOpenAlarmsForSource(record.getSource()))
    {
      // Alert records are left as they are. The others are copied so they can be changed and
      // routed after the cursor and connection close.
      while (c.next())
        if (c.get().getSourceState() != BSourceState.alert) recs.add((BAlarmRecord)c.get().newCopy(true));
    }
    catch (IOException e)
    {
      throw new AlarmException("Cannot read open alarms of " + record.getSource(), e);
    }

    for (BAlarmRecord rec : recs)
    {
      rec.setAlarmClass(record.getAlarmClass());
      rec.setNormalTime(record.getNormalTime());
      rec.setSourceState(BSourceState.normal);
      // The ack requirement only widens: an open alarm that needed an ack keeps needing it.
      rec.setAckRequired(rec.getAckRequired() || record.getAckRequired());
      rec.setAlarmData(BFacets.make(rec.getAlarmData(), record.getAlarmData()));
      // A new ack requirement forces unacked even on an alarm that was acked before, unlike
      // setAckRequired alone.
      if (record.getAckRequired()) rec.setAckState(BAckState.unacked);
    }
    // With no open alarm to return, the record itself is routed, so recs is never empty at the
    // fireToNormal step.
    if (recs.isEmpty()) recs.add(record);

    for (BAlarmRecord rec : recs) service.routeAlarm(rec);

    // tell an alarm extension source its normal time
    if (record.getSource().size() > 0)
    {
      BObject src = record.getSource().get(0).get();
      // Only the first ord is resolved, and the extension is told about the last routed record.
      if (src instanceof BAlarmSourceExt) ((BAlarmSourceExt)src).fireToNormal(recs.get(recs.size() - 1));
    }
  }

  /**
   * Answer a query of the database: from "openAlarms" or
   * "ackPendingAlarms" it runs over those tables, else over all records.
   */
  public BObject bqlQuery(OrdTarget base, OrdQuery query)
  {
    // The table name comes from the first "from <word>", with the keyword matched in any case. For
    // example, "select * from openAlarms where ..." gives "openAlarms". With no match, from is
    // empty and all records are queried.
    Matcher m = FROM.matcher(query.getBody());
    String from = m.find() ? m.group(1) : "";
    // The table names are compared case-sensitively, so "OpenAlarms" falls through to the query
    // over all records.
    if (from.equals("openAlarms")) return new BOpenAlarmTable(this).bqlQuery(base, query);
    if (from.equals("ackPendingAlarms")) return new BAckPendingAlarmTable(this).bqlQuery(base, query);
    return new BAlarmDbQueryResult(this, (BqlQuery)query);
  }

  private static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\s+(\\w+)");

////////////////////////////////////////////////////////////////
// Security
////////////////////////////////////////////////////////////////

  private BAlarmService service()
  {
    return (BAlarmService)Sys.getService(BAlarmService.TYPE);
  }

  /**
   * Permissions and category masks come from the alarm service, which must be registered for these
   * checks to run.
   */
  public BPermissions getPermissions(Context cx) { return service().getPermissions(cx); }

  /**
   * Reading alarms needs operator read, not admin read.
   */
  public boolean canRead(OrdTarget target) { return getPermissions(target.getContext()).hasOperatorRead(); }

  public boolean canWrite(OrdTarget target) { return getPermissions(target.getContext()).hasOperatorWrite(); }

  public boolean canInvoke(OrdTarget target) { return getPermissions(target.getContext()).hasOperatorInvoke(); }

  public BCategoryMask getAppliedCategoryMask() { return service().getAppliedCategoryMask(); }

  public BCategoryMask getCategoryMask() { return service().getCategoryMask(); }

  /** Log of the alarm databases. */
  public static final Logger log = Logger.getLogger("alarm.database");

  private boolean open;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmDatabase.class);
}
