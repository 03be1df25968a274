package javax.baja.alarm;

import com.tridium.sys.schema.Fw;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.collection.BITable;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;
import javax.baja.util.Queue;

/**
 * AlarmSupport handles the lifecycle of alarm transitions including
 * stateful management of state transitions (offnormal, normal, etc.).
 * Users of alarm support need only implement the BIAlarmSource
 * interface:
 * <ul>
 *   <li>configure AlarmSupport, setting alarm class and alarmData</li>
 *   <li>call newOffnormalAlarm and toNormal as necessary</li>
 * </ul>
 * Alarm routing will be handled automatically.
 *
 */
public class AlarmSupport
{
    ///////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////

    /**
     * Constructor
     * @param comp the alarm source component, which must implement
     * BIAlarmSource
     * @param alarmClassName the name of the alarm class
     */
    public AlarmSupport(BIAlarmSource comp, String alarmClassName)
    {
        // Cast requires the source to also be a BComponent; a BIAlarmSource that is not one fails
        // here with ClassCastException.
        this.comp = (BComponent) comp;
        this.alarmClassName = alarmClassName;
    }

    /**
     * Constructor
     * @param comp the alarm source component, which must implement
     * BIAlarmSource
     * @param info the alarm source info
     */
    public AlarmSupport(BIAlarmSource comp, BAlarmSourceInfo info)
    {
        // Info supplies the class name; getAlarmClassName() keeps reading from info afterwards, so
        // a later setAlarmClass() has no effect on it.
        this.comp = (BComponent) comp;
        this.alarmClassName = info.getAlarmClass();
        this.info = info;
    }

    /**
     * Set alarm class, used when originally creating the class object
     * so the extension can be configured.
     * @param alarmClassName - name of the alarm class
     */
    public void setAlarmClass(String alarmClassName)
    {
        // The resolved BAlarmClass is refreshed only when the service is reachable; otherwise the
        // old one stays cached.
        this.alarmClassName = alarmClassName;

        //update the BAlarmClass object, too.
        if (getAlarmService() != null)
            this.alarmClass = getAlarmService().lookupAlarmClass(alarmClassName);
    }

    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////

    /**
     * Return the Ord to the Source Component
     * @return the Ord to the Source Component
     */
    public BOrdList getSourceOrd()
    {
        return BOrdList.make(comp.getNavOrd());
    }

    /**
     * Return the alarm class name in use by the containing component.
     * @return the alarm class name of the containing component.
     */
    public String getAlarmClassName()
    {
        // Info takes precedence over the stored name whenever it was given.
        if (info != null)
            return info.getAlarmClass();
        return alarmClassName;
    }

    /**
     * Return true if acknowledgment is required for the given transition.
     * @param trans the source state transition to check
     * @return true if acknowledgment is required, false otherwise
     */
    public boolean isAckRequired(BSourceState trans)
    {
        //make sure all the stuff is resolved
        getAlarmService();

        // Null when the alarm service or class could not be resolved; no ack is then required.
        if (alarmClass != null)
            return alarmClass.getAckRequired().includes(trans);
        else  //Alarm class could not be resolved.
            return false;
    }

    ////////////////////////////////////////////////////////////////
    // Create new alert, willing to accept alarmData
    ////////////////////////////////////////////////////////////////

    /**
     * Create a new alert alarm record using default alarm data.  Use newAlert(BFacets)
     * to supply alarm data.
     * @return the alert alarm record
     * @throws Exception if unable to route the alarm
     */
    public BAlarmRecord newAlert()
        throws Exception
    {
        return newAlert(BFacets.DEFAULT);
    }

    /**
     * Create a new alert alarm record using the supplied alarm data
     * @param alarmData the data to associate with the alert
     * @return the alert alarm record
     * @throws Exception if unable to route the alarm
     */
    public BAlarmRecord newAlert(BFacets alarmData)
        throws Exception
    {
        return newAlarm(BSourceState.alert, alarmData);
    }

