package com.tridium.alarm.fox;

import com.tridium.alarm.AlarmColumnSpec;
import com.tridium.alarm.AlarmInput;
import com.tridium.alarm.AlarmInputCursor;
import com.tridium.alarm.AlarmOutput;
import com.tridium.alarm.BAlarmInputTable;
import com.tridium.alarm.db.BAlarmDbQueryResult;
import com.tridium.data.BToDataTable;
import com.tridium.data.DataTableDecoder;
import com.tridium.data.DataTableEncoder;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.bql.BqlQuery;
import javax.baja.collection.AbstractCursor;
import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Row;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BUuid;
import javax.baja.util.Version;

/**
 * BFoxChannel plugin handler for the "alarmdb" channel.
 */
public class BAlarmDbChannel extends BFoxChannel
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmDbChannel.class);

  /**
   * Create the channel named "alarmdb".
   */
  public BAlarmDbChannel() { super("alarmdb"); }

///////////////////////////////////////////////////////////////////////////
// Request
///////////////////////////////////////////////////////////////////////////

  /**
   * Process a request message
   */
  public FoxResponse process(FoxRequest request)
    throws Exception
  {
    String command = request.command;
    if (command == "append")         return append(request);
    if (command == "update")         return update(request);
    if (command == "getRecordCount") return getRecordCount(request);
    if (command == "getRecord")      return getRecord(request);
    if (command == "clear")          return clearRecord(request);
    if (command == "clearAll")       return clearAllRecords(request);
    if (command == "clearOld")       return clearOldRecords(request);
    if (command == "getVersion")     return getVersion(request);
    if (command == "getPermissions") return getPermissions(request);
    throw new InvalidCommandException(command);
  }

  /**
   * Process a circuit opened message
   */
  public void circuitOpened(FoxCircuit circuit)
    throws Exception
  {
    String command = circuit.command;
    if (command == "resolve")        { resolve(circuit);        return; }
    if (command == "resolve34")      { resolve34(circuit);      return; }
    if (command == "scan")           { scan(circuit);           return; }
    if (command == "timeQuery")      { timeQuery(circuit);      return; }
    if (command == "bqlQuery")       { bqlQuery(circuit);       return; }
    throw new InvalidCommandException(command);
  }

///////////////////////////////////////////////////////////////////////////
// Version
///////////////////////////////////////////////////////////////////////////

  public Version checkVersion()
  {
    // A failed lookup caches Version.ZERO instead of throwing, so callers always get a Version and
    // are steered to the oldest protocol; the failure is not retried.
    if (serverVersion == null)
      try    { serverVersion = getVersion(); }
      catch (Exception ex) { serverVersion = Version.ZERO; }
    return serverVersion;
  }

  /**
   * Return vendor version for the remote platform.  This
   * is required to enforce runtime versioning compatibility.
   */
  public Version getVersion() throws Exception
  {
    FoxRequest req = makeRequest("getVersion");
    FoxResponse resp = sendSync(req);
    return new Version(resp.getString("version", ""));
  }

  public FoxResponse getVersion(FoxRequest req) throws Exception
  {
    BAlarmService as = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    FoxResponse resp = new FoxResponse(req);
    // The vendor version of this channel's own type is reported, which the client compares against
    // its thresholds.
    resp.add("version", BAlarmDbChannel.TYPE.getVendorVersion().toString());
    return resp;
  }

///////////////////////////////////////////////////////////////////////////
// Permissions
///////////////////////////////////////////////////////////////////////////

  public BPermissions getPermissions() throws Exception
  {
    FoxRequest req = makeRequest("getPermissions");
    FoxResponse resp = sendSync(req);
    return BPermissions.make(resp.getString("permissions", ""));
  }

  public FoxResponse getPermissions(FoxRequest req) throws Exception
  {
    BAlarmService as = (BAlarmService)Sys.getService(BAlarmService.TYPE);
    FoxResponse resp = new FoxResponse(req);
    // Permissions are reported for the current session's user, not for the channel.
    resp.add("permissions", as.getAlarmDb().getPermissions(getSessionContext()).toString());
    return resp;
  }

