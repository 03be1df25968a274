package com.tridium.nre.diagnostics;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DiagnosticStats holds the calls and time recorded for one function, and per key
 * of the function (up to MAX_KEY_USAGES keys).
 */
public class DiagnosticStats
{
  /** The most keys recorded per function. */
  public static final int MAX_KEY_USAGES = 1000;
  /** The most recent stack traces kept per key. */
  public static final int MAX_TIMED_STACKS = 5;
  /** Times are wall clock times, so they include time spent waiting. */
  public static final boolean INCLUDE_WAIT_TIME = true;

  /**
   * The constructor takes just the name, so it serves as the computeIfAbsent factory in
   * DiagnosticUtil.
   */
  DiagnosticStats(String functionName)
  {
    this.functionName = functionName;
  }

  /**
   * The function name.
   */
  public String getFunctionName()
  {
    return functionName;
  }

  /**
   * The number of calls recorded.
   */
  public long getFunctionCalls()
  {
    return calls;
  }

  /**
   * The total time of the calls recorded, in nanoseconds.
   */
  public long getTotalTime()
  {
    return totalTime;
  }

  /**
   * The stats of each key, by key.
   */
  public Map<String, KeyStat> getKeyUsage()
  {
    return keys;
  }

  /**
   * This is synchronized so that calls and totalTime are updated together. KeyStat.record runs
   * only under this lock.
   */
  synchronized void record(String key, long nanos)
  {
    KeyStat k = keys.get(key);
    // A new key gets a KeyStat only while fewer than MAX_KEY_USAGES keys exist. Later keys still
    // count in the function totals but have no KeyStat.
    if (k == null && keys.size() < MAX_KEY_USAGES) keys.put(key, k = new KeyStat(functionName, key));
    // An ignored key adds nothing, not even to the function's totals.
    if (k != null && k.ignore) return;
    ++calls;
    totalTime += nanos;
    if (k != null) k.record(nanos);
  }

////////////////////////////////////////////////////////////////
// KeyStat
////////////////////////////////////////////////////////////////

  /**
   * KeyStat holds the calls and time recorded for one key of a function, and the
   * stacks of its most recent calls.
   */
  public static class KeyStat
  {
    KeyStat(String functionName, String key)
    {
      this.functionName = functionName;
      this.key = key;
    }

    /**
     * The function name.
     */
    public String getFunctionName()
    {
      return functionName;
    }

    /**
     * The key.
     */
    public String getKey()
    {
      return key;
    }

    /**
     * The number of calls recorded.
     */
    public long getCallCount()
    {
      return calls;
    }

    /**
     * The total time of the calls recorded, in nanoseconds.
     */
    public long getTotalTime()
    {
      return totalTime;
    }

    /**
     * True if calls with this key are no longer recorded.
     */
    public boolean getIgnore()
    {
      return ignore;
    }

    /**
     * The most recent calls' stacks, oldest first.
     */
    public Map<Long, TimedStackTrace> getStacks()
    {
      return stacks;
    }

    void record(long nanos)
    {
      ++calls;
      totalTime += nanos;
      // Stacks are stored under the call number. After 7 calls with a limit of 5, calls 3 to 7
      // remain.
      stacks.put(calls, new TimedStackTrace(nanos));
    }

    private final String functionName;
    private final String key;
    private long calls;
    private long totalTime;
    /**
     * This is volatile because DiagnosticUtil.ignoreKey sets it without holding the
     * DiagnosticStats lock.
     */
    volatile boolean ignore;
    private final Map<Long, TimedStackTrace> stacks = Collections.synchronizedMap(new LinkedHashMap<Long, TimedStackTrace>()
    {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Long, TimedStackTrace> eldest)
      {
        // Once the map holds more than MAX_TIMED_STACKS entries, the eldest insertion is dropped.
        return size() > MAX_TIMED_STACKS;
      }
    });
  }

////////////////////////////////////////////////////////////////
// TimedStackTrace
////////////////////////////////////////////////////////////////

  /**
   * TimedStackTrace is the stack of one call, with its time.
   */
  public static class TimedStackTrace
  {
    TimedStackTrace(long timePerCall)
    {
      this.timePerCall = timePerCall;
    }

    /**
     * The time of the call, in nanoseconds.
     */
    public long getTimePerCall()
    {
      return timePerCall;
    }

    /**
     * When the call completed, in milliseconds since the epoch.
     */
    public long getCurrentTimeMillis()
    {
      return currentTimeMillis;
    }

    /**
     * The stack of the call.
     */
    public Throwable getStack()
    {
      return stack;
    }

    private final long timePerCall;
    /**
     * This is taken when the call is recorded, which is at completion, not at its start.
     */
    private final long currentTimeMillis = System.currentTimeMillis();
    /**
     * The stack is that of the thread recording the call, captured at completion.
     */
    private final Throwable stack = new Throwable("diagnostic stack");
  }

  private final String functionName;
  private long calls;
  private long totalTime;
  /**
   * This is a synchronized map because DiagnosticUtil removes keys outside record's lock. Callers
   * iterating over getKeyUsage must synchronize on the map.
   */
  private final Map<String, KeyStat> keys = Collections.synchronizedMap(new HashMap<>());
}