    ////////////////////////////////////////////////////////////////
    // Create new offnormal
    ////////////////////////////////////////////////////////////////

    /**
     * Create a new offnormal alarm record using default alarm data.  Use
     * newOffnormalAlarm(BFacets) if alarm data is available.
     * @return the offnormal alarm record
     * @throws Exception if unable to route the alarm
     */
    public BAlarmRecord newOffnormalAlarm()
        throws Exception
    {
        return newOffnormalAlarm(BFacets.DEFAULT);
    }

    /**
     * Create a new offnormal alarm using the supplied alarm data
     * @param alarmData the data to associate with the alert
     * @return the offnormal alarm record
     * @throws Exception if unable to route the alarm
     */
    public BAlarmRecord newOffnormalAlarm(BFacets alarmData)
        throws Exception
    {
        return newAlarm(BSourceState.offnormal, alarmData);
    }

    ////////////////////////////////////////////////////////////////
    // Create new alarm, willing to accept alarmData
    ////////////////////////////////////////////////////////////////

    /**
     * Create a new fault alarm using default alarm data.  Use newFaultAlarm(BFacets)
     * to supply alarm data.
     * @return the fault alarm record
     * @throws Exception if unable to route the alarm
     */
    public BAlarmRecord newFaultAlarm()
        throws Exception
    {
        return newFaultAlarm(BFacets.DEFAULT);
    }

    /**
     * Create a new fault alarm using the supplied alarm data
     * @param alarmData the data to associate with the alert
     * @return the fault alarm record
     * @throws Exception if unable to route the alarm
     */
    public BAlarmRecord newFaultAlarm(BFacets alarmData)
        throws Exception
    {
        return newAlarm(BSourceState.fault, alarmData);
    }

    ////////////////////////////////////////////////////////////////
    // Base method to create new alert
    ////////////////////////////////////////////////////////////////

    /**
     * Create the new alarm using the supplied source state and alarm data.
     * This method merges default alarm data from BAlarmSourceInfo (if present)
     * with alarmData facets.  Note that alarmData takes precedence over the
     * (1) facets found in the AlarmSourceInfo records.
     * @param state the source state for the new alarm
     * @param alarmData the data associated with the alert
     * @return a new alarm record for source state with the supplied alarm data
     */
    protected BAlarmRecord newAlarm(BSourceState state, BFacets alarmData)
    {
        // Recorded before routing, so ackAlarm() sees this transition even if routing fails.
        this.lastTransition = state;

        boolean ackRequired = isAckRequired(state);

        BAlarmRecord alarm = new BAlarmRecord(BUuid.make());

        // check for user value override
        String userOverride = alarmData.gets(USER_OVERRIDE_FACET, null);
        // The override is applied to the record and then stripped so it never appears in the alarm
        // data.
        if (userOverride != null)
        {
            alarm.setUser(userOverride);
            alarmData = BFacets.makeRemove(alarmData, USER_OVERRIDE_FACET);
        }

        // Supplied data wins on key collisions: defaults are the base, alarmData overlays them.
        if (info != null)
        {
            // get the default alarm data for this source-state
            BFacets defAlarmData = info.makeAlarmData(state);

            // the supplied alarm data takes priority over the def data
            alarmData = BFacets.make(defAlarmData, alarmData);
        }
        alarm.setSource(getSourceOrd());
        alarm.setAlarmClass(getAlarmClassName());
        alarm.setAlarmTransition(state);
        alarm.setSourceState(state);
        alarm.setAckRequired(ackRequired);
        alarm.setAlarmData(alarmData);

        // Update alert reference
        if (state.equals(BSourceState.offnormal))
        {
            this.lastOffnormal = alarm;
        }
        else if (state.equals(BSourceState.fault))
        {
            this.lastFault = alarm;
        }
        else if (state.equals(BSourceState.alert))
        {
            this.lastAlert = alarm;
        }

        // Counted before routing, so an unrouted alarm still forces the full query path on the
        // next toNormal.
        alarmCount++;

        if (getAlarmService() != null)
        {
            getAlarmService().routeAlarm(alarm);
        }
        else
        {
            logger.severe("Unable to route new alert for " + getSourceOrd());
            // Caller gets null when no alarm service is running, although the record was counted
            // and cached above.
            alarm = null;
        }

        return alarm;
    }

