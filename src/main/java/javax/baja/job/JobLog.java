package javax.baja.job;

import com.tridium.util.ThrowableUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.baja.sys.BAbsTime;
import javax.baja.util.BFormat;

/**
 *  JobLog is a sequenced list of log items for a job.
 */
public final class JobLog
{     
  public JobLog() 
  {
    // Starting at -1 makes the first added item number 0.
    this(-1);
  }
  
  public JobLog(long sequenceNumber)
  {
    this.sequenceNumber = sequenceNumber;
    // The first item added takes sequenceNumber + 1, so this records the number of the first item
    // ever added, even after older ones are trimmed.
    this.initialSequenceNumber = sequenceNumber + 1;
  }
  
  public int size() { return items.size(); }
  
  public JobLogItem getItem(int i) { return items.get(i); }

  public JobLogItem[] getItems()
  {
    return items.toArray(new JobLogItem[items.size()]);
  }
  
/**
 * Limit the number of items that the JobLog maintains before
 * discarding older items and only remembering as many
 * new items as maxItems.   Note this method will
 * shorten the existing list immediately by discarding
 * old items.
 *
 * Set to -1 to have JobLog to have no maximum limit.
 * Default is no maximum limit.
 */
  public void setLimit(int maxItems)
  {
    this.limit = maxItems;
    // Any negative value other than -1 also disables trimming, though getLimit returns it
    // unchanged.
    if (maxItems > -1)
    {
      while (items.size() > maxItems)
      {
        items.remove(0);
      }
    }
  }
  
  public int getLimit()
  {
    return limit;
  }

//////////////////////////////////////////////////////////////////////////
// Start
//////////////////////////////////////////////////////////////////////////

  /**
   * A new start log item.
   */
  public void start(String message)
  {
    add(new JobLogItem(1, message));
  }
  
  /**
   * A new start log item from a lexicon pattern.
   */
  public void start(String module, String key, String[] args)
  {
    add(new JobLogItem(1, module, key, args));
  }

//////////////////////////////////////////////////////////////////////////
// End
//////////////////////////////////////////////////////////////////////////

  /**
   * Convenience for end(success, appendText, null)
   */
  public void endSuccess(String appendNonLocalizedMessageText)
  {
    end(3, appendNonLocalizedMessageText, null);
  }

  /**
   * Convenience for end(success, appendModule, appendKey, appendArgs, null)
   */
  public void endSuccess(String appendModule, String appendKey, String[] appendArgs)
  {
    end(3, appendModule, appendKey, appendArgs, null);
  }

  /**
   * Convenience for end(success, null, null)
   */
  public void endSuccess()
  {
    end(3, null, null);
  }

  /**
   * Convenience for end(failed, appendText, exception)
   */
  public void endFailed(String appendFailureNonLocalizedMessageText, Throwable exception)
  {
    end(4, appendFailureNonLocalizedMessageText, exception);
  }

  /**
   * Convenience for end(failed, appendModule, appendKey, appendArgs, exception)
   */
  public void endFailed(String appendModule, String appendKey, String[] appendArgs, Throwable exception)
  {
    end(4, appendModule, appendKey, appendArgs, exception);
  }

 /**
  * Convenience for end(failed, null, exception)
  */
  public void endFailed(Throwable exception)
  {
    end(4, null, exception);
  }

  /**
   * Convenience for end(failed, appendFailureText, null)
   */
  public void endFailed(String appendFailureNonLocalizedMessageText)
  {
    end(4, appendFailureNonLocalizedMessageText, null);
  }

  /**
   * Convenience for end(failed, appendModule, appendKey, appendArgs, null)
   */
  public void endFailed(String appendModule, String appendKey, String[] appendArgs)
  {
    end(4, appendModule, appendKey, appendArgs, null);
  }

  /**
   * End most most recent item in log.
   * Note the appended text will get appended to the previously started
   * item.  Be aware that details and therefore exception
   * gets copied to the item.
   */
  public void end(int endId, String appendNonLocalizedMessageText, Throwable exception)
  {
    // Ending with no started item is silently ignored.
    JobLogItem lastItem = items.isEmpty() ? null : items.get(items.size() - 1);
    if (lastItem == null) return;
    
    // The item is rewritten in place, so a start item becomes the success or failure item rather
    // than a new entry being added; the sequence number does not change.
    lastItem.id = endId;
    lastItem.timestamp = BAbsTime.make();

    if (appendNonLocalizedMessageText != null && appendNonLocalizedMessageText.length() > 0)
    {
      // An empty or null append leaves the message untouched; otherwise "; " separates it from the
      // start text.
      lastItem.message = lastItem.message + "; " + appendNonLocalizedMessageText;
    }
    
    if (exception != null)
    {
      lastItem.details = ThrowableUtil.dumpToString(exception);
    }
  }

