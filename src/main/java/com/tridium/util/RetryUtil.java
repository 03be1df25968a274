package com.tridium.util;

import com.tridium.nre.util.NamedThreadFactory;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs operations on a scheduled executor and retries them when they throw,
 * until they succeed or the retry timeout expires. Results are delivered
 * through a {@link Future} or through a returned operation that waits on it.
 */
public class RetryUtil
{
  /**
   * A future that runs an operation on the given executor as soon as it is
   * constructed and reschedules it after each failure, until it succeeds,
   * the exception handler throws, or the timeout expires.
   * @param <T> The operation's result type
   * @param <OE> The type of the operation's exception
   * @param <RE> The exception handler's remapped exception type
   */
  private static class RetryingFuture<T, OE extends Throwable, RE extends OE>
    extends CompletableFuture<T>
  {
    private RetryingFuture(ScheduledExecutorService executor,
                           Operation<T, OE> operation,
                           ExceptionHandler<OE, RE> retriableFunction,
                           Function<Integer, Integer> nextCallTimeFunc,
                           int timeoutMS)
    {
      this.executor = executor;
      this.operation = operation;
      this.exceptionHandler = retriableFunction;
      this.nextCallTimeFunc = nextCallTimeFunc;
      this.timeoutMS = timeoutMS;
      startTime = System.currentTimeMillis();
      // Scheduling from the constructor means the operation starts as soon as the future exists,
      // on an executor thread, not on the caller's thread.
      executor.schedule(this::callOperation, 0, TimeUnit.MILLISECONDS);
    }

    private void callOperation()
    {
      try
      {
        if (logger.isLoggable(Level.FINEST))
        {
          logger.log(Level.FINEST, String.format("Calling operation [%s]", operation));
        }
        complete(operation.call());
      }
      catch (InterruptedException interruptedException)
      {
        retryOrFail(interruptedException);
      }
      catch (Throwable exception)
      {
        retryOrFail(exception);
      }
    }

    @SuppressWarnings("unchecked")
    private void retryOrFail(Throwable exception)
    {
      if (logger.isLoggable(Level.FINEST))
      {
        logger.log(Level.FINEST, String.format("Operation [%s] threw exception", operation), exception);
      }

      final Throwable handledException;
      // An interruption bypasses the exception handler and is kept as the failure, but it still
      // goes through the same timeout check and may be retried.
      if (exception instanceof InterruptedException)
      {
        // interruptions are not passed to the exception handler
        handledException = exception;
      }
      else
      {
        try
        {
          // This cast is unchecked; the handler receives whatever the operation threw.
          handledException = exceptionHandler.handleException((OE) exception);
        }
        catch (Throwable fatalException)
        {
          if (logger.isLoggable(Level.FINEST))
          {
            logger.log(Level.FINEST, String.format(
              "Not retrying [%s]. Exception handler threw fatal exception", operation),
              fatalException);
          }
          // A throwing handler ends retrying at once, and the future fails with the handler's
          // exception rather than the operation's.
          completeExceptionally(fatalException);
          return;
        }
      }

      // A future cancelled while the operation ran is left as it is and is not rescheduled.
      if (isCancelled())
      {
        if (logger.isLoggable(Level.FINEST))
        {
          logger.finest(String.format("Operation [%s] was cancelled", operation));
        }
        return;
      }

      long elapsedTime = System.currentTimeMillis() - startTime;
      callCount++;
      // nextCallTimeFunc gives the time of the next call measured from the first call, not a gap
      // after the last call. With LINEAR_250MS_WAIT and a 1000 ms timeout, calls are due at 250,
      // 500, 750 and 1000 ms; the fifth failure yields 1250, so retrying stops.
      int nextCallTime = nextCallTimeFunc.apply(callCount);
      if (nextCallTime <= timeoutMS && elapsedTime <= timeoutMS)
      {
        // The delay is the time still left until the scheduled call time, and never less than
        // zero; a slow attempt that overran its slot is retried at once.
        long delay = Math.max(0, nextCallTime - elapsedTime);
        if (logger.isLoggable(Level.FINEST))
        {
          logger.finest(String.format("Retrying [%s]: " +
                                        "timeout = %dms, call count = %d, elapsed time = %dms, " +
                                        "next call time = %dms",
            operation, timeoutMS, callCount, elapsedTime, nextCallTime));
        }

        try
        {
          executor.schedule(this::callOperation, delay, TimeUnit.MILLISECONDS);
        }
        catch (RejectedExecutionException e)
        {
          logger.log(Level.SEVERE,
            String.format("Unable to reschedule operation [%s]", operation), e);
          // If the executor refuses the task, for example after shutdown, the future fails with
          // the handled exception from the last attempt.
          completeExceptionally(handledException);
        }
        return;
      }

      if (logger.isLoggable(Level.FINEST))
      {
        logger.finest(String.format("Not retrying [%s] due to timeout: " +
                                      "timeout = %dms, call count = %d, elapsed time = %dms, " +
                                      "next call time = %dms",
          operation, timeoutMS, callCount, elapsedTime, nextCallTime));
      }
      // Once retrying stops, the future fails with the handler's mapped exception for the last
      // attempt only.
      completeExceptionally(handledException);
    }

    /** The executor on which the operation is scheduled and rescheduled */
    private ScheduledExecutorService executor;
    private Operation<T, OE> operation;
    private ExceptionHandler<OE, RE> exceptionHandler;
    private Function<Integer, Integer> nextCallTimeFunc;
    private int timeoutMS;
    /**
     * callCount counts completed failed attempts; the first retry asks nextCallTimeFunc for call
     * count 1.
     */
    private int callCount = 0;
    private long startTime;
  }