    ////////////////////////////////////////////////////////////////
    // toNormal
    ////////////////////////////////////////////////////////////////

    /**
     * Transition all existing alarms to normal.  This method looks in the
     * alarm database for all alarms whose sourceState != normal
     * for this source.  Instead of creating a new alarm instance, that instance
     * is changed to normal.  The existing alarms are not actually deleted.
     *
     * @return the last record updated
     * @throws Exception
     *
     * @deprecated Instead, use
     *             {@link #toNormal(Context)} which enqueues the processing
     *             of this logic should be performed on a high priority
     *             auxiliary thread instead of the Nre:Engine thread or other time
     *             sensitive thread.
     */
    @Deprecated
    public synchronized BAlarmRecord toNormal()
        throws Exception
    {
        return toNormal(BFacets.DEFAULT);
    }

    /**
     * Transition all existing alarms to normal.  This method looks in the
     * alarm database for all alarms whose sourceState != normal
     * for this source.  Instead of creating a new alarm instance, that instance
     * is changed to normal.  The existing alarms are note actually deleted.
     * 
     * @param newFacets facets which should change the alarm data.
     *
     * @return the last record updated
     * @throws Exception
     *
     * @deprecated Instead, use
     *             {@link #toNormal(BFacets, Context)} which enqueues the processing
     *             of this logic should be performed on a high priority
     *             auxiliary thread instead of the Nre:Engine thread or other time
     *             sensitive thread.
     */
    @Deprecated
    public synchronized BAlarmRecord toNormal(BFacets newFacets)
        throws Exception
    {
        // Warns only once, on the first normal transition, to flag blocking work on the engine
        // thread.
        if (firstNormal && Thread.currentThread().getName().equals("Nre:Engine"))
        {
            logger.warning("AlarmSupport.toNormal() called from Nre:Engine thread using deprecated API. This may cause performance degradation.");
            Thread.dumpStack();
        }

        this.lastTransition = BSourceState.normal;

        BAlarmRecord mostRecent = new BAlarmRecord(BUuid.make());

        if (info != null)
        {
            // get the default alarm data for this source-state
            BFacets defAlarmData = info.makeAlarmData(BSourceState.normal);

            // merge the supplied alarm data with the def data
            newFacets = BFacets.make(newFacets, defAlarmData);
        }

        if (getAlarmService() == null)
        {
            // Returns an empty fresh record rather than null when no service is available.
            return new BAlarmRecord(BUuid.make());
        }
        // alarmClass is resolved as a side effect of getAlarmService() above.
        boolean ackRequired = alarmClass.getAckRequired().isToNormal();



        // Attempt to reduce the number of queries
        // We can do this by looking at each occurence of AlarmSupport in the system
        // For now just look at the record that was marked offnormal more recently
        if (alarmCount <= 1 && !firstNormal)
        {
            // We should only be interested in the last alert/fault/offnormal we
            // transitioned
            BAlarmRecord rec = null;

            try (AlarmDbConnection conn = getAlarmService().getAlarmDb().getDbConnection(null))
            {
                // Priority is alert, then fault, then offnormal; only the first non-normal one is
                // returned to normal.
                if (lastAlert != null && !lastAlert.isNormal())
                {
                    lastAlert.setSourceState(BSourceState.normal);

                    rec = conn.getRecord(lastAlert.getUuid());
                    if (rec == null)
                    {
                        // No stored record: a placeholder keeps the cached UUID so routing updates
                        // the same alarm identity.
                        rec = new BAlarmRecord(BUuid.DEFAULT);
                        rec.setUuid(lastAlert.getUuid());
                    }
                }
                else if (lastFault != null && !lastFault.isNormal())
                {
                    lastFault.setSourceState(BSourceState.normal);

                    rec = conn.getRecord(lastFault.getUuid());
                    if (rec == null)
                    {
                        rec = new BAlarmRecord(BUuid.DEFAULT);
                        rec.setUuid(lastFault.getUuid());
                    }
                }
                else if (lastOffnormal != null && !lastOffnormal.isNormal())
                {
                    lastOffnormal.setSourceState(BSourceState.normal);

                    rec = conn.getRecord(lastOffnormal.getUuid());
                    if (rec == null)
                    {
                        rec = new BAlarmRecord(BUuid.DEFAULT);
                        rec.setUuid(lastOffnormal.getUuid());
                    }
                }
                else
                {
                    // Nothing cached is still open, so a brand-new normal record is routed.
                    rec = new BAlarmRecord(BUuid.make());
                }
            }
            rec.setSource(getSourceOrd());

            rec.setAlarmClass(getAlarmClassName());
            rec.setNormalTime(Clock.time());
            rec.setSourceState(BSourceState.normal);
            // OR keeps an ack requirement already set by the original transition.
            rec.setAckRequired(rec.getAckRequired() || ackRequired);
            // Existing alarm data is the base, newFacets overlays it.
            rec.setAlarmData(BFacets.make(rec.getAlarmData(), newFacets));

            if (ackRequired)
            {
                rec.setAckState(BAckState.unacked);
            }

            if (getAlarmService()!= null) {
                getAlarmService().routeAlarm(rec);
            }

            mostRecent = rec;

        }
        else
        {
            // Slow path: query every non-normal alarm of this source through BQL.
            StringBuffer queryStr = new StringBuffer("alarm:|bql:select * where ");
            // The source ord is escaped so characters in it cannot break the quoted literal.
            queryStr.append("source = OrdList '" + SlotPath.escape(getSourceOrd().encodeToString()) + "' and sourceState != alarm:SourceState.normal");
            BOrd query = BOrd.make(queryStr.toString());

            // Do a query. If any alarms exist, move them to Normal.
            boolean found = false;

            // Resolved against the cached service; the getAlarmService() call above guarantees it
            // is set.
            Cursor<?> result = ((BITable<?>)query.resolve(as).get()).cursor();


            try
            {
                while (result.next())
                {
                    found = true;

                    // A copy is edited so the cursor's row object is not mutated.
                    BAlarmRecord rec = (BAlarmRecord)((BValue)result.get()).newCopy(true);
                    // Alerts have no normal state and stay as they are.
                    if (rec.getSourceState() == BSourceState.alert)
                    {
                        // leave alerts alone.
                        continue;
                    }
                    rec.setSource(getSourceOrd());

                    rec.setAlarmClass(getAlarmClassName());
                    rec.setNormalTime(Clock.time());
                    rec.setSourceState(BSourceState.normal);
                    rec.setAckRequired(rec.getAckRequired() || ackRequired);
                    rec.setAlarmData(BFacets.make(rec.getAlarmData(), newFacets));

                    if (ackRequired)
                        rec.setAckState(BAckState.unacked);

                    if (getAlarmService() != null)
                        getAlarmService().routeAlarm(rec);

                    mostRecent = rec;
                }
            }
            finally
            {
                if (result != null)
                    result.close();
            }

            // No open alarms found: a fresh normal record is routed so the transition is still
            // published.
            if (!found)
            {
                if (ackRequired)
                    mostRecent.setAckState(BAckState.unacked);

                mostRecent.setSource(getSourceOrd());
                mostRecent.setAlarmClass(getAlarmClassName());
                mostRecent.setNormalTime(Clock.time());
                mostRecent.setSourceState(BSourceState.normal);
                mostRecent.setAckRequired(ackRequired);
                mostRecent.setAlarmData(newFacets);

                if (getAlarmService() != null)
                    getAlarmService().routeAlarm(mostRecent);
            }
        }
        // Resets the counters so the next toNormal can take the fast path.
        firstNormal = false;
        alarmCount = 0;
        return mostRecent;
    }