///////////////////////////////////////////////////////////////////////////
// Append
///////////////////////////////////////////////////////////////////////////

  /**
   * Append a record to the AlarmDb.
   */
  public void append(BAlarmRecord rec) throws Exception
  {
    FoxRequest req = makeRequest("append");
    req.add("rec", FoxAlarmCodec.encodeAlarm(rec));
    sendSync(req);
  }

  /**
   * Server of append() command.
   */
  private FoxResponse append(FoxRequest req) throws Exception
  {
    BAlarmRecord alarm = FoxAlarmCodec.decodeAlarm(req.getMessage("rec"));

    // Check Permissions
    BAlarmService as = (BAlarmService) Sys.getService(BAlarmService.TYPE);

    BUser user = getSessionContext().getUser();
    BAlarmClass alarmClass = as.lookupAlarmClass(alarm.getAlarmClass());
    // An alarm whose class is unknown here is checked against the default alarm class, so the
    // write is never left unchecked.
    if (alarmClass == null) {
      alarmClass = as.getDefaultAlarmClass();
    }
    // The write permission check runs before the database connection is opened, so a refused user
    // causes no database access.
    user.check(alarmClass, BPermissions.operatorWrite);

    // get alarm db connection
    try (AlarmDbConnection conn = as.getAlarmDb().getDbConnection(null))
    {
      // apply the alarm
      conn.append(alarm);
    }

    return null;
  }

///////////////////////////////////////////////////////////////////////////
// Update
///////////////////////////////////////////////////////////////////////////

  /**
   * Update a record in the AlarmDb.
   */
  public void update(BAlarmRecord rec) throws Exception
  {
    FoxRequest req = makeRequest("update");
    req.add("rec", FoxAlarmCodec.encodeAlarm(rec));
    sendSync(req);
  }

  /**
   * Server of update() command.
   */
  private FoxResponse update(FoxRequest req) throws Exception
  {
    BAlarmRecord alarm = FoxAlarmCodec.decodeAlarm(req.getMessage("rec"));

    // Check Permissions
    BAlarmService as = (BAlarmService) Sys.getService(BAlarmService.TYPE);

    BUser user = getSessionContext().getUser();
    BAlarmClass alarmClass = as.lookupAlarmClass(alarm.getAlarmClass());
    if (alarmClass == null) {
      alarmClass = as.getDefaultAlarmClass();
    }
    // Same permission rule as append: operatorWrite on the record's alarm class, or on the default
    // class when it is unknown.
    user.check(alarmClass, BPermissions.operatorWrite);

    // get alarm db connection
    try (AlarmDbConnection conn = as.getAlarmDb().getDbConnection(null))
    {
      // apply the alarm
      conn.update(alarm);
    }

    return null;
  }

///////////////////////////////////////////////////////////////////////////
// Get Record Count
///////////////////////////////////////////////////////////////////////////

  public int getRecordCount()
    throws Exception
  {
    FoxRequest req = makeRequest("getRecordCount");
    FoxResponse resp = sendSync(req);
    // The count is read from the reply; a missing field is not defaulted here.
    return resp.getInt("count");
  }

  private FoxResponse getRecordCount(FoxRequest req)
    throws Exception
  {
    BAlarmService as = (BAlarmService)Sys.getService(BAlarmService.TYPE);

    FoxResponse resp = new FoxResponse(req);
    // get alarm db connection
    try (AlarmDbConnection conn = as.getAlarmDb().getDbConnection(null))
    {
      int count = conn.getRecordCount();
      resp.add("count", count);
    }
    return resp;
  }

///////////////////////////////////////////////////////////////////////////
// Get Alarm Rec
///////////////////////////////////////////////////////////////////////////

  /**
   * Pull an alarm record by uuid.
   */
  public BAlarmRecord getRecord(BUuid uuid)
    throws Exception
  {
    FoxRequest req = makeRequest("getRecord");
    req.add("uuid", uuid.encodeToString());
    FoxResponse resp = sendSync(req);
    return FoxAlarmCodec.decodeAlarm(resp.getMessage("rec"));
  }

  /**
   * Server of getRecord() command.
   */
  private FoxResponse getRecord(FoxRequest req)
    throws Exception
  {
    BUser user = getSessionContext().getUser();
    BUuid uuid = (BUuid)BUuid.DEFAULT.decodeFromString(req.getString("uuid"));
    BAlarmService as = (BAlarmService)Sys.getService(BAlarmService.TYPE);

    // get alarm db connection
    BAlarmRecord alarm = null;
    try (AlarmDbConnection conn = as.getAlarmDb().getDbConnection(null))
    {
      // get the alarm
      alarm = conn.getRecord(uuid);
    }

    // check exists
    if (alarm == null) {
      throw new AlarmException("Alarm " + uuid + " not found.");
    }

    BAlarmClass alarmClass = as.lookupAlarmClass(alarm.getAlarmClass());
    if (alarmClass == null) {
      alarmClass = as.getDefaultAlarmClass();
    }
    // Read permission is checked only after loading, since the alarm class is known only from the
    // record itself.
    user.check(alarmClass, BPermissions.operatorRead);

    FoxResponse resp = new FoxResponse(req);
    resp.add("rec", FoxAlarmCodec.encodeAlarm(alarm));
    return resp;
  }

