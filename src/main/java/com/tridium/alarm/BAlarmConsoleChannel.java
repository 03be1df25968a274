package com.tridium.alarm;

import com.tridium.alarm.fox.FoxAlarmCodec;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.NiagaraStation;
import com.tridium.sys.schema.Fw;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Queue;

/**
 * Fox Channel for Alarm profile.
 */
@SuppressWarnings("WeakerAccess")
public class BAlarmConsoleChannel
  extends BFoxChannel
  implements BiConsumer<BConsoleRecipient, BAlarmRecord>
{
  /**
   * Posted invocations of this action are redirected by post() to a queue obtained from the alarm
   * service. They run doRouteAlarmAcks() over whatever ackQueue holds at that moment.
   */
  public static final Action routeAlarmAcks = newAction(4, null);
  public void routeAlarmAcks() { invoke(routeAlarmAcks, null, null); }

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAlarmConsoleChannel.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BAlarmConsoleChannel()
  {
    this("alarmui");
  }

  protected BAlarmConsoleChannel(String logName)
  {
    super(logName);
  }

////////////////////////////////////////////////////////////////
// Worker
////////////////////////////////////////////////////////////////

  private void startWorker()
  {
    synchronized(workerMonitor)
    {
      // There is at most one worker per channel. None is started without a connection or when the
      // connection's target is a NiagaraStation.
      if(worker == null && getConnection() != null && !getConnection().getConnectionTarget(NiagaraStation.class).isPresent())
      {
        worker = new Worker();
        worker.start();
        if(isTraceOn())
        {
          trace("Started alarm console channel worker");
        }
      }
    }
  }

  private void stopWorker()
  {
    synchronized(workerMonitor)
    {
      if(worker != null)
      {
        // Kill before clearing the field: it clears isAlive and interrupts the sleep, so the old
        // thread leaves its loop.
        worker.kill();
        worker = null;
        if(isTraceOn())
        {
          trace("Stopped alarm console channel worker");
        }
      }
    }
  }

  public void stopped()
    throws Exception
  {
    // Each recipient is unregistered once here, whatever its registration count. The map is then
    // emptied so later unregister calls find no entry.
    stopWorker();
    synchronized(workerMonitor)
    {
      registeredConsoleRecipients.forEach((recipient, counter) -> {
        recipient.unregisterAlarmHandler(this);
      });
      registeredConsoleRecipients.clear();
    }
  }

  /**
   * Remote request has arrived that we need to do something with.
   */
  public FoxResponse process(FoxRequest req)
    throws Exception
  {
    String cmd = req.command;

    if(isTraceOn())
    {
      trace("AlarmConsoleChannel: command = " + cmd);
    }
    // Commands not matched here end in InvalidCommandException.
    if(cmd == "ack")
    {
      return ackAlarms(req);
    }
    else if(cmd == "updateAlarm")
    {
      return updateAlarm(req);
    }
    else if(cmd == "getInitialAlarmQuery")
    {
      return getInitialAlarmQuery(req);
    }
    else if(cmd == "unregister")
    {
      return unregister(req);
    }

    throw new InvalidCommandException(cmd);
  }

////////////////////////////////////////////////////////////////
// Console Recipient 
////////////////////////////////////////////////////////////////
  private void newAlarm(BConsoleRecipient recip, BAlarmRecord alarm)
    throws Exception
  {
    // Find correct AlarmClass.
    BAlarmService as = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    BAlarmClass alarmClass = as.lookupAlarmClass(alarm.getAlarmClass());
    if(alarmClass == null)
    {
      alarmClass = as.getDefaultAlarmClass();
    }

    BUser user = getSessionContext().getUser();
    // A failed check throws PermissionException, so the alarm is never queued. accept() logs that
    // only at FINE.
    user.check(alarmClass, BPermissions.operatorRead);

    // Encode alarm into message and add to newQueue.
    FoxMessage rec = new FoxMessage("alarmRec");
    rec.add("alarm", FoxAlarmCodec.encodeAlarm(alarm));
    String recipOrd = recip.getOrdInSession().encodeToString();
    rec.add("ord", recipOrd);
    // The worker drains this queue about once a second and sends it in batches.
    newQueue.add(rec);
  }

////////////////////////////////////////////////////////////////
// Accept Commands
////////////////////////////////////////////////////////////////

  /**
   * A Recipient is sending us a list of Alarms that the user has acknowledged. 
   * The alarms are placed into a queue and acknowledged by the routeAlarmAcks action.
   */
  private FoxResponse ackAlarms(FoxRequest req)
    throws Exception
  {
    if(isTraceOn()) { trace("received: ack"); }

    BUser user = getSessionContext().getUser();
    BAlarmService as;
    try
    {
      as = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    }
    catch(ServiceNotFoundException snfe)
    {
      // Without an alarm service the acks are dropped and no reply is sent.
      return null;
    }
    
    FoxTuple[] msgs = req.list("alarm");
    Array<String> invalidAlarmClasses = new Array<>(String.class);
    for(FoxTuple msg : msgs)
    {
      BAlarmRecord alarm = null;
      try
      {
        alarm = FoxAlarmCodec.decodeAlarm((FoxMessage)msg);

        // Get AlarmClass from Alarm
        BAlarmClass alarmClass = as.lookupAlarmClass(alarm.getAlarmClass());
        if(alarmClass == null)
        {
          alarmClass = as.getDefaultAlarmClass();
        }

        // Only alarms whose class passes the operatorWrite check reach ackQueue. A missing class
        // falls back to the default class's permissions.
        user.check(alarmClass, BPermissions.operatorWrite);
        ackQueue.add(alarm);
      }
      catch(PermissionException pe)
      {
        // Send the BAlarmRecord back to the Recipient as unacked.
        if(alarm != null)
        {
          // A denied ack is echoed back to the requesting recipient as unacked, through the same
          // new-alarm path.
          alarm.setAckState(BAckState.unacked);
          FoxMessage rec = new FoxMessage("alarmRec");
          rec.add("alarm", FoxAlarmCodec.encodeAlarm(alarm));
          rec.add("ord", req.getString("ord"));
          newQueue.add(rec);

          // Only send an error once (per AlarmClass)
          if(!invalidAlarmClasses.contains(alarm.getAlarmClass()))
          {
            invalidAlarmClasses.add(alarm.getAlarmClass());
            error(req.getString("ord"), "Cannot ack alarms from Alarm Class: " + alarm.getAlarmClass(), pe);
          }
        }
      }
      catch(Exception e)
      {
        // A decode or other failure skips only that alarm, and nothing is echoed back.
        log.error("Error receiving alarm acks from Console Recipient", e);
      }
    }
    
    // Just return this straight away - we want to process alarms in the Background
    routeAlarmAcks();
    
    try
    {
      // The request thread pauses 100 ms after posting the ack action. An interrupt only cuts the
      // pause short.
      Thread.sleep(100);
    }
    catch(InterruptedException ie)
    {
    }
    return null;  // signal to FoxRequest not to send a reply
  }

  @Override
  public IFuture post(Action action, BValue arg, Context cx)
  {
    if(action == routeAlarmAcks)
    {
      // Returns null, so callers of this action never get a future.
      Queue q = (Queue)Sys.getService(BAlarmService.TYPE).fw(Fw.GET_ALARM_QUEUE);
      q.enqueue(new Invocation(this, action, arg, cx));
      return null;
    }
    return super.post(action, arg, cx);
  }

  /** 
   * The ackQueue has Alarms in it that need to be acknowledged.
   * This method will ack and route the acks inside the Station.
   */

  public void doRouteAlarmAcks()
  {
    BAlarmService as = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    
    List<BAlarmRecord> alarms = new ArrayList<>();
    // Drains everything queued so far. Acks added later are handled by the invocation their own
    // request posted.
    ackQueue.drainTo(alarms);

    // Get connection
    try(AlarmDbConnection conn = as.getAlarmDb().getDbConnection(null))
    {
      for(BAlarmRecord alarm : alarms)
      {
        if(isTraceOn())
        {
          trace("BAlarmChannel: ack -> routeAlarm: " + alarm.getTimestamp() + " ");
        }

        try
        {
          // Before ACKNOWLEDGING alarm retrieve record from database
          BAlarmRecord rec = conn.getRecord(alarm.getUuid());
          // The stored record is updated only when it is missing or not yet acked. doAckAlarm()
          // runs in either case.
          if(rec == null || rec.getAckState() != BAckState.acked)
          {
            // Set last updated property to current time
            alarm.setLastUpdate(BAbsTime.now());

            // Merge the alarm data with the stored record's alarm data.
            BFacets mergedAlarmData = alarm.getAlarmData();
            if(rec != null)
            {
              // Keys that exist only in the stored record's alarm data are kept in the merged
              // data.
              mergedAlarmData = BFacets.make(alarm.getAlarmData(), rec.getAlarmData());
            }

            // Check for notes to save
            String notes = alarm.getAlarmData().gets("notes", null);
            // Notes from the incoming alarm are applied on top of the merged data.
            if(notes != null)
            {
              mergedAlarmData = BFacets.make(mergedAlarmData, BFacets.make("notes", notes));
            }
            alarm.setAlarmData(mergedAlarmData);

            // Keep the later return to normal time of the local alarm and the record.
            if(rec != null && alarm.getNormalTime().isBefore(rec.getNormalTime()))
            {
              // The later normal time wins. Incoming 10:00 against stored 10:05 keeps 10:05.
              alarm.setNormalTime(rec.getNormalTime());
            }
            conn.update(alarm);
          }

          // Acknowledge the alarm through the alarm service.
          as.doAckAlarm(alarm);
        }
        catch(Exception e2)
        {
          // A failure on one alarm is logged, and the rest of the batch still runs.
          log.error("Error acknowledging alarm from Console Recipient", e2);
        }
      }
    }
  }

  /**
   * Registers this channel as an alarm handler on the console recipient named in the
   * request and returns the recipient's initial alarm query.
   */
  private FoxResponse getInitialAlarmQuery(FoxRequest req)
    throws Exception
  {
    FoxResponse resp = new FoxResponse(req);
    BConsoleRecipient recip;
    
    try
    {
      BOrd recipOrd = (BOrd)BOrd.DEFAULT.decodeFromString(req.getString("ord"));
      recip = (BConsoleRecipient)recipOrd.resolve().get();

      // Internally register me as an alarm handler on the recipient
      registerAlarmHandler(recip);
    }
    catch(Exception e)
    {
      // Failures are reported in the response rather than thrown. In that case no "query" field is
      // added.
      resp.add("error", e.toString());
      return resp;
    }
    
    String bqlQuery = recip.getInitialAlarmQuery(getSessionContext().getUser());
    resp.add("query", bqlQuery);
    return resp;
  }

////////////////////////////////////////////////////////////////
// DIAGNOSTICS
////////////////////////////////////////////////////////////////

  /**
   * Sends an error message to the given console recipient.
   */
  public void error(BConsoleRecipient recip, String error, Throwable exception)
    throws Exception
  {
    String recipOrd = recip.getOrdInSession().encodeToString();
    error(recipOrd,error,exception);
  }

  private void error(String recipOrd, String error, Throwable exception)
    throws Exception
  {
    FoxRequest err = makeRequest("error");

    // construct the message
    err.add("msg", error);
    // exception must be non-null; its toString() is sent.
    err.add("error", exception.toString());
    err.add("ord", recipOrd);

    sendAsync(err);
  }

  private FoxResponse unregister(FoxRequest req)
    throws Exception
  {
    FoxResponse resp = new FoxResponse(req);
    try
    {
      BOrd recipOrd = (BOrd)BOrd.DEFAULT.decodeFromString(req.getString("ord"));
      BConsoleRecipient recip = (BConsoleRecipient)recipOrd.resolve().get();
      // This lowers the count by one. The handler stays on the recipient while other registrations
      // remain.
      unregisterAlarmHandler(recip);
    }
    catch(Exception e)
    {
      resp.add("error", e.toString());
    }
    return resp;
  }

  /*
   * This commands routes a ConsoleRecipients Alarm Updates to all other selected
   * Recipients.
   */
  private FoxResponse updateAlarm(FoxRequest req)
    throws Exception
  {
    if(isTraceOn()) { trace("received: updateAlarm"); }

    FoxResponse resp = new FoxResponse(req);
    BAlarmService as;
    String ac;

    try
    {
      as = (BAlarmService)Sys.getService(BAlarmService.TYPE);
      // ac stays empty if decoding fails, so the permission error text may name no class.
      ac = "";
    }
    catch(ServiceNotFoundException e)
    {
      resp.add("error", "Could not find AlarmService");
      return resp;
    }

    try
    {
      BAlarmRecord alarm = FoxAlarmCodec.decodeAlarm(req.getMessage("alarm"));
      ac = alarm.getAlarmClass();

      // Get AlarmClass from Alarm
      BAlarmClass alarmClass = as.lookupAlarmClass(alarm.getAlarmClass());
      if(alarmClass == null)
      {
        alarmClass = as.getDefaultAlarmClass();
      }

      BUser user = getSessionContext().getUser();
      user.check(alarmClass, BPermissions.operatorWrite);

      if(isTraceOn())
      {
        trace("BAlarmChannel: ack -> updateAlarm: " + alarm.getTimestamp() + " " + alarm.getSourceState() + " " + alarm.getAlarmClass());
      }

      // Set last updated property to current time
      alarm.setLastUpdate(BAbsTime.now());

      // The update is routed through the service and also sent back to the source so every
      // recipient sees it.
      as.routeAlarm(alarm);

      // Route updated alarm directly to the source so that all recipients can be notified.
      as.doRouteToSource((BAlarmRecord)alarm.newCopy());
    }
    catch(PermissionException pe)
    {
      resp.add("error", "Invalid Permissions: " + pe);
      // On denial the requesting recipient also gets an async error, besides the error in the
      // response.
      error(req.getString("ord"), "Cannot update alarms from Alarm Class: " + ac , pe);
    }
    catch(Exception e)
    {
      // Other failures return a fixed message without the exception.
      resp.add("error", "Could Not Route Alarm Update Request");
    }
    
    return resp;
  }

////////////////////////////////////////////////////////////////
// Registration
////////////////////////////////////////////////////////////////

  /**
   * Register alarm handler for the given {@link BConsoleRecipient}
   */
  public final void registerAlarmHandler(BConsoleRecipient recipient)
  {
    synchronized(workerMonitor)
    {
      // Counts per recipient, so two registrations give 2. The recipient is told about every
      // registration.
      registeredConsoleRecipients.compute(recipient, (rec, counter) -> counter == null ? 1 : ++counter);
      recipient.registerAlarmHandler(this);
      startWorker();
    }
  }

  /**
   * Unregister alarm handler for the given {@link BConsoleRecipient}
   */
  public final void unregisterAlarmHandler(BConsoleRecipient recipient)
  {
    synchronized(workerMonitor)
    {
      // One decrement per call. A count of 2 drops to 1 and the handler stays. A count of 1, or no
      // entry, removes the key and detaches this handler from the recipient.
      if(registeredConsoleRecipients.compute(recipient, (rec, counter) -> {
        if(counter == null)
        {
          return null;
        }
        counter--;
        return counter <= 0 ? null : counter;
      }) == null)
      {
        recipient.unregisterAlarmHandler(this);
      }

      // The worker runs only while at least one recipient is registered.
      if(registeredConsoleRecipients.isEmpty())
      {
        stopWorker();
      }
    }
  }

  /**
   * Number of registered alarm handlers for the given {@link BConsoleRecipient}
   */
  public final int getAlarmHandlerCount(BConsoleRecipient recipient)
  {
    synchronized(workerMonitor)
    {
      return registeredConsoleRecipients.getOrDefault(recipient, 0);
    }
  }

  /**
   * Checks if there are no more registered {@link BConsoleRecipient}
   */
  public final boolean isRegisteredConsoleRecipientEmpty()
  {
    synchronized(workerMonitor)
    {
      return registeredConsoleRecipients.isEmpty();
    }
  }

  /**
   * Accept an alarm and sends it to the buffer queue
   *
   * @param recipient Alarm Recipient that is connected
   * @param alarmRecord Buffer alarm record
   */
  @Override
  public void accept(BConsoleRecipient recipient, BAlarmRecord alarmRecord)
  {
    try
    {
      // Send alarm
      newAlarm(recipient, alarmRecord);
    }
    catch(Exception e)
    {
      // Any failure to queue, permission denials included, is visible only with FINE logging on
      // this logger.
      if(BAlarmConsoleChannel.LOG.isLoggable(Level.FINE))
      {
        BAlarmConsoleChannel.LOG.log(Level.FINE, "Cannot buffer new alarm", e);
      }
    }
  }

  @Override
  public String toString(Context cx)
  {
    return super.toString(cx) + " -> Console Recipients registered: " + registeredConsoleRecipients.size() + " -> " + getHandleOrd();
  }

////////////////////////////////////////////////////////////////
// Worker thread
////////////////////////////////////////////////////////////////
  public final class Worker
    implements Runnable
  {
    public static final int WORKER_SLEEP = 1000;

    public void start()
    {
      isAlive = true;
      thread = new Thread(this, "AlarmConsoleChannel:Worker");
      thread.start();
    }

    public void kill()
    {
      // The thread may be mid-send when interrupted. The loop still ends because isAlive is
      // checked next.
      isAlive = false;
      if(thread != null)
      {
        thread.interrupt();
      }
      thread = null;
    }

    public void run()
    {
      while(isAlive)
      {
        try
        {
          // Sleep first, so alarms arriving within a second go out together.
          Thread.sleep(WORKER_SLEEP);
          
          // drain queue to alarms list. 
          newQueue.drainTo(alarms);

          // Splits the drained alarms into messages of at most 100. For example, 250 alarms go out
          // as 100, 100 and 50.
          int BATCH_SIZE = 100;
          int start = 0; 
          int stop = BATCH_SIZE < alarms.size() ? BATCH_SIZE : alarms.size();
          if(alarms.size() > 0)
          {
            while(start < alarms.size())
            {
              FoxRequest msg = makeRequest("new");
              for(int i = start; i < stop; i++)
              {
                msg.add("alarmRec", alarms.get(i));
              }
              sendAsync(msg);
              start = stop;
              stop = stop + BATCH_SIZE;
              stop = stop < alarms.size() ? stop : alarms.size();
            }
            
          }
        }
        catch(InterruptedException ie)
        {
          // Die gently...
        }
        catch(Throwable e)
        {
          BAlarmConsoleChannel.this.log.error("Error sending alarms to Console Recipient", e);
        }
        finally
        {
          // Cleared even after a failed send, so alarms drained in a failed round are not retried.
          alarms.clear();
        }
      }
    }

    private volatile boolean isAlive = true;
    private volatile Thread thread;
    private final List<FoxMessage> alarms = new ArrayList<>();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * New Alarm queue.  Can be drained with drainTo() for efficient batch operations.
   */
  private final BlockingQueue<FoxMessage> newQueue = new LinkedBlockingQueue<>();
  /**
   * Ack Alarm queue.  Can be drained with drainTo() for efficient batch operations.
   */
  private final BlockingQueue<BAlarmRecord> ackQueue = new LinkedBlockingQueue<>();
  /**
   * Weak keys let a recipient that is garbage collected drop out without an unregister call. All
   * access outside toString is held under workerMonitor, since WeakHashMap is not synchronized.
   */
  private final Map<BConsoleRecipient, Integer> registeredConsoleRecipients = new WeakHashMap<>();

  private volatile Worker worker;
  private final Object workerMonitor = new Object();
  public static final Object CHANNEL_MUTEX = new Object();
  private static final Logger LOG = Logger.getLogger("alarmConsoleChannel.newAlarms");
}