    /**
     * Transition all existing alarms to normal, which enqueues the work on
     * a separate thread for processing.
     *
     * @param cx call context from calling method
     */
    public synchronized void toNormal(Context cx)
        throws Exception
    {
        toNormal(BFacets.DEFAULT, cx);
    }

    /**
     * Transition all existing alarms to normal, which enqueues the work on
     * a separate thread for processing.
     *
     * @param newFacets facets which should change the alarm data.
     * @param cx call context from calling method
     */
    public synchronized void toNormal(BFacets newFacets, Context cx)
        throws Exception
    {
        this.lastTransition = BSourceState.normal;

        if (info != null)
        {
            // get the default alarm data for this source-state
            BFacets defAlarmData = info.makeAlarmData(BSourceState.normal);

            // merge the supplied alarm data with the def data
            newFacets = BFacets.make(newFacets, defAlarmData);
        }

        if (getAlarmService() == null)
        {
            logger.severe("Unable to transition alarm to Normal for " + getSourceOrd());
            return;
        }

        BAlarmRecord lastRecord = null;
        if (lastAlert != null && !lastAlert.isNormal())
        {
            lastRecord = lastAlert;
        }
        else if (lastFault != null && !lastFault.isNormal())
        {
            lastRecord = lastFault;
        }
        else if (lastOffnormal != null && !lastOffnormal.isNormal())
        {
            lastRecord = lastOffnormal;
        }

        // Full database sweep when several alarms occurred or no normal has happened yet,
        // mirroring the deprecated fast-path test.
        boolean all = alarmCount > 1 || firstNormal;
        if (all) // the sweep returns the cached records to normal as well
            for (BAlarmRecord r : new BAlarmRecord[] { lastAlert, lastFault, lastOffnormal })
                if (r != null) r.setSourceState(BSourceState.normal);

        Queue q = (Queue)Sys.getService(BAlarmService.TYPE)
            .fw(Fw.GET_ALARM_QUEUE, null, null, null, null);
        // The work runs on the alarm service queue, so callers do not block; fields below are
        // reset before it runs.
        q.enqueue(new ToNormalTransition(lastRecord, alarmClass, newFacets, all, cx));

        firstNormal = false;
        alarmCount = 0;
    }