  /**
   * An operation to perform, such as a lambda, which may throw exceptions when run.
   *
   * @param <T> The operation's result type
   * @param <E> The operation's exception type
   */
  @FunctionalInterface
  public interface Operation<T, E extends Throwable>
  {
    /**
     * Produce the operation's result, possibly throwing an exception in the process
     *
     * @return The result
     * @throws E if the operation cannot produce a result
     */
    T call() throws E, InterruptedException;
  }

  /**
   * An operation without a result, which may throw exceptions when run.
   *
   * @param <E> The operation's exception type
   */
  @FunctionalInterface
  public interface VoidOperation<E extends Throwable>
  {
    void call() throws E, InterruptedException;
  }

  /**
   * Maps an exception thrown by an operation to the exception that the retrying
   * future fails with if no further retry is made.
   *
   * @param <OE> The exception which was thrown
   * @param <RE> The exception to be thrown instead
   *
   * @see Function
   */
  @FunctionalInterface
  public interface ExceptionHandler<OE extends Throwable, RE extends OE>
  {
    /**
     * Parse an exception and produce a new exception, usually of a different type, or return the
     * same exception. The returned exception completes the future if retrying stops.
     * <p>
     * If this method throws, the operation is not retried and the future completes
     * with the thrown exception.
     *
     * @param exception The exception to parse
     * @return The exception to complete the future with when retrying stops
     */
    RE handleException(OE exception) throws RE, InterruptedException;
  }

  /**
   * Make a retried operation from an operation which may fail and an exception handler for
   * exceptions thrown by this operation.
   * <p>
   * The operation starts running when this method is called. Calling the returned operation
   * waits for the result and throws the exception the retries ended with, if any.
   *
   * @param <T> The operation's result type
   * @param <OE> The operation's throwable exception type
   * @param <RE> The exception handler's returnable throwable type
   * @param operation The exceptional operation
   * @param exceptionHandler An exception handler for the exceptions thrown by the operation
   *
   * @return An operation that yields the result of the retried operation
   */
  @SuppressWarnings("unchecked")
  public static <T, OE extends Exception, RE extends OE>
  Operation<T, RE> make(Operation<T, OE> operation,
                        ExceptionHandler<OE, RE> exceptionHandler,
                        Function<Integer, Integer> nextCallTimeFunc,
                        int timeoutMS)
  {
    final Future<T> future = makeFuture(operation, exceptionHandler, nextCallTimeFunc, timeoutMS);
    return () -> {
      try
      {
        // Waits with no timeout of its own; the retry timeout set on the future bounds how long
        // retries can go on.
        return future.get();
      }
      catch (ExecutionException e)
      {
        // The future's failure cause is rethrown unwrapped through an unchecked cast to RE.
        throw (RE) e.getCause();
      }
    };
  }

  /**
   * Make a {@code VoidOperation, ExceptionHandler} equivalent of
   * {@link #make(Operation, ExceptionHandler, Function, int)}
   */
  public static <OE extends Exception, RE extends OE>
  Operation<Void, RE> make(VoidOperation<OE> operation,
                           ExceptionHandler<OE, RE> exceptionHandler,
                           Function<Integer, Integer> nextCallTimeFunc,
                           int timeoutMS)
  {
    // Adapts the void operation so it can use the same retry path, producing a null result.
    Operation<Void, OE> voidOperation = () -> {
      operation.call();
      return null;
    };
    return make(voidOperation, exceptionHandler, nextCallTimeFunc, timeoutMS);
  }

