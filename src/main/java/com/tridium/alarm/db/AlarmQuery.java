package com.tridium.alarm.db;

import java.util.HashMap;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.SyntaxException;
import javax.baja.util.BUuid;

public class AlarmQuery implements OrdQuery
{
  ///////////////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////////////

  public AlarmQuery(String query)
  {
    this.query = query;
  }

  ///////////////////////////////////////////////////////////////////////////
  // OrdQuery
  ///////////////////////////////////////////////////////////////////////////

  public boolean isHost() { return false; }
  public boolean isSession() { return false; }

  public void normalize(OrdQueryList list, int index)
  {
    // we must come after session-space (shift to end of session)
    list.shiftToSession(index);
  }

  public String getScheme() { return "alarm"; }

  public String getBody()
  {
    return query;
  }


  /**
   * A query with no parameters, such as a blank body, refers to the whole database rather than to
   * a single record.
   */
  public boolean isDbQuery()
  {
    parse();
    // Parameters other than uuid also make this false, so the query is treated as a record lookup.
    return paramMap.size() == 0;
  }

  public BUuid getUuid()
  {
    parse();
    String uuid = paramMap.get("uuid");
    if (uuid != null)
    {
      return BUuid.make(uuid);
    }
    return null;
  }

  public String getQueryParameter(String key, String def)
  {
    parse();
    String val = paramMap.get(key);
    if(val == null)
      return def;
    return val;
  }

  public String toString()
  {
    return "alarm:" + query;
  }


  /**
   * This query is broken down into a parameter map where each parameter contains a key
   * and value. Each parameter is separated by a ";" and the key value pairs are separated by a
   * "=".
   *
   * Example: myKey1=value1;myKey2=value2;myKey3=value3 ...
   */
  public void parse()
  {
    //Check if this query is already parsed
    if(paramMap != null)
      return;
    //Create the parameter map
    paramMap = new HashMap<String, String>();
    // If query is null or blank no need to parse
    if(query == null || query.length() == 0)
      return;
    // offset marks where the current key starts, and eq marks the '=' that ends it. For "a=1;b=2"
    // the first pass reads key "a" and value "1", then offset becomes 4.
    int offset = 0;
    int eq = query.indexOf('=');
    while(eq != -1)
    {
      String key = null;
      String value = null;
      // Find next parameter
      int semi = query.indexOf(';', eq);
      // Grab key
      key = query.substring(offset, eq);
      if(semi == -1)
      {
        value = query.substring(eq+1);
      }
      else
      {
        value = query.substring(eq+1, semi);
      }
      // Put key and value in map
      paramMap.put(key, value);
      // If there are no more parameters break out of while loop
      if(semi == -1)
        break;
      // set offset to skip over semicolon
      offset = semi+1;
      // Start at last substring until the next equals sign, if its not found and the
      // value taken to end of string is not more than our offset this is a parsing error.
      eq = query.indexOf('=', offset);
      // A trailing ';' leaves offset at the end of the string and is accepted. Any other text
      // after a ';' that has no '=' is rejected.
      if(eq == -1 && offset != query.length())
        throw new SyntaxException("Expecting =");
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////////////

  private String query;
  /**
   * Stays null until parse() first runs and is filled only once, so a parse error is thrown again
   * on every later call.
   */
  private HashMap<String, String> paramMap;
}