    ////////////////////////////////////////////////////////////////
    // Acknowledgement
    ////////////////////////////////////////////////////////////////

    /**
     * Acknowledge the alarm and route the acknowledged record.
     *
     * @param alarm the alarm to ack
     * @return true if the alarm is a valid ack
     * @throws Exception if the alarm could not be routed
     */
    public boolean ackAlarm(BAlarmRecord alarm)
        throws Exception
    {
        // Ack time is stamped even when the ack turns out not to be valid.
        alarm.setAckTime(Clock.time());
        boolean validAck = false;
        alarm.setAckState(BAckState.acked);
        // Reset Ack Required.
        alarm.setAckRequired(false);
        alarm.setAlarmClass(getAlarmClassName());

        // If we are in normal, make sure to set the sourceState
        // to normal if it isn't already normal. This is in case
        // the sourceState of the record was previously set to normal
        // (e.g. if an alarm provider sets all previously seen sources
        // to normal for some reason) so that we go out of the ack-pending table
        if (lastTransition == BSourceState.normal && alarm.getSourceState() != BSourceState.normal)
        {
            alarm.setSourceState(BSourceState.normal);
        }

        // Validate the acknowledgement.  If the uuid of the acknowledged alarm
        // matches the cached alarm, or nothing is cached, then it's a valid ack.
        if (alarm.getAlarmTransition() == BSourceState.offnormal)
        {
            // With nothing cached any ack is accepted; otherwise only the most recent alarm of
            // that kind is a valid ack.
            validAck = (lastOffnormal == null ? true : alarm.getUuid().equals(lastOffnormal.getUuid()));
        }
        else if (alarm.getAlarmTransition() == BSourceState.fault)
        {
            validAck = (lastFault == null ? true : alarm.getUuid().equals(lastFault.getUuid()));
        }
        else if (alarm.getAlarmTransition() == BSourceState.alert)
        {
            validAck = (lastAlert == null ? true : alarm.getUuid().equals(lastAlert.getUuid()));
        }

        // The record is routed, if possible, whether or not the ack was valid; validity is only
        // reported.
        if (getAlarmService() == null)
        {
            logger.severe("Cannot route alarm for " + getSourceOrd());
        }
        else
        {
            getAlarmService().routeAlarm(alarm);
        }

        return validAck;
    }