  /**
   * End most most recent item in log.
   * Note the appended text will get appended to the previously started
   * item.  Be aware that details and therefore exception
   * gets copied to the item.
   */
  public void end(int endId, String appendModule, String appendKey, String[] appendArgs, Throwable exception)
  {
    JobLogItem lastItem = items.isEmpty() ? null : items.get(items.size() - 1);
    if (lastItem == null) return;
    
    lastItem.id = endId;
    lastItem.timestamp = BAbsTime.make();

    // Only the module is tested, so a null key with a non-empty module still goes to the lexicon
    // lookup.
    if (appendModule != null && appendModule.length() > 0)
    {
      String appendMessage = BFormat.getLexiconPattern(appendModule, appendKey, appendArgs);
      lastItem.message = lastItem.message + "; " + appendMessage;
    }
    
    if (exception != null)
    {
      lastItem.details = ThrowableUtil.dumpToString(exception);
    }
  }

//////////////////////////////////////////////////////////////////////////
// Message
//////////////////////////////////////////////////////////////////////////

  /**
   * A new message log item.
   */
  public void message(String message)
  {
    add(new JobLogItem(0, message));
  }

  /**
   * A new message log item from a lexicon pattern.
   */
  public void message(String module, String key, String[] args)
  {
    add(new JobLogItem(0, module, key, args));
  }

  /**
   * A new message log item.
   * Convenience for message(module, key, new String[] { arg });
   */
  public void message(String module, String key, String arg)
  {
    add(new JobLogItem(0, module, key, new String[] { arg }));
  }

  /**
   * A new message log item.
   * Convenience for message(module, key, null);
   */
  public void message(String module, String key)
  {
    add(new JobLogItem(0, module, key, null));
  }

  
//////////////////////////////////////////////////////////////////////////
// Success
//////////////////////////////////////////////////////////////////////////

  /**
   * A new success log item.
   */
  public void success(String nonLocalizedMessage)
  {
    add(new JobLogItem(3, nonLocalizedMessage));
  }
  
  /**
   * A new success log item from a lexicon pattern with one argument.
   */
  public void success(String module, String key, String arg)
  {
    add(new JobLogItem(3, module, key, new String[] { arg }));
  }
  
  /**
   * A new success log item from a lexicon pattern without arguments.
   */
  public void success(String module, String key)
  {
    add(new JobLogItem(3, module, key, null));
  }

  /**
   * A new success log item from a lexicon pattern.
   */
  public void success(String module, String key, String[] args)
  {
    add(new JobLogItem(3, module, key, args));
  }

//////////////////////////////////////////////////////////////////////////
// Failed
//////////////////////////////////////////////////////////////////////////

  /**
   * A new failed log item.
   */
  public void failed(String nonLocalizedMessage)
  {
    add(new JobLogItem(4, nonLocalizedMessage));
  }
  
  /**
   * A new failed log item from a lexicon pattern.
   */
  public void failed(String module, String key, String[] args)
  {
    add(new JobLogItem(4, module, key, args));
  }
  
  /**
   * A new failed log item from a lexicon pattern with one argument.
   */
  public void failed(String module, String key, String arg)
  {
    add(new JobLogItem(4, module, key, new String[] { arg }));
  }
  
  /**
   * A new failed log item from a lexicon pattern without arguments.
   */
  public void failed(String module, String key)
  {
    add(new JobLogItem(4, module, key, null));
  }
  
/**
 * A new failed log item with exception
 */  
  public void failed(String message, Throwable exception)
  {
    add(new JobLogItem(4, message, exception));
  }

  /**
   * A new failed log item with exception
   */  
  public void failed(String module, String key, String[] args, Throwable exception)
  {
    add(new JobLogItem(4, module, key, args, exception));
  }
  
/**
 * A new failed log item with exception
 */  
  public void failed(String module, String key, String arg, Throwable exception)
  {
    add(new JobLogItem(4, module, key, new String[] { arg }, exception));
  }
  
/**
 * A new failed log item with exception
 */  
  public void failed(String module, String key, Throwable exception)
  {
    add(new JobLogItem(4, module, key, null, exception));
  }

//////////////////////////////////////////////////////////////////////////
// Add
//////////////////////////////////////////////////////////////////////////

