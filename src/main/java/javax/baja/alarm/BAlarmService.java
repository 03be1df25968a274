package javax.baja.alarm;

import com.tridium.alarm.BIUpdatableAlarmSource;
import com.tridium.alarm.db.file.BFileAlarmDatabase;
import com.tridium.alarm.db.file.BFileAlarmDbConfig;
import com.tridium.sys.schema.Fw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * BAlarmService holds the alarm classes and the alarm database of the
 * station, and runs the alarm work (routing, acks, returns to normal)
 * on its own queue.
 */
public class BAlarmService
  extends BComponent
  implements BIService, BIAlarmClassFolder
{

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  /** The configuration of the alarm database. */
  public static final Property alarmDbConfig = newProperty(0, new BFileAlarmDbConfig(), null);
  public BAlarmDbConfig getAlarmDbConfig() { return (BAlarmDbConfig)get(alarmDbConfig); }
  public void setAlarmDbConfig(BAlarmDbConfig v) { set(alarmDbConfig, v, null); }

  /** If true, queued routings of the same alarm are merged whatever their state. */
  public static final Property coalesceAlarms = newProperty(0, false, null);
  public boolean getCoalesceAlarms() { return getBoolean(coalesceAlarms); }
  public void setCoalesceAlarms(boolean v) { setBoolean(coalesceAlarms, v, null); }

  /** The class of alarms whose class is not found. */
  public static final Property defaultAlarmClass = newProperty(0, new BAlarmClass(), null);
  public BAlarmClass getDefaultAlarmClass() { return (BAlarmClass)get(defaultAlarmClass); }
  public void setDefaultAlarmClass(BAlarmClass v) { set(defaultAlarmClass, v, null); }

  /** Route an alarm through its alarm class. */
  public static final Action routeAlarm = newAction(Flags.HIDDEN, new BAlarmRecord(), null);
  /**
   * This action is not ASYNC and post does not queue it, so routing runs on the caller's thread.
   */
  public void routeAlarm(BAlarmRecord alarm) { invoke(routeAlarm, alarm, null); }

  /** Acknowledge an alarm, through its source; runs on the alarm queue. */
  public static final Action ackAlarm = newAction(Flags.HIDDEN | Flags.ASYNC, new BAlarmRecord(), null);
  public void ackAlarm(BAlarmRecord alarm) { invoke(ackAlarm, alarm, null); }

  /** Re-route the open unacked alarms that are due for escalation; run periodically on the alarm queue. */
  public static final Action escalateAlarms = newAction(Flags.HIDDEN | Flags.ASYNC, null);
  public void escalateAlarms() { invoke(escalateAlarms, null, null); }

  /** Fired with alarm records that sources report to the service; each is counted in its class. */
  public static final Topic alarm = newTopic(0, null);
  /**
   * Counted before the topic fires, so subscribers see class counts that include this event.
   */
  public void fireAlarm(BAlarmRecord event) { count(lookupAlarmClass(event.getAlarmClass()), event); fire(alarm, event, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmService.class);

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /**
   * Start the alarm queue and open the alarm database.
   */
  public void serviceStarted()
    throws Exception
  {
    // The worker drains queue; acks and escalation checks wait in it until the worker starts.
    worker = new Worker(queue);
    worker.start("Alarm:Queue");
    // The database is made on first use here, so a config that is not the file kind throws
    // AlarmException and the service fails to start.
    getAlarmDb().open();
  }

  /**
   * Stop the alarm queue and close the alarm database.
   */
  public void serviceStopped()
    throws Exception
  {
    // The queue stops first, so queued work does not run against a closed database.
    if (worker != null) worker.stop();
    worker = null;
    if (db != null) db.close();
  }

  /**
   * Check the open alarms for escalation periodically while running.
   */
  public void started()
    throws Exception
  {
    super.started();
    // Every ESCALATION_PERIOD (10 s) escalateAlarms is invoked, and post puts it on the alarm
    // queue.
    escalationTicket = Clock.schedulePeriodically(this, ESCALATION_PERIOD, escalateAlarms, null);
  }

  /**
   * Stop the escalation check.
   */
  public void stopped()
    throws Exception
  {
    // If started never ran, the field still holds the expired ticket, so cancel can be called.
    escalationTicket.cancel();
    super.stopped();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // Only a change of the config itself reaches the database, and only once the database exists.
    // Each property of the config is then applied in turn.
    if (p != alarmDbConfig || db == null) return;
    BAlarmDbConfig config = getAlarmDbConfig();
    for (Property cp : config.getPropertiesArray()) db.updateConfig(config, cp);
  }

  /**
   * True if alarms cannot be stored: the database is not open.
   */
  public boolean isFault()
  {
    // A database not made yet also counts as a fault.
    return db == null || !db.isOpen();
  }

////////////////////////////////////////////////////////////////
// Alarms
////////////////////////////////////////////////////////////////

  /**
   * Get the alarm database, made from the configuration.
   */
  public synchronized BAlarmDatabase getAlarmDb()
  {
    // Synchronized so concurrent callers get the same instance.
    if (db == null)
    {
      // Checked only while no database exists, so a later config change does not replace db.
      if (!(getAlarmDbConfig() instanceof BFileAlarmDbConfig))
        throw new AlarmException("No alarm database for " + getAlarmDbConfig().getType());
      db = new BFileAlarmDatabase();
    }
    return db;
  }

  /**
   * Find the alarm class of the given name among the classes and
   * class folders of this service; the default alarm class if no
   * class has that name.
   */
  public BAlarmClass lookupAlarmClass(String name)
  {
    // The search is depth-first in child order, and the first class with the name wins. A class in
    // an earlier folder shadows one of the same name that comes later, even one directly under the
    // service.
    BAlarmClass c = find(this, name);
    return c != null ? c : getDefaultAlarmClass();
  }

  private static BAlarmClass find(BComponent folder, String name)
  {
    for (BComponent kid : folder.getChildComponents())
    {
      if (kid instanceof BAlarmClass && kid.getName().equals(name)) return (BAlarmClass)kid;
      if (kid instanceof BIAlarmClassFolder)
      {
        BAlarmClass c = find(kid, name);
        if (c != null) return c;
      }
    }
    return null;
  }

  /**
   * Route the alarm to its class, or to the default class, and count
   * it there.
   */
  public void doRouteAlarm(BAlarmRecord rec)
  {
    BAlarmClass c = lookupAlarmClass(rec.getAlarmClass());
    // Counted before routing, so the counts include the record even if the class's routing throws.
    count(c, rec);
    c.routeAlarm(rec);
  }

  /**
   * Acknowledge the alarm through its source, which routes the acked
   * record; if the source is gone the record is acked and routed here.
   */
  public void doAckAlarm(BAlarmRecord rec)
  {
    BObject src = resolveSource(rec);
    // The source acks and routes the record itself, so routing it here as well would route it
    // twice.
    if (src instanceof BIAlarmSource)
    {
      ((BIAlarmSource)src).ackAlarm(rec);
      return;
    }
    // An ack time already set is kept, and acking clears the ack requirement.
    if (rec.getAckTime().isNull()) rec.setAckTime(Clock.time());
    rec.setAckState(BAckState.acked);
    rec.setAckRequired(false);
    rec.setLastUpdate(BAbsTime.now());
    doRouteAlarm(rec);
  }

  /**
   * Hand an updated alarm to its source, if the source takes updates.
   */
  public void doRouteToSource(BAlarmRecord rec)
  {
    BObject src = resolveSource(rec);
    if (src instanceof BIUpdatableAlarmSource) ((BIUpdatableAlarmSource)src).updateAlarm(rec);
  }

  private static BObject resolveSource(BAlarmRecord rec)
  {
    // No ords means no source. A resolve that throws is logged at FINE and treated the same as a
    // missing source.
    if (rec.getSource().size() == 0) return null;
    try
    {
      return rec.getSource().get(0).get();
    }
    catch (Exception e)
    {
      logger.log(Level.FINE, "Alarm source not found: " + rec.getSource(), e);
      return null;
    }
  }

  /**
   * Acks and escalation checks run on the alarm queue.
   */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Other actions post as usual. These two go on the alarm queue, and no future is returned for
    // them.
    if (action != ackAlarm && action != escalateAlarms) return super.post(action, arg, cx);
    queue.enqueue(new Invocation(this, action, arg, cx));
    return null;
  }

////////////////////////////////////////////////////////////////
// Counts
////////////////////////////////////////////////////////////////

  /**
   * Move the total, open, in alarm and unacked counts of the class
   * by the change of the record from its last counted state (or its
   * stored state, if not counted since the start) to its state now.
   */
  private synchronized void count(BAlarmClass c, BAlarmRecord rec)
  {
    // The entry is removed first, so a record that is no longer open leaves counted. Its next
    // routing is then counted against the store.
    int[] was = counted.remove(rec.getUuid());
    // On the first sighting since start, the stored record is the baseline, so routing a stored
    // alarm again does not add it twice. For example, a new unacked offnormal alarm gives
    // {1,1,1,1} against {0,0,0,0}. Once acked and normal, it gives {1,0,0,0}, which lowers open,
    // in alarm and unacked by one each.
    if (was == null) was = stored(rec.getUuid());
    int[] now = state(rec);
    c.setTotalAlarmCount(c.getTotalAlarmCount() + now[0] - was[0]);
    c.setOpenAlarmCount(c.getOpenAlarmCount() + now[1] - was[1]);
    c.setInAlarmCount(c.getInAlarmCount() + now[2] - was[2]);
    c.setUnackedAlarmCount(c.getUnackedAlarmCount() + now[3] - was[3]);
    // Only open records are kept, so counted holds at most the open alarms.
    if (now[1] == 1) counted.put(rec.getUuid(), now);
  }

  /**
   * The counts of a record: one in total, and one each if open, in
   * alarm and unacked; an acked alert is stored as normal.
   */
  private static int[] state(BAlarmRecord rec)
  {
    // && binds before ||: the record is normal if its state is normal, or if it is an acked alert.
    // An unacked alert counts as in alarm.
    boolean normal = rec.isNormal() || rec.getSourceState() == BSourceState.alert && rec.isAcknowledged();
    return new int[] { 1, normal && rec.isAcknowledged() ? 0 : 1, normal ? 0 : 1,
                       rec.getAckState() == BAckState.unacked ? 1 : 0 };
  }

  /**
   * The counts of the stored record, or none if it is not stored.
   */
  private int[] stored(BUuid uuid)
  {
    // Without an open database every record counts as new.
    if (db == null || !db.isOpen()) return new int[4];
    try (AlarmDbConnection conn = db.getDbConnection(null))
    {
      BAlarmRecord rec = conn.getRecord(uuid);
      // An unknown uuid gives zeros, so the record adds one to the total.
      return rec == null ? new int[4] : state(rec);
    }
    catch (IOException e)
    {
      throw new AlarmException("Cannot read alarm " + uuid, e);
    }
  }

////////////////////////////////////////////////////////////////
// Escalation
////////////////////////////////////////////////////////////////

  /**
   * Route each open unacked alarm again through its class, marked with
   * the highest enabled escalation level whose delay has passed since
   * the alarm's time, if that level is above the one it has.
   */
  public void doEscalateAlarms()
    throws IOException
  {
    List<BAlarmRecord> recs = new ArrayList<>();
    try (AlarmDbConnection conn = getAlarmDb().getDbConnection(null);
         Cursor<BAlarmRecord> c = conn.getOpenAlarms())
    {
      // Copies are taken so the records can be changed after the connection closes.
      while (c.next())
        if (c.get().getAckState() == BAckState.unacked) recs.add((BAlarmRecord)c.get().newCopy(true));
    }
    for (BAlarmRecord rec : recs)
    {
      BAlarmClass c = lookupAlarmClass(rec.getAlarmClass());
      // Age runs from the alarm's timestamp, not from its last update.
      long age = Clock.millis() - rec.getTimestamp().getMillis();
      // Levels are tried from the highest down. For example, with all levels enabled at delays of
      // 5, 10 and 15 minutes, an age of 12 minutes gives level 2.
      String level =
        c.getEscalationLevel3Enabled() && age >= c.getEscalationLevel3Delay().getMillis() ? BAlarmClass.LEVEL_3 :
        c.getEscalationLevel2Enabled() && age >= c.getEscalationLevel2Delay().getMillis() ? BAlarmClass.LEVEL_2 :
        c.getEscalationLevel1Enabled() && age >= c.getEscalationLevel1Delay().getMillis() ? BAlarmClass.LEVEL_1 : "";
      // Level names are compared as strings. "" sorts below any name, so an unescalated alarm goes
      // on, and one already at this level or higher is skipped.
      if (level.compareTo(rec.getAlarmData().gets(BAlarmClass.ESCALATED, "")) <= 0) continue;
      rec.addAlarmFacet(BAlarmClass.ESCALATED, BString.make(level));
      // Routed at once on the alarm queue, so an ack queued before this check is stored after it.
      c.doRouteAlarm(rec);
    }
  }

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  /**
   * 601: the alarm queue. 501: check the licensed limit of the given
   * name; returns null within the limit, else the fault text.
   */
  public Object fw(int x, Object a, Object b, Object c, Object d)
  {
    if (x == Fw.GET_ALARM_QUEUE) return queue;
    if (x == 501) return checkLimit((String)a);
    return super.fw(x, a, b, c, d);
  }

  private String checkLimit(String name)
  {
    try
    {
      Feature f = Sys.getLicenseManager().checkFeature("tridium", "alarm");
      // A missing limit reads as -1, which means no limit.
      int limit = f.geti(name, -1);
      // Console recipients are counted at any depth under the service.
      int used = count(this, Sys.getType("alarm:ConsoleRecipient"));
      // Reaching the limit is allowed; only going past it is a fault. For example, a limit of 5
      // with 5 used returns null.
      if (limit >= 0 && used > limit) return "Licensed limit " + name + " of " + limit + " exceeded (" + used + ")";
      return null;
    }
    catch (Exception e)
    {
      // Any failure, a missing feature included, returns fault text instead of throwing.
      return "Not licensed for " + name + ": " + e.getMessage();
    }
  }

  private static int count(BComponent c, Type type)
  {
    int n = 0;
    for (BComponent kid : c.getChildComponents())
      n += (kid.getType().is(type) ? 1 : 0) + count(kid, type);
    return n;
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("alarm.png");

  /** Log of the alarm framework. */
  public static final Logger logger = Logger.getLogger("alarm");

  /** How often open alarms are checked for escalation. */
  private static final BRelTime ESCALATION_PERIOD = BRelTime.make(10000L);

  private final Queue queue = new Queue(10000);
  /**
   * Guarded by count's lock. It maps each open record's uuid to its last counted state.
   */
  private final Map<BUuid, int[]> counted = new HashMap<>();
  private Worker worker;
  private Clock.Ticket escalationTicket = Clock.expiredTicket;
  private BAlarmDatabase db;
}