    ////////////////////////////////////////////////////////////////
    // Accessors
    ////////////////////////////////////////////////////////////////

    /**
     * Return the last offnormal alarm record that was generated
     * @return the last offnormal alarm record generated
     */
    public BAlarmRecord getLastOffnormal()
    {
        return lastOffnormal;
    }

    /**
     * Return the last fault alarm record that was generated
     * @return the last fault alarm record generated
     */
    public BAlarmRecord getLastFault()
    {
        return lastFault;
    }

    /**
     * Return the last alert alarm record that was generated
     * @return the last alert alarm record generated
     */
    public BAlarmRecord getLastAlert()
    {
        return lastAlert;
    }


    ////////////////////////////////////////////////////////////////
    // Helpers
    ////////////////////////////////////////////////////////////////

    @SuppressWarnings("null")
    private BAlarmService getAlarmService()
    {
        // see if the standard alarm-service is running
        if (as == null)
        {
            // A missing service surfaces as a NullPointerException from the lookup, which is
            // treated as "not running".
            try
            {
                as = (BAlarmService)Sys.getService(BAlarmService.TYPE);
                alarmClass = as.lookupAlarmClass(getAlarmClassName());
            }
            catch (NullPointerException npe)
            {
                logger.log(Level.SEVERE, "AlarmSupport could not resolve AlarmService");
                return null; //not running in standard alarm service.
            }
        }

        return as;

    }