  /**
   * Add new item to job log's list.  This updates
   * the sequenceNumber by 1.
   */
  public void add(JobLogItem item)
  {
    items.add(item);
    // The counter keeps rising when the limit discards old items, so numbers stay unique and never
    // reused within this log.
    sequenceNumber++;
    
    // Trimming happens after the counter moves, so the newest item is always kept; a limit of 0
    // keeps nothing while still counting.
    if (limit > -1)
    {
      while (items.size() > limit)
      {
        items.remove(0);
      }
    }
  }
  
  /**
   * Encode the items, each followed by a new line character.
   */
  public String encode()
  {
    final StringBuffer s = new StringBuffer();
    for(int i=0; i<size(); i++)
    {
      s.append(getItem(i).encode()).append('\n');
    }
    return s.toString();
  }                
   
  /**
   * Decode a JobLog instance
   */  
  public static JobLog decode(String s)
    throws Exception
  {
    final JobLog jobLog = new JobLog();
        
    // Empty lines are skipped by the tokenizer, and items are numbered from 0 again whatever
    // numbers they carried when encoded.
    final StringTokenizer st = new StringTokenizer(s,"\n");
    while(st.hasMoreTokens())
    {
      jobLog.add(JobLogItem.decode(st.nextToken()));
    }

    return jobLog;
  }
  
  //////////////////////////////////////////////////////////////////////////
// Sequence
//////////////////////////////////////////////////////////////////////////

  void setJob(BJob job) { this.job = job; }
  
  // Return a subsequence from a sequence number.  If the JobLog is empty, or
  // if num is greater than this JobLog's last sequence number, then return a
  // zero-length subsequence.  Otherwise, reset num to be at least equal to the
  // JobLog's first sequence number, and return a subsequence with the supplied
  // sequence number and all subsequent items.
  BJobLogSequence getSequenceFrom(long num)
  {
    // An empty log, or a request past the newest item, yields no items and -1 for both first and
    // last numbers; only the initial number is still reported.
    if (size() == 0 || num > sequenceNumber)
    {
      return new BJobLogSequence(new JobLogItem[0], initialSequenceNumber, -1, -1);
    }
    
    final JobLogItem[] arr = getItemsFrom(num);
    
    // The first number is derived from the newest: with sequenceNumber 9 and 3 items returned, the
    // sequence covers numbers 7 to 9.
    return new BJobLogSequence(arr, initialSequenceNumber, sequenceNumber - (arr.length - 1), sequenceNumber);
  }
  
  // Return the sequence number of the first item.  If the JobLog is empty,
  // return -1.
  private long firstSequenceNumber()
  {
    final int size = size();
    if (size == 0)
    {
      return -1;
    }
    // Items are numbered consecutively ending at sequenceNumber, so trimmed items shift the first
    // number up. Example: sequenceNumber 9 with 3 items kept gives a first number of 7.
    return sequenceNumber - (size - 1);
  }
  
  // Return a subsequence of items from a sequence number.  This method first
  // calls firstSequenceNumber().  If firstSequenceNumber() returns -1, or if
  // num is greater than the JobLog's last sequence number, then this method
  // returns a zero-length sequence.  Otherwise, it resets num to be greater
  // than or equal to the first sequence number, and it returns all items with
  // sequence numbers at least equal to that reset value.
  private JobLogItem[] getItemsFrom(long num)
  {
    final long firstSeq = firstSequenceNumber();
    if (firstSeq > -1)
    {
      // A request older than the oldest kept item is clamped, so the caller gets everything still
      // held rather than nothing.
      num = Math.max(num, firstSeq);
      
      // With num 8 and firstSeq 7, firstIndex is 1 and the copy covers indexes 1 up to size.
      final int firstIndex = (int) (num - firstSeq), lastIndex = items.size();
      if (firstIndex >= 0 && firstIndex <= lastIndex)
      {
        final JobLogItem[] arr = new JobLogItem[lastIndex - firstIndex];
        items.subList(firstIndex, lastIndex).toArray(arr);
        return arr;
      }
    }
    return new JobLogItem[0];
  }
  
  //////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  List<JobLogItem> items = new ArrayList<JobLogItem>();  
  BJob job;
  int limit                     = -1;   // no limit
  long sequenceNumber;
  long initialSequenceNumber;
}
