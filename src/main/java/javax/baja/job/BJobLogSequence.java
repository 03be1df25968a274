package javax.baja.job;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BJobLogSequence is a run of consecutive job log items with their
 * sequence numbers. Its string form is a line "initial first last" then
 * one encoded item per line.
 */
public final class BJobLogSequence
  extends BSimple
{
  /**
   * The items numbered first to last of a log whose first item ever was
   * numbered initial; first and last are -1 when there are no items.
   */
  public BJobLogSequence(JobLogItem[] items, long initial, long first, long last)
  {
    // The array is kept as given. Only getLogItems hands out a copy.
    this.items = items;
    this.initial = initial;
    this.first = first;
    this.last = last;
  }

  /** The items. */
  public JobLogItem[] getLogItems() { return items.clone(); }

  /** The number of the last item, -1 if none. */
  public long getLastSequenceNumber() { return last; }

  /**
   * This hash uses only initial and last. That is consistent with equals, because equal encodings
   * have equal numbers.
   */
  public int hashCode() { return Long.hashCode(initial * 31 + last); }

  public boolean equals(Object o)
  {
    // Two sequences are equal when their encoded strings match, so item ids, timestamps, messages
    // and details must all match.
    return o instanceof BJobLogSequence && ((BJobLogSequence)o).encodeToString().equals(encodeToString());
  }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder().append(initial).append(' ').append(first).append(' ').append(last);
    for (JobLogItem item : items) s.append('\n').append(item.encode());
    return s.toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    String[] lines = s.split("\n");
    String[] nums = lines[0].split(" ");
    // Every line after the header is one item. A string with no line break, such as "0 -1 -1" for
    // DEFAULT, decodes to zero items.
    JobLogItem[] its = new JobLogItem[lines.length - 1];
    try
    {
      for (int i = 1; i < lines.length; ++i) its[i - 1] = JobLogItem.decode(lines[i]);
      return new BJobLogSequence(its, Long.parseLong(nums[0]), Long.parseLong(nums[1]), Long.parseLong(nums[2]));
    }
    catch (Exception e)
    {
      // A missing number or a bad item line surfaces as an IOException, with the parse error as
      // its cause.
      throw new IOException("Invalid job log sequence", e);
    }
  }

  /** No items. */
  public static final BJobLogSequence DEFAULT = new BJobLogSequence(new JobLogItem[0], 0, -1, -1);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobLogSequence.class);

  private final JobLogItem[] items;
  private final long initial;
  private final long first;
  private final long last;
}