///////////////////////////////////////////////////////////////////////////
// Clear All
///////////////////////////////////////////////////////////////////////////

  /**
   * Clear all alarms records from the AlarmDb.
   */
  public void clearAllRecords()
    throws Exception
  {
    // Sent without waiting for a reply, so a failure on the server is not reported to the caller.
    sendAsync(makeRequest("clearAll"));
  }

  /**
   * Server of clearAll command.  Clear all alarm records.
   */
  private FoxResponse clearAllRecords(FoxRequest req)
    throws Exception
  {
    BAlarmService service = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    // When no alarm service is found the request is accepted and silently does nothing.
    if (service != null) {
      // get alarm db connection
      try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
      {
        conn.clearAllRecords(getSessionContext());
      }
    }
    return null;
  }

///////////////////////////////////////////////////////////////////////////
// Clear Old
///////////////////////////////////////////////////////////////////////////

  /**
   * Clear all alarms that occurred before the specified time.
   */
  public void clearOldRecords(BAbsTime before)
    throws Exception
  {
    FoxRequest req = makeRequest("clearOld");
    // The time goes as milliseconds and the server rebuilds it with BAbsTime.make from
    // getTime("before").
    req.add("before", before.getMillis());
    // Asynchronous like clearAllRecords; the cutoff travels as epoch milliseconds.
    sendAsync(req);
  }

  /**
   * Server of clearOld() command.
   */
  private FoxResponse clearOldRecords(FoxRequest req)
    throws Exception
  {
    BAbsTime t = BAbsTime.make(req.getTime("before"));
    BAlarmService service = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    if (service != null) {
      // get alarm db connection
      try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
      {
        conn.clearOldRecords(t, getSessionContext());
      }
    }
    return null;
  }

///////////////////////////////////////////////////////////////////////////
// Clear One
///////////////////////////////////////////////////////////////////////////

  /**
   * Clear a single alarm record
   */
  public void clearRecord(BUuid uuid)
    throws Exception
  {
    FoxRequest req = makeRequest("clear");
    req.add("uuid", uuid.encodeToString());
    sendAsync(req);
  }

  /**
   * Server of clear() command.  Clear a single alarm by uuid.
   */
  private FoxResponse clearRecord(FoxRequest req)
    throws Exception
  {
    BUuid uuid = (BUuid)BUuid.DEFAULT.decodeFromString(req.getString("uuid"));
    BAlarmService service = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    if (service != null) {
      // get alarm db connection
      try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
      {
        conn.clearRecord(uuid, getSessionContext());
      }
    }
    return null;
  }

///////////////////////////////////////////////////////////////////////////
// Scan
///////////////////////////////////////////////////////////////////////////

  /**
   * Return a cursor iterating all the alarm records in the chronicle.
   */
  public Cursor<BAlarmRecord> scan() throws Exception
  {
    FoxCircuit circuit = openCircuit("scan");
    // The returned cursor reads lazily from the open circuit, which the server closes once every
    // record is written.
    AlarmInput alarmIn = new AlarmInput(new DataInputStream(circuit.getInputStream()));
    return new AlarmInputCursor(alarmIn, null);
  }

  /**
   * Handle a new 'scan' circuit.
   */
  private void scan(FoxCircuit circuit) throws Exception
  {
    try
    {
      // get the database
      BAlarmService    service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
      BAlarmDatabase   db      = service.getAlarmDb();

      // get alarm db connection
      try (AlarmDbConnection conn = db.getDbConnection(null))
      {
        // scan all records the user may read
        Cursor<BAlarmRecord> result = new AlarmSecurityCursor(conn.scan(), service, BPermissions.operatorRead, getSessionContext());

        // output the records
        DataOutputStream dOut = new DataOutputStream(circuit.getOutputStream());
        AlarmOutput out = new AlarmOutput(null, dOut);
        while (result.next())
        {
          out.write(result.get());
        }
        // Flushing and closing the AlarmOutput end the stream, which tells the client-side cursor
        // there are no more records.
        out.flush();
        out.close();
      }
    }
    finally
    {
      // The circuit is closed even when the query or a write fails, so the client's read ends
      // instead of waiting.
      circuit.close();
    }
  }

