package com.tridium.alarm;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.sys.schema.Fw;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmSource;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatus;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

/**
 * The console recipient does not emit alarms out of the system.
 * <p>
 * Any alarms this recipient is notified of are routed to the handlers registered to it.
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "status",
    type = "baja:Status",
    defaultValue = "BStatus.ok",
    flags = 75
  ),
  @NiagaraProperty(
    name = "faultCause",
    type = "baja:String",
    defaultValue = "BString.DEFAULT",
    flags = 67
  ),
  @NiagaraProperty(
    name = "transitions",
    type = "alarm:AlarmTransitionBits",
    defaultValue = "BAlarmTransitionBits.ALL",
    facets = {
      @Facet(name = "\"showNormal\"", value = "BBoolean.FALSE")
    }
  ),
  @NiagaraProperty(
    name = "routeAcks",
    type = "baja:Boolean",
    defaultValue = "BBoolean.TRUE",
    flags = 1
  ),
  @NiagaraProperty(
    name = "defaultTimeRange",
    type = "bql:DynamicTimeRange",
    defaultValue = "BDynamicTimeRange.DEFAULT"
  )
})
public class BConsoleRecipient
  extends BAlarmRecipient
{
////////////////////////////////////////////////////////////////
// Property "status"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(75, BStatus.ok, null);

  /**
   * Get the {@code status} property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Set the {@code status} property.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

////////////////////////////////////////////////////////////////
// Property "faultCause"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code faultCause} property.
   * @see #getFaultCause
   * @see #setFaultCause
   */
  public static final Property faultCause = newProperty(67, BString.DEFAULT, null);

  /**
   * Get the {@code faultCause} property.
   * @see #faultCause
   */
  public String getFaultCause() { return getString(faultCause); }

  /**
   * Set the {@code faultCause} property.
   * @see #faultCause
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }

////////////////////////////////////////////////////////////////
// Property "transitions"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code transitions} property.
   * @see #getTransitions
   * @see #setTransitions
   */
  public static final Property transitions = newProperty(0, BAlarmTransitionBits.ALL, BFacets.make("showNormal",BBoolean.FALSE));

  /**
   * Get the {@code transitions} property.
   * @see #transitions
   */
  public BAlarmTransitionBits getTransitions() { return (BAlarmTransitionBits)get(transitions); }

  /**
   * Set the {@code transitions} property.
   * @see #transitions
   */
  public void setTransitions(BAlarmTransitionBits v) { set(transitions, v, null); }

////////////////////////////////////////////////////////////////
// Property "routeAcks"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code routeAcks} property.
   * @see #getRouteAcks
   * @see #setRouteAcks
   */
  public static final Property routeAcks = newProperty(1, BBoolean.TRUE.getBoolean(), null);

  /**
   * Get the {@code routeAcks} property.
   * @see #routeAcks
   */
  public boolean getRouteAcks() { return getBoolean(routeAcks); }

  /**
   * Set the {@code routeAcks} property.
   * @see #routeAcks
   */
  public void setRouteAcks(boolean v) { setBoolean(routeAcks, v, null); }