    /**
     * Snapshot of the state taken at enqueue time, applied later on the queue thread.
     */
    private class ToNormalTransition
        implements Runnable
    {
        @SuppressWarnings("synthetic-access")
        ToNormalTransition(BAlarmRecord record, BAlarmClass alarmClass, BFacets newFacets, boolean all, Context cx)
        {
            this.lastRecord = record;
            this.alarmClass = alarmClass;
            this.all = all;
            this.newFacets = newFacets;
        }

        @Override
        public void run()
        {


            // An alarm class name that no class has resolves to the default alarm class.
            boolean ackRequired = alarmClass.getAckRequired().isToNormal();
            BAlarmService alarmService = getAlarmService();

            if (alarmService != null)
            {
                if (all)
                {
                    final BAlarmRecord record = new BAlarmRecord(BUuid.make());
                    if (ackRequired)
                    {
                        record.setAckState(BAckState.unacked);
                    }
                    record.setSource(AlarmSupport.this.getSourceOrd());
                    record.setAlarmClass(AlarmSupport.this.getAlarmClassName());
                    // Uses the enqueue-time stamp, not the run time, so a delayed queue does not
                    // shift the normal time.
                    record.setNormalTime(toNormalTimestamp);
                    record.setSourceState(BSourceState.normal);
                    record.setAckRequired(ackRequired);
                    record.setAlarmData(newFacets);
                    // The database applies the normal transition to all of the source's open
                    // alarms in one call.
                    alarmService.getAlarmDb().toNormal(record);
                }
                else
                {
                    // We should only be interested in the last alert/fault/offnormal we
                    // transitioned
                    BAlarmRecord rec = null;

                    try (AlarmDbConnection conn = alarmService.getAlarmDb().getDbConnection(null))
                    {
                        if (lastRecord!= null)
                        {
                            lastRecord.setSourceState(BSourceState.normal);

                            rec = conn.getRecord(lastRecord.getUuid());
                            if (rec == null)
                            {
                                rec = new BAlarmRecord(BUuid.DEFAULT);
                                rec.setUuid(lastRecord.getUuid());
                            }
                        }
                        else
                        {
                            rec = new BAlarmRecord(BUuid.make());
                        }
                    }
                    catch(final IOException ioe)
                    {
                        // After a failure a placeholder record keeps the transition, as when no
                        // stored record is found.
                        logger.log(Level.SEVERE,"Unable to complete toNormal transition", ioe);
                        if (rec == null)
                        {
                            rec = new BAlarmRecord(lastRecord != null ? BUuid.DEFAULT : BUuid.make());
                            if (lastRecord != null)
                                rec.setUuid(lastRecord.getUuid());
                        }
                    }

                    rec.setSource(getSourceOrd());

                    rec.setAlarmClass(getAlarmClassName());
                    rec.setNormalTime(Clock.time());
                    rec.setSourceState(BSourceState.normal);
                    rec.setAckRequired(rec.getAckRequired() || ackRequired);
                    rec.setAlarmData(BFacets.make(rec.getAlarmData(), newFacets));

                    if (ackRequired)
                    {
                        rec.setAckState(BAckState.unacked);
                    }


                    // Routing uses the class stored on the record, resolved again at run time.
                    BAlarmClass ac = alarmService.lookupAlarmClass(rec.getAlarmClass());
                    ac.doRouteAlarm(rec);
                    alarmService.fireAlarm(rec);  // fire the alarm

                    // Notify flow if the source is an extension
                    BOrdList list = AlarmSupport.this.getSourceOrd();

                    // Only the first ord of the list is resolved to find the extension to notify.
                    BObject obj = list.get(0).resolve().get();
                    if (obj instanceof BAlarmSourceExt)
                    {
                        BAlarmSourceExt ext = (BAlarmSourceExt)obj;
                        ext.fireToNormal(rec);
                    }
                }
            }
            else
            {
                logger.log(Level.SEVERE, "Error transitioning alarm to normal (" +
                    AlarmSupport.this.getSourceOrd() + ")");
            }
        }

        /**
         * Initialized when the task is constructed, i.e. when toNormal(Context) enqueues it.
         */
        BAbsTime toNormalTimestamp = BAbsTime.now();
        BAlarmRecord lastRecord;
        BAlarmClass alarmClass;
        boolean all;
        BFacets newFacets;
    }

    // logger
    private static final Logger logger = Logger.getLogger("alarm");

    // alarm source component
    private BComponent comp;
    // alarm class information
    private String alarmClassName;
    private BAlarmClass alarmClass;

    // extra alarm information, from (1) BAlarmSourceInfo entries
    // defined for this source (if present)
    private BAlarmSourceInfo info = null;

    // last source state transition made
    private BSourceState lastTransition;

    // handles to alarm records in transition
    private BAlarmRecord lastOffnormal = null;
    private BAlarmRecord lastFault = null;
    private BAlarmRecord lastAlert = null;

    // number of alarms since the last normal transition
    private int alarmCount = 0;
    // whether no normal transition has happened yet
    private boolean firstNormal = true;

    /**
     * Cached after the first successful lookup; never cleared, so a service restart is not picked
     * up.
     */
    BAlarmService as = null;

    /**
     * A facet that overrides the user field of the BAlarmRecord created
     * by {@link #newAlarm}.
     */
    public static final String USER_OVERRIDE_FACET = "fw_BAlarmRecord_user";

}