///////////////////////////////////////////////////////////////////////////
// Time Query
///////////////////////////////////////////////////////////////////////////

  /**
   * Perform a local time query of the alarm records in the chronicle within
   * a local time window.  Returns a cursor iterating the alarm records.
   * @param startTime The first alarm record time to include.  A value of
   *   BAbsTime.NULL indicates an open interval.
   * @param endTime The last alarm time to include.  A value of
   *   BAbsTime.NULL indicates an open interval.
   * @return A Cursor object iterating the resulting alarm records.
   * @exception AlarmException if there are any problems.
   */
  public Cursor<BAlarmRecord> timeQuery(BAbsTime startTime, BAbsTime endTime)
    throws Exception
  {
    // open the circuit
    FoxCircuit circuit = openCircuit("timeQuery");

    // build the query
    FoxMessage query = new FoxMessage();
    // A null or BAbsTime.NULL bound is simply not sent, and the server reads its absence as an
    // open end.
    if (startTime != null && !startTime.isNull()) query.add("startTime", startTime.getMillis());
    if (endTime   != null && !endTime.isNull())   query.add("endTime",   endTime.getMillis());

    // write the message
    circuit.writeMessage(query);
    circuit.flush();

    // get back a cursor for the circuit
    AlarmInput alarmIn = new AlarmInput(new DataInputStream(circuit.getInputStream()));
    return new AlarmInputCursor(alarmIn, null);
  }

  /**
   * Handle a new 'timeQuery' circuit.
   */
  private void timeQuery(FoxCircuit circuit)
    throws Exception
  {
    try
    {
      // get the database
      BAlarmService    service = (BAlarmService)Sys.getService(BAlarmService.TYPE);
      BAlarmDatabase   db      = service.getAlarmDb();

      // read the query message
      FoxMessage query = circuit.readMessage();
      BAbsTime startTime = null;
      BAbsTime endTime = null;

      // check for start time
      long millis = query.getTime("startTime", -1);
      if (millis != -1) startTime = BAbsTime.make(millis);
      // check for end time
      millis = query.getTime("endTime", -1);
      if (millis != -1) endTime = BAbsTime.make(millis);

      // perform the query
      // get alarm db connection
      try (AlarmDbConnection conn = db.getDbConnection(null))
      {
        Cursor<BAlarmRecord> result = conn.timeQuery(startTime, endTime);
        // Records are filtered for operatorRead per alarm class before being streamed to the
        // client.
        result = new AlarmSecurityCursor(result, service, BPermissions.operatorRead, getSessionContext());

        // output the records
        DataOutputStream dOut = new DataOutputStream(circuit.getOutputStream());
        AlarmOutput out = new AlarmOutput(null, dOut);
        while (result.next())
        {
          out.write(result.get());
        }
        out.flush();
        out.close();
      }
    }
    finally
    {
      circuit.close();
    }
  }