////////////////////////////////////////////////////////////////
// Property "defaultTimeRange"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code defaultTimeRange} property.
   * @see #getDefaultTimeRange
   * @see #setDefaultTimeRange
   */
  public static final Property defaultTimeRange = newProperty(0, BDynamicTimeRange.DEFAULT, null);

  /**
   * Get the {@code defaultTimeRange} property.
   * @see #defaultTimeRange
   */
  public BDynamicTimeRange getDefaultTimeRange() { return (BDynamicTimeRange)get(defaultTimeRange); }

  /**
   * Set the {@code defaultTimeRange} property.
   * @see #defaultTimeRange
   */
  public void setDefaultTimeRange(BDynamicTimeRange v) { set(defaultTimeRange, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the component's type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConsoleRecipient.class);

  /**
   * On start, create the handler set and check for a console limit fault.
   * {@inheritDoc}
   */
  @Override
  public final Object fw(final int id, final Object a, final Object b, final Object c, final Object d)
  {
    switch (id)
    {
    // STARTED is handled before delegating to super.fw, so the handler set exists by the time the
    // base class finishes starting.
    case Fw.STARTED:
      fwStarted();
      break;
    }
    return super.fw(id, a, b, c, d);
  }

  private void fwStarted()
  {
    // Handlers are replaced with an empty set on every start. Registrations from an earlier run
    // are dropped, and handleAlarm can iterate while others register.
    alarmHandlers = new CopyOnWriteArraySet<>();
    // Check for a console limit fault at startup and store it
    try
    {
      final BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
      // A non-null string means the console limit is exceeded. The fault stays latched through
      // fatalFault for the life of this instance.
      String consoleLimitFault = (String)service.fw(501, "console.limit", null, null, null);
      if (consoleLimitFault != null)
      {
        fatalFault = true;
        setFaultCause(consoleLimitFault);
        updateStatus(service);
      }
    }
    catch (ServiceNotFoundException ex)
    {
      // With no alarm service, startup proceeds without the fault check and status is left
      // untouched.
      return; // quietly ignore (we don't have an alarm service active)
    }

  }

  public final void updateStatus(BAlarmService service)
  {
    // Only the FAULT bit is changed; the other status bits such as disabled are carried over from
    // the current status.
    int newStatus = getStatus().getBits();

    if (fatalFault || service.isFault()) { newStatus |= BStatus.FAULT; }
    else { newStatus &= ~BStatus.FAULT; }
    // Skips the property write when the bits match the last value this method set, which avoids
    // redundant change events.
    if (oldStatus == newStatus) { return; }

    setStatus(BStatus.make(newStatus));
    oldStatus = newStatus;
  }

  /**
   * Convenience method for determining if this component should ever be used for processing
   * any kind of alarm traffic.
   */
  public final boolean isOperational()
  {
    final BStatus status = getStatus();
    return !status.isDisabled() && !status.isFault();
  }

  /**
   * This allows you to tap into the handlers which will be notified of any alarms this recipient
   * will be notified of.   In theory you could use this to send alarm notifications to
   * notification sources in a custom generated alarm system that uses this as a Recipient.   This
   * will use {@link #logger} at {@link Level#FINE} if a runtime exception occurs.
   *
   * @param alarmRecord that this recipient was notified of.
   * @see #registerAlarmHandler
   * @see #unregisterAlarmHandler
   */
  @Override
  public void handleAlarm(BAlarmRecord alarmRecord)
  {
    // A null set means the recipient has not been started yet.
    if (!isOperational() || alarmHandlers == null)
    {
      throw new NotRunningException(String.format("The ConsoleRecipient: %s is not operational", getName()));
    }

    if (logger.isLoggable(Level.FINE)) { logger.fine("BConsoleRecipient.handleAlarm: " + alarmRecord.getSourceState()); }

    // The copy-on-write set is iterated over a snapshot, so a handler may unregister itself or
    // others during delivery.
    for (BiConsumer<BConsoleRecipient, BAlarmRecord> handler : alarmHandlers)
    {
      try
      {
        handler.accept(this, alarmRecord);
      }
      catch (Exception e)
      {
        // Log the error, BUT continue on, since one handler failing shouldn't dumb down all of them.
        if (logger.isLoggable(Level.FINE))
        {
          logger.log(Level.FINE, "Handling alarm from console recipient", e);
        }
      }
    }
  }

  /**
   * Register a notification which will be told about ALL alarms this recipient is being given.
   * <br>
   * When handling alarms, full catches will be done, so that a failing handler won't affect
   * any others that might exist.  Any exceptions thrown from handlers will be logged at
   * {@link Level#FINE} using the {@link #logger}.
   *
   * @param listener which will handle any given alarms discovered
   * @see #handleAlarm
   * @see #unregisterAlarmHandler
   */
  public void registerAlarmHandler(BiConsumer<BConsoleRecipient, BAlarmRecord> listener)
  {
    // Registration is refused while faulted or disabled. Handlers already registered stay in the
    // set but receive nothing until the recipient is operational again.
    if (!isOperational() || alarmHandlers == null)
    {
      throw new NotRunningException(String.format("The ConsoleRecipient: %s is not operational", getName()));
    }
    alarmHandlers.add(listener);
  }

  /**
   * Used to remove a registered listener.
   *
   * @see #handleAlarm
   * @see #registerAlarmHandler
   */
  public void unregisterAlarmHandler(BiConsumer<BConsoleRecipient, BAlarmRecord> listener)
  {
    if (alarmHandlers != null) { alarmHandlers.remove(listener); }
  }

  /**
   * This method will unregister all the registered alarm handlers.
   *
   * @see #registerAlarmHandler
   */
  public void unregisterAllAlarmHandlers()
  {
    if (alarmHandlers != null) { alarmHandlers.clear(); }
  }

  /**
   * Run the alarm query and return the cursor of the alarm sources.  Security will automatically
   * be applied based on the user within the context.   Note that the callers must close the cursor
   * or a resource leak will occur.
   *
   * @param context or null for system context
   * @return the cursor of open alarm sources for a consoleRecipient at the time the method was called.
   */
  public Cursor<BAlarmSource> getOpenAlarmSources(Context context)
  {
    if (!isOperational())
    {
      throw new NotRunningException(String.format("The ConsoleRecipient: %s is not operational", getName()));
    }
    return new AlarmsToSourcesCursor(getOpenAlarms(context));
  }


  /**
   * Run the alarm query and return the cursor.  Security will automatically be applied
   * based on the user within the context.   Note that the callers must close the cursor
   * or a resource leak will occur.
   *
   * @param context or null for system context
   * @return the cursor of open alarms records for a consoleRecipient at the time the method was called.
   */
  public Cursor<BAlarmRecord> getOpenAlarms(Context context)
  {
    if (!isOperational())
    {
      throw new NotRunningException(String.format("The ConsoleRecipient: %s is not operational", getName()));
    }
    // Unchecked cast: the ORD built by getInitialAlarmQuery is assumed to resolve to a table of
    // alarm records.
    @SuppressWarnings("unchecked")
    BITable<BAlarmRecord> results = (BITable<BAlarmRecord>)BOrd.make(getInitialAlarmQuery(context)).resolve(this).get();
    return results.cursor();
  }

  /**
   * Get the initial alarm query for this recipient. This returns a query string that is
   * filtered by the access of the provided context's user.
   *
   * @param context The context to use when filtering for access.
   * @return A query string that can be resolved using {@link BOrd#get()} to return an
   * {@link BITable <BAlarmRecord>}
   */
  public String getInitialAlarmQuery(Context context)
  {
    if (!isOperational())
    {
      throw new NotRunningException(String.format("The ConsoleRecipient: %s is not operational", getName()));
    }
    BUser user = null;
    if (context != null) { user = context.getUser(); }
    // Without a context user, the query is filtered as the admin user, which means the widest
    // access.
    if (user == null)
    {
      BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
      user = userService.getAdmin();
    }
    return getInitialAlarmQuery(user);
  }

  /**
   * Get the initial alarm query for this recipient. This returns a query string that is
   * filtered by the access of the provided context's user.
   *
   * @param user The user used to filter for access.
   * @return A query string that can be resolved using {@link BOrd#get()} to return an
   * {@link BITable <BAlarmRecord>}
   */
  public String getInitialAlarmQuery(BUser user)
  {
    if (!isOperational())
    {
      throw new NotRunningException(String.format("The ConsoleRecipient: %s is not operational", getName()));
    }

    BAlarmService service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    String[] subscribedAlarmClasses = getSubscribedAlarmClasses();

    // Classes the user cannot operator-read are silently skipped, so they never appear in the
    // where clause.
    StringBuilder bqlQuery = new StringBuilder("alarm:|bql:select * from openAlarms");
    int count = 0;

    StringBuilder whereClause = new StringBuilder();

    for (String ac : subscribedAlarmClasses)
    {
      try
      {
        user.check(service.lookupAlarmClass(ac), BPermissions.operatorRead);

        // The first plain class opens a parenthesis, and it is closed after the loop. For example,
        // classes A and B give "(alarmClass = 'A' or alarmClass = 'B')".
        if (count > 0) { whereClause.append(" or "); }
        else { whereClause.append("("); }
        count++;
        whereClause.append("alarmClass = '").append(SlotPath.escape(ac)).append("'");
      }
      catch (PermissionException ignore)
      {
      }
    }

    if (count > 0) { whereClause.append(")"); }

    // Level 1 escalation subscriptions match alarms escalated to level 1, 2 or 3. Level 2 matches
    // 2 or 3, and level 3 matches 3 only.
    subscribedAlarmClasses = getSubscribedEscalatedAlarmClasses(1);
    for (String ac : subscribedAlarmClasses)
    {
      try
      {
        user.check(service.lookupAlarmClass(ac), BPermissions.operatorRead);

        // count also covers the plain classes above, so an escalation term is joined with " or "
        // to anything already in the clause.
        if (count > 0) { whereClause.append(" or "); }
        whereClause
          .append("(")
          .append("alarmClass = '")
          .append(SlotPath.escape(ac))
          .append("'")
          .append(" and ")
          .append("(")
          .append("alarmData.").append(BAlarmClass.ESCALATED)
          .append(" != null")
          .append(" and ")
          .append("alarmData.").append(BAlarmClass.ESCALATED)
          .append(" = '")
          .append(BAlarmClass.LEVEL_3)
          .append("'")
          .append(" or ")
          .append("alarmData.").append(BAlarmClass.ESCALATED)
          .append(" = '")
          .append(BAlarmClass.LEVEL_2)
          .append("'")
          .append(" or ")
          .append("alarmData.").append(BAlarmClass.ESCALATED)
          .append(" = '")
          .append(BAlarmClass.LEVEL_1)
          .append("'")
          .append(")")
          .append(")");

        count++;
      }
      catch (PermissionException ignore)
      {
      }
    }

    subscribedAlarmClasses = getSubscribedEscalatedAlarmClasses(2);
    for (String ac : subscribedAlarmClasses)
    {
      try
      {
        user.check(service.lookupAlarmClass(ac), BPermissions.operatorRead);

        if (count > 0) { whereClause.append(" or "); }
        whereClause
          .append("(")
          .append("alarmClass = '")
          .append(SlotPath.escape(ac))
          .append("'")
          .append(" and ")
          .append("(")
          .append("alarmData.").append(BAlarmClass.ESCALATED)
          .append(" != null")
          .append(" and ")
          .append("alarmData.").append(BAlarmClass.ESCALATED)
          .append(" = '")
          .append(BAlarmClass.LEVEL_3)
          .append("'")
          .append(" or ")
          .append("alarmData.").append(BAlarmClass.ESCALATED)
          .append(" = '")
          .append(BAlarmClass.LEVEL_2)
          .append("'")
          .append(")")
          .append(")");


        count++;
      }
      catch (PermissionException ignore)
      {
      }
    }

    subscribedAlarmClasses = getSubscribedEscalatedAlarmClasses(3);
    for (String ac : subscribedAlarmClasses)
    {
      try
      {
        user.check(service.lookupAlarmClass(ac), BPermissions.operatorRead);

        if (count > 0) { whereClause.append(" or "); }
        whereClause
          .append("(")
          .append("alarmClass = '")
          .append(SlotPath.escape(ac))
          .append("'")
          .append(" and ")
          .append("alarmData.").append(BAlarmClass.ESCALATED)
          .append(" != null")
          .append(" and ")
          .append("alarmData.").append(BAlarmClass.ESCALATED)
          .append(" = '")
          .append(BAlarmClass.LEVEL_3)
          .append("'")
          .append(")");


        count++;
      }
      catch (PermissionException ignore)
      {
      }
    }

    if (whereClause.length() > 0)
    {
      bqlQuery.append(" where (");
      bqlQuery.append(whereClause.toString()).append(")");
    }
    else
    {
      // When no class is readable, the query filters on the literal string 'null' rather than
      // omitting the where clause, which would return every open alarm.
      bqlQuery.append(" where alarmClass = 'null'");
    }
    return bqlQuery.toString();
  }

  /**
   * Console recipients need a special icon.
   *
   * @return the icon for console recipients.
   */
  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  /**
   * Spy useful diagnostics on the registered handlers.
   */
  public void spy(SpyWriter out)
    throws Exception
  {
    // Lists each handler's toString; nothing is listed before start, when the set is still null.
    out.startTable(true);
    out.write("<tr>");
    out.thTitle("Registered Alarm Handlers");
    out.write("</tr>");
    if (alarmHandlers != null)
    {
      for (BiConsumer<BConsoleRecipient, BAlarmRecord> handlers : alarmHandlers)
      {
        out.tr(handlers.toString());
      }
    }
    out.endTable();
    super.spy(out);
  }

  /////////////////////////////////////////////////////////////////////
  // Attributes
  /////////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.make(BIcon.std("computer.png"), BIcon.std("badges/alarm.png"));
  public static final Logger logger = Logger.getLogger("alarm");

  /**
   * The status bits last set by updateStatus.
   */
  private int oldStatus = 0;

  /**
   * Was there a fatal fault on the startup.
   */
  private boolean fatalFault;

  /**
   * If we aren't operational, we won't utilize the set of alarm handlers.  Created when the
   * recipient is started.
   */
  private Set<BiConsumer<BConsoleRecipient, BAlarmRecord>> alarmHandlers;
}
