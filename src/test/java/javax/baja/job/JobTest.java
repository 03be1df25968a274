/*
 * Runs a BSimpleJob subclass in its own component space and reads its log with JobProgressMonitor
 * while it runs. It then checks a BRetryableAction inside a started station, and RetryUtil's retry
 * loop on its own. runAndRead mounts the job under a folder that is the root of a space with the
 * ord "jobs:". It executes the job and collects the message of each log item until the monitor
 * returns. BTestAction fails on its first call and succeeds on every call after that.
 */
package javax.baja.job;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

import com.tridium.util.BRetryableAction;
import com.tridium.util.JobProgressMonitor;
import com.tridium.util.RetryUtil;

/**
 * J14: a simple job runs on its thread and its log is read while it
 * runs; retryable actions and operations retry after failures.
 */
public class JobTest
{
  public static class BTestJob extends BSimpleJob
  {
    public void run(Context cx) throws Exception
    {
      log().message("step one");
      Thread.sleep(200);
      // The failure is thrown between the two log steps, so a failed job's log has "step one" but
      // never "step two".
      if (fail) throw new IllegalStateException("broken");
      log().message("step two");
    }

    boolean fail;

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestJob.class);
  }

  public static class BTestAction extends BRetryableAction
  {
    protected void doExecution() throws Exception
    {
      // Only the first call throws. The count is atomic because the action runs on an engine
      // thread while the test reads the count.
      if (calls.incrementAndGet() == 1) throw new Exception("not yet");
    }

    final AtomicInteger calls = new AtomicInteger();

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestAction.class);
  }

  private static List<String> runAndRead(BTestJob job)
    throws Exception
  {
    BFolder root = new BFolder();
    root.add("job", job);
    // Setting the folder as the space's root component gives the job the slot path /job, which the
    // monitor resolves against root.
    new BComponentSpace("jobs", null, BOrd.make("jobs:")).setRootComponent(root);
    job.execute(null);
    List<String> messages = new ArrayList<>();
    // The monitor calls the lambda once for each log item it reads, so messages ends up holding
    // the log in order.
    new JobProgressMonitor(BOrd.make("slot:/job"), root, item -> messages.add(item.getMessage(null)))
      .waitAndReadLog();
    return messages;
  }

  @Test
  public void runsJobAndReadsLog()
    throws Exception
  {
    BTestJob ok = new BTestJob();
    List<String> messages = runAndRead(ok);
    assertEquals(BJobState.success, ok.getJobState());
    assertTrue(messages.contains("step one") && messages.contains("step two"), messages.toString());

    BTestJob bad = new BTestJob();
    bad.fail = true;
    messages = runAndRead(bad);
    assertEquals(BJobState.failed, bad.getJobState());
    assertFalse(messages.contains("step two"), messages.toString());
    // Encoding the failed job's log and decoding it again yields the same messages the monitor
    // read, in the same order.
    assertEquals(messages, decodedMessages(bad.log()));
  }

  private static List<String> decodedMessages(JobLog log)
    throws Exception
  {
    List<String> messages = new ArrayList<>();
    for (JobLogItem item : JobLog.decode(log.encode()).getItems()) messages.add(item.getMessage(null));
    return messages;
  }

  /** Invoke the async execute action and wait for the engine to run it. */
  private static void execute(BTestAction action, int calls)
    throws Exception
  {
    // execute only starts the action. The loop waits up to about 5 s for the call count, and the
    // extra 50 ms lets the status settle after doExecution returns.
    action.execute();
    for (int i = 0; i < 250 && action.calls.get() < calls; ++i) Thread.sleep(20);
    Thread.sleep(50);
  }

  @Test
  public void retries(@TempDir Path home)
    throws Exception
  {
    Nre.init();
    BStation station = new BStation();
    BTestAction action = new BTestAction();
    station.add("action", action);
    Station.start(home.toFile(), new File(home.toFile(), "config.bog"), station);

    execute(action, 1);
    // After the first, failing call, the action shows fault status and the exception message, and
    // it has a next execute time scheduled for the retry.
    assertEquals(BStatus.fault, action.getStatus());
    assertEquals("not yet", action.getFaultCause());
    assertFalse(action.getNextExecuteTime().isNull());
    assertTrue(action.isRetryCondition());
    execute(action, 2);
    // The successful second call clears the fault, the scheduled time and the retry condition.
    assertEquals(BStatus.ok, action.getStatus());
    assertTrue(action.getNextExecuteTime().isNull());
    assertFalse(action.isRetryCondition());
    // The station is shut down before the RetryUtil part, which needs no station.
    Station.shutdown(false);

    AtomicInteger calls = new AtomicInteger();
    // The callable fails on calls 1 and 2 and returns on call 3. The function n -> 20 * n gives
    // the wait before each retry.
    String result = RetryUtil.make(() -> {
      if (calls.incrementAndGet() < 3) throw new Exception("again");
      return "done";
    }, RetryUtil.DEFAULT_HANDLER, n -> 20 * n, 2000).call();
    assertEquals("done", result);
    assertEquals(3, calls.get());
  }
}
