package javax.baja.job;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BJobState is the lifecycle state of a job.
 */
public final class BJobState
  extends BFrozenEnum
{
  /**
   * Order matters: isComplete treats every ordinal from CANCELED up as ended. A new ongoing state
   * must go below CANCELED, and a new end state above it. CANCELING is not counted by isRunning.
   */
  public static final int UNKNOWN   = 0;
  public static final int RUNNING   = 1;
  public static final int CANCELING = 2;
  public static final int CANCELED  = 3;
  public static final int SUCCESS   = 4;
  public static final int FAILED    = 5;

  public static final BJobState unknown   = new BJobState(UNKNOWN);
  public static final BJobState running   = new BJobState(RUNNING);
  public static final BJobState canceling = new BJobState(CANCELING);
  public static final BJobState canceled  = new BJobState(CANCELED);
  public static final BJobState success   = new BJobState(SUCCESS);
  public static final BJobState failed    = new BJobState(FAILED);

  /** True while the job runs and has not been asked to cancel. */
  public boolean isRunning() { return getOrdinal() == RUNNING; }

  /** True once the job has ended: canceled, success or failed. */
  public boolean isComplete() { return getOrdinal() >= CANCELED; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobState.class);

  private BJobState(int ordinal) { super(ordinal); }

  public static final BJobState DEFAULT = unknown;
}
