package com.tridium.nre.diagnostics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DiagnosticUtil records how often and for how long named functions run, per key,
 * from the time diagnostics started (or were reset) until paused.
 */
public final class DiagnosticUtil
{
  private DiagnosticUtil()
  {
  }

////////////////////////////////////////////////////////////////
// Recording
////////////////////////////////////////////////////////////////

  /**
   * The start time to pass to complete.
   */
  public static long nanoTime()
  {
    return System.nanoTime();
  }

  /**
   * Record a call of function with key that started at the given nanoTime.
   */
  public static void complete(long start, String function, String key)
  {
    // The elapsed time is measured before the checks, so the checks are not counted in it.
    long nanos = System.nanoTime() - start;
    // Calls are dropped while paused (stop is not 0) or when the function is ignored.
    if (stop != 0 || ignored.contains(function)) return;
    // computeIfAbsent on a synchronized map runs under the map's lock, so one function never gets
    // two stats.
    stats.computeIfAbsent(function, DiagnosticStats::new).record(key, nanos);
  }

  /**
   * Run r and record it as a call of function with key.
   */
  public static void diagnose(String function, String key, Runnable r)
  {
    long start = nanoTime();
    try
    {
      r.run();
    }
    finally
    {
      // This is in finally, so a call that throws is still recorded.
      complete(start, function, key);
    }
  }

////////////////////////////////////////////////////////////////
// Results
////////////////////////////////////////////////////////////////

  /**
   * The stats of each function, by function name (null maps to nothing).
   */
  public static Map<String, DiagnosticStats> getAllStats()
  {
    return stats;
  }

  /**
   * When diagnostics started, in milliseconds since the epoch.
   */
  public static long getDiagnosticStart()
  {
    return start;
  }

  /**
   * When diagnostics were paused, or 0 while they run.
   */
  public static long getDiagnosticStop()
  {
    return stop;
  }

  /**
   * The milliseconds from the start to the pause, or to now while running.
   */
  public static long getDiagnosticDuration()
  {
    // For example, a start of 1000 and a stop of 4000 give 3000 ms.
    return (stop != 0 ? stop : System.currentTimeMillis()) - start;
  }

////////////////////////////////////////////////////////////////
// Control
////////////////////////////////////////////////////////////////

  /**
   * Stop recording.
   */
  public static void pause()
  {
    // Only the first pause sets the time; later pauses keep it until reset.
    if (stop == 0) stop = System.currentTimeMillis();
  }

  /**
   * Drop everything recorded and ignored and start recording again from now.
   */
  public static synchronized void reset()
  {
    // This lock is shared only with other resets; complete does not take it.
    stats.clear();
    ignored.clear();
    start = System.currentTimeMillis();
    stop = 0;
  }

  /**
   * Drop what was recorded for a function.
   */
  public static void resetFunction(String function)
  {
    stats.remove(function);
  }

  /**
   * Drop what was recorded for a function and record it no more.
   */
  public static void ignoreFunction(String function)
  {
    // The function is added to ignored first, so a complete that checks after this line will not
    // re-create the removed stats.
    ignored.add(function);
    stats.remove(function);
  }

  /**
   * Drop what was recorded for a key of a function.
   */
  public static void resetKey(String function, String key)
  {
    DiagnosticStats s = stats.get(function);
    // The key's next call makes a fresh KeyStat, subject to the key limit.
    if (s != null) s.getKeyUsage().remove(key);
  }

  /**
   * Record a key of a function no more.
   */
  public static void ignoreKey(String function, String key)
  {
    DiagnosticStats s = stats.get(function);
    DiagnosticStats.KeyStat k = s == null ? null : s.getKeyUsage().get(key);
    // Only a key already recorded can be ignored. An unknown key is unaffected and is recorded
    // when it first appears.
    if (k != null) k.ignore = true;
  }

  private static final Map<String, DiagnosticStats> stats = Collections.synchronizedMap(new HashMap<>());
  private static final Set<String> ignored = ConcurrentHashMap.newKeySet();
  private static volatile long start = System.currentTimeMillis();
  /**
   * Zero means recording is running.
   */
  private static volatile long stop;
}