///////////////////////////////////////////////////////////////////////////
// Bql Query
///////////////////////////////////////////////////////////////////////////

  /**
   * Perform a BQL query of the alarm records in the chronicle.  Returns
   * a cursor iterating the BQL query result.
   * @param bql The query to perform on the chronicle.
   * @exception AlarmException if there are any problems.
   */
  public Cursor<BAlarmRecord> bqlQuery(BqlQuery bql)
    throws Exception
  {
    // Check station version
    Version stationVer = getVersion();
    // Stations older than 3.4.23 are refused before any circuit is opened, so no circuit is left
    // dangling.
    if (stationVer.compareTo(new Version("3.4.23")) < 0)
    {
      throw new AlarmException("Incompatible Version: " + stationVer + " < 3.4.23");
    }

    // open the circuit
    FoxCircuit circuit = openCircuit("bqlQuery");

    // build the query
    FoxMessage query = new FoxMessage();
    // A null query sends no "bql" field, and the server then builds its query from an empty
    // string.
    if (bql != null) query.add("bql", bql.getBody());

    // write the message
    circuit.writeMessage(query);
    circuit.flush();

    // get back a cursor for the circuit
    AlarmInput alarmIn = new AlarmInput(new DataInputStream(circuit.getInputStream()));
    return new AlarmInputCursor(alarmIn, null);
  }

  /**
   * Handle a new 'bqlQuery' circuit.
   */
  private void bqlQuery(FoxCircuit circuit)
    throws Exception
  {
    try
    {
      // get the database
      BAlarmService service = (BAlarmService) Sys.getService(BAlarmService.TYPE);
      BAlarmDatabase db = service.getAlarmDb();

      // read the query message
      FoxMessage query = circuit.readMessage();
      // A missing "bql" field becomes an empty query string.
      BqlQuery bql = BqlQuery.make(query.getString("bql", ""));

      // perform the query
      try (Cursor<BAlarmRecord> result = new AlarmSecurityCursor(((BAlarmDbQueryResult) db.bqlQuery(null, bql)).cursor(),
             service, BPermissions.operatorRead, getSessionContext()))
      {
        // output the records
        DataOutputStream dOut = new DataOutputStream(circuit.getOutputStream());
        AlarmOutput out = new AlarmOutput(null, dOut);
        while (result.next())
        {
          out.write(result.get());
        }
        out.flush();
        out.close();
      }
    }
    finally
    {
      circuit.close();
    }
  }

///////////////////////////////////////////////////////////////////////////
// Wire
///////////////////////////////////////////////////////////////////////////

  /**
   * Resolve an ord against the remote alarm database.  Servers at
   * version 3.4 or later use the 'resolve34' circuit, which can return
   * either alarm records or a generic data table; older servers use
   * the 'resolve' circuit, which returns alarm records only.
   *
   * @param ord Object to be resolved.
   * @return the resolved object.
   */
  public BObject resolve(BOrd ord)
    throws Exception
  {
    // The server version is fetched once per channel and cached, so later resolves make no extra
    // round trip.
    Version serverVersion = checkVersion();
    boolean useResolve34 = false;

    // Check if using resolve34 url
    if (serverVersion.major() == 3)
    {
      useResolve34 = serverVersion.minor() >= 4;
    }
    else if (serverVersion.major() >= 4)
    {
      useResolve34 = true;
    }
    else
    {
      useResolve34 = false;
    }

    if (useResolve34)
    {
      // The ord is made session-relative before sending so the server resolves it against its own
      // side.
      ord = ord.relativizeToSession();

      // open the circuit
      FoxCircuit circuit = openCircuit("resolve34");

      // build the ord query message
      FoxMessage query = new FoxMessage();
      query.add("ord", ord.toString());

      // write the message
      circuit.writeMessage(query);
      circuit.flush();

      FoxMessage resp = circuit.readMessage();

      // The server sends "records" or "table" in this header; any other value ends the call with
      // an exception.
      String resultType = resp.getString("resultType", null);
      if (resultType.equals("records"))
      {
        DataInputStream in = new DataInputStream(circuit.getInputStream());
        // Column specs come first on the stream, then the records, matching the order in which
        // resolve34 writes them.
        AlarmColumnSpec[] projection = readColumns(in);
        AlarmInput alarmIn = new AlarmInput(in);
        return new BAlarmInputTable(projection, alarmIn);
      }
      else if (resultType.equals("table"))
      {
        BIDataTable result = DataTableDecoder.decode(new DataInputStream(circuit.getInputStream()));
        // The table is fully decoded into memory here, so the circuit can be closed at once; in
        // the "records" branch the circuit stays open for the returned table to read from.
        circuit.close();
        return (BObject) result;
      }
      else
      {
        throw new UnsupportedOperationException("Unsupported result type: " + resultType);
      }
    }
    else // use Old resolve() (3.3.x backwards compatibility)
    {
      ord = ord.relativizeToSession();

      // open the circuit
      FoxCircuit circuit = openCircuit("resolve");

      // build the ord query message
      FoxMessage query = new FoxMessage();
      query.add("ord", ord.toString());

      // write the message
      circuit.writeMessage(query);
      circuit.flush();

      // get back an input stream to read the records being returned
      DataInputStream in = new DataInputStream(circuit.getInputStream());
      AlarmInput alarmIn = new AlarmInput(in);
      return new BAlarmInputTable(null, alarmIn);
    }
  }

  /**
   * Handle a new 'resolve' circuit.
   */
  private void resolve(FoxCircuit circuit) throws Exception
  {
    BAlarmService service = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    try
    {
      // read the ord query message
      FoxMessage query = circuit.readMessage();

      // decode the ord
      BOrd ord = BOrd.make(query.getString("ord"));

      // get the BObject referenced by the ord
      BObject result = ord.resolve(this).get();

      // output the records
      DataOutputStream dOut = new DataOutputStream(circuit.getOutputStream());
      // Only table results can be streamed as records; any other resolved object is an error.
      if (result instanceof BITable) {
        BITable<BAlarmRecord> table = (BITable<BAlarmRecord>) result;
        AlarmOutput out = new AlarmOutput(table, dOut);
        // Each record passes the same operatorRead filter as scan and timeQuery before it is
        // written.
        try (Cursor<BAlarmRecord> c = new AlarmSecurityCursor(table.cursor(), service, BPermissions.operatorRead, getSessionContext()))
        {
          while (c.next())
          {
            out.write(c.get());
          }
        }
        out.flush();
        out.close();
      }
      else
      {
        throw new IllegalStateException("Unsupported result type: " + result.getClass().getName());
      }
    }
    finally
    {
      circuit.close();
    }
  }