  /**
   * Make a future from an operation which may throw exceptions, and an exception handler
   * for this operation. The operation's execution begins when this method is called.
   *
   * @param <T> The operation's result type
   * @param <OE> The operation's throwable exception type
   * @param <RE> The exception handler's returnable throwable type
   * @param operation The exceptional operation
   * @param exceptionHandler An exception handler for the exceptions thrown by the operation
   *
   * @return A retryable future
   *
   * @see #makeFuture(ScheduledExecutorService, Operation, ExceptionHandler, Function, int)
   */
  public static <T, OE extends Throwable, RE extends OE>
  Future<T> makeFuture(Operation<T, OE> operation,
                       ExceptionHandler<OE, RE> exceptionHandler,
                       Function<Integer, Integer> nextCallTimeFunc,
                       int timeoutMS)
  {
    // Every call creates a new executor, so each retried operation gets its own worker thread.
    return makeFuture(createSingleThreadedExecutor(), operation, exceptionHandler,
      nextCallTimeFunc, timeoutMS);
  }

  /**
   * Make a {@code VoidOperation, ExceptionHandler} equivalent of
   * {@link #makeFuture(Operation, ExceptionHandler, Function, int)}
   */
  public static <OE extends Throwable, RE extends OE>
  Future<Void> makeFuture(VoidOperation<OE> operation,
                          ExceptionHandler<OE, RE> exceptionHandler,
                          Function<Integer, Integer> nextCallTimeFunc,
                          int timeoutMS)
  {
    return makeFuture(createSingleThreadedExecutor(), operation, exceptionHandler,
      nextCallTimeFunc, timeoutMS);
  }

  /**
   * Make a retryable future from an operation which may throw exceptions, and an exception
   * handler for this operation. The operation's execution begins when this method is called.
   *
   * @param <T> The operation's result type
   * @param <OE> The operation's throwable exception type
   * @param <RE> The exception handler's returnable throwable type
   * @param executor An executor through which the operation is run
   * @param operation The exceptional operation
   * @param exceptionHandler An exception handler for the exceptions thrown by the operation
   *
   * @return A retryable future
   */
  public static <T, OE extends Throwable, RE extends OE>
  Future<T> makeFuture(ScheduledExecutorService executor,
                       Operation<T, OE> operation,
                       ExceptionHandler<OE, RE> exceptionHandler,
                       Function<Integer, Integer> nextCallTimeFunc,
                       int timeoutMS)
  {
    return new RetryingFuture<>(executor, operation, exceptionHandler, nextCallTimeFunc, timeoutMS);
  }

  /**
   * Make a {@code VoidOperation, ExceptionHandler} equivalent of
   * {@link #makeFuture(ScheduledExecutorService, Operation, ExceptionHandler, Function, int)}
   */
  public static <OE extends Throwable, RE extends OE>
  Future<Void> makeFuture(ScheduledExecutorService executor,
                          VoidOperation<OE> operation,
                          ExceptionHandler<OE, RE> exceptionHandler,
                          Function<Integer, Integer> nextCallTimeFunc,
                          int timeoutMS)
  {
    Operation<Void, OE> voidOperation = () -> {
      operation.call();
      return null;
    };
    return makeFuture(executor, voidOperation, exceptionHandler, nextCallTimeFunc, timeoutMS);
  }

  //################################################################
  // Utility
  //################################################################

  private static final ScheduledExecutorService createSingleThreadedExecutor()
  {
    // Core size zero together with zero keep-alive lets the single worker thread end when idle, so
    // an abandoned executor holds no thread.
    ScheduledThreadPoolExecutor executor =
      new ScheduledThreadPoolExecutor(0, new NamedThreadFactory("RetryUtilThread"));

    // at most one worker thread
    executor.setMaximumPoolSize(1);

    // idle worker threads end immediately
    executor.setKeepAliveTime(0, TimeUnit.MILLISECONDS);
    return executor;
  }

  //################################################################
  // Data fields
  //################################################################

  public static final ExceptionHandler<Exception, Exception> DEFAULT_HANDLER = e -> e;
  /**
   * Grows by 1.5 times per call: call counts 1, 2, 3 and 4 give 250, 375, 562 and 843 ms after the
   * start.
   */
  public static final Function<Integer, Integer> EXPONENTIAL_250MS_WAIT =
    callCount -> (int) (250 * Math.pow(1.5, (callCount - 1)));
  public static final Function<Integer, Integer> LINEAR_250MS_WAIT = callCount -> 250 * callCount;
  public static final Function<Integer, Integer> LINEAR_500MS_WAIT = callCount -> 500 * callCount;
  private static final Logger logger = Logger.getLogger(RetryUtil.class.getName());
  public static final String EXECUTOR_THREAD_NAME_PREFIX = "RetryUtilThread";
}
