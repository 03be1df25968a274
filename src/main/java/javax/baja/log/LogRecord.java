package javax.baja.log;

import java.util.logging.Level;

/**
 * LogRecord is one message given to a LogHandler: the log's name, its
 * level, the message and an optional exception.
 */
@Deprecated
public class LogRecord
  extends java.util.logging.LogRecord
{
  public LogRecord(String logName, Level level, String message, Throwable exception)
  {
    // The java.util.logging constructor takes only a level and a message, so the logger name and
    // exception are set afterwards.
    super(level, message);
    setLoggerName(logName);
    setThrown(exception);
  }

  private static final long serialVersionUID = 1L;
}