///////////////////////////////////////////////////////////////////////////
// Wire34
///////////////////////////////////////////////////////////////////////////

  /**
   * Handle a new 'resolve34' circuit.
   */
  private void resolve34(FoxCircuit circuit) throws Exception
  {
    BAlarmService service = (BAlarmService) Sys.getService(BAlarmService.TYPE);
    try
    {
      // read the ord query message
      FoxMessage query = circuit.readMessage();
      FoxMessage resp = new FoxMessage("resp");

      // decode the ord
      BOrd ord = BOrd.make(query.getString("ord"));

      // get the BObject referenced by the ord
      BObject result = ord.resolve(this).get();
      // This flag is always set, since resolution failures throw before this point and no header
      // is sent.
      resp.add("resolved", true);

      // output the records
      DataOutputStream dOut = new DataOutputStream(circuit.getOutputStream());
      if (result instanceof BITable)
      {
        // Check Result types to see if it is a ResultTable or Records
        BITable<BAlarmRecord> table = (BITable<BAlarmRecord>) result;
        ColumnList columns = table.getColumns();

        boolean sendRecords = true;
        // A throwaway record used only to test whether each table column names a real BAlarmRecord
        // property; its fresh uuid is never stored or sent.
        BAlarmRecord proto = new BAlarmRecord(BUuid.make());

        // check all columns exist in the alarm record
        for (int i = 0; i < columns.size(); i++)
        {
          Column col = columns.get(i);
          if (proto.getProperty(col.getName()) == null)
          {
            sendRecords = false;
            break;
          }
        }

        if (sendRecords)
        {
          resp.add("resultType", "records");
          // Send response header
          circuit.writeMessage(resp);
          circuit.flush();

          // Column specs go out ahead of the records; the client's readColumns reads them back in
          // this order before building its AlarmInput.
          writeColumns(table, dOut, getSessionContext());

          AlarmOutput out = new AlarmOutput(table, dOut);
          try (Cursor<BAlarmRecord> c = new AlarmSecurityCursor(table.cursor(), service, BPermissions.operatorRead, getSessionContext()))
          {
            while (c.next())
            {
              out.write(c.get());
            }
          }
          out.flush();
          out.close();
        }
        else
        {
          resp.add("resultType", "table");
          // Send response header
          circuit.writeMessage(resp);
          circuit.flush();

          DataOutputStream out = new DataOutputStream(circuit.getOutputStream());
          // The rows pass the same per-class operatorRead filter as the record branch.
          BIDataTable<BAlarmRecord> readable = new BToDataTable<BAlarmRecord>(table)
          {
            public TableCursor<BAlarmRecord> cursor()
            {
              TableCursor<BAlarmRecord> rows = super.cursor();
              Cursor<BAlarmRecord> c = new AlarmSecurityCursor(rows, service, BPermissions.operatorRead, getSessionContext());
              return new AbstractTableCursor<BAlarmRecord>(this)
              {
                protected boolean advanceCursor() { return c.next(); }
                public Row<BAlarmRecord> row() { return rows.row(); }
                public Context getContext() { return rows.getContext(); }
                protected void closeCursor() { rows.close(); }
              };
            }
          };
          DataTableEncoder.encode(readable, out, getSessionContext());
          out.flush();
          out.close();
        }
      }
      else
      {
        throw new IllegalStateException("Unsupported result type: " + result.getClass().getName());
      }
    }
    finally
    {
      circuit.close();
    }
  }

  private AlarmColumnSpec[] readColumns(DataInput in) throws Exception
  {
    int count = in.readInt();
    // A negative count is rejected before allocating, so a corrupt length cannot start a huge or
    // endless read; zero yields an empty array.
    if (count < 0)
    {
      throw new IOException("Invalid column count: " + count);
    }
    List<AlarmColumnSpec> specs = new ArrayList<>();
    for (int i = 0; i < count; i++)
    {
      specs.add(AlarmColumnSpec.read(in));
    }
    return specs.toArray(new AlarmColumnSpec[specs.size()]);
  }

  private void writeColumns(BITable<BAlarmRecord> table, DataOutput out, Context cx) throws Exception
  {
    ColumnList columns = table.getColumns();
    // The count is written as an int first so readColumns knows how many specs follow.
    out.writeInt(columns.size());
    for (int i = 0; i < columns.size(); i++) {
      Column c = columns.get(i);
      new AlarmColumnSpec(c.getName(), c.getDisplayName(cx), c.getFacets()).write(out);
    }
  }

///////////////////////////////////////////////////////////////////////////
// AlarmSecurityCursor
///////////////////////////////////////////////////////////////////////////

  /**
   * AlarmSecurityCursor filters out alarm records that the user does not have
   * the necessary read permissions to view.  All other operations on the cursor
   * will function normally.
   */
  private class AlarmSecurityCursor extends AbstractCursor<BAlarmRecord>
  {
    /**
     * Wrap an inner cursor, passing only records whose alarm class
     * grants the required permissions to the context's user.
     */
    public AlarmSecurityCursor(Cursor<BAlarmRecord> inner, BAlarmService service, BPermissions required, Context context)
    {
      this.inner = inner;
      this.service = service;
      this.required = required;
      this.context = context;

      if( context != null )
        user = context.getUser();
      else
        user = null;
    }

    public Context getContext(){ return context; }

    /**
     * Get the current record.
     */
    protected BAlarmRecord doGet() { return rec; }

    /**
     * Advance to the next record
     */
    protected boolean advanceCursor()
    {
      // Records the user may not read are skipped rather than ending the cursor, so one hidden
      // record never hides the ones after it.
      while (inner.next())
      {
        rec = inner.get();
        // check if user is null then context was null
        if (user == null) return true;

        BAlarmClass alarmClass = service.lookupAlarmClass(rec.getAlarmClass());
        // Records whose alarm class cannot be found are checked against the default alarm class,
        // the same fallback used by append, update and getRecord.
        if (alarmClass == null) alarmClass = service.getDefaultAlarmClass();
        BPermissions cp = getClassPermissions(user, alarmClass);
        if (cp.has(required))
        {
          return true;
        }
      }
      return false;
    }

    /**
     * Always fails since the record is not a BComponent.
     */
    public boolean nextComponent() { while( inner.next() ); return false; }

    /**
     * Forward if cls is BAlarmRecord or a subclass, otherwise fail.
     */
    public boolean next(Class<Object> cls)
    {
      // Only BAlarmRecord or a subclass can match; any other class drains the inner cursor and
      // reports no more rows.
      if( BAlarmRecord.class.isAssignableFrom(cls) )
        return next();
      else{ while( inner.next() ); return false; }
    }

    /**
     * Get Permission from HashMap, or lookup permission and then
     * store it in the hashmap.
     */
    private BPermissions getClassPermissions(BUser user, BAlarmClass ac)
    {
      // Permissions are cached per alarm class handle for the life of this cursor, so each class
      // is looked up once however many records share it; permission changes made during a scan are
      // not seen by it.
      BPermissions p = classPermissions.get(ac.getHandle());
      if (p == null)
      {
        p = getPermissionsFor(ac);
        classPermissions.put(ac.getHandle(), p);
      }
      return p;
    }

    private Cursor<BAlarmRecord> inner;
    private BAlarmService service;
    private BUser user;
    private Context context;
    private BPermissions required;
    private BAlarmRecord rec;
    private HashMap<Object, BPermissions> classPermissions = new HashMap<>();
  }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  private Version serverVersion;

}
