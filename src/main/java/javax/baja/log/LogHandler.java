package javax.baja.log;

/**
 * Handler for the Log class.
 *
 */
@Deprecated
public interface LogHandler
{

////////////////////////////////////////////////////////////////
///  Lifecycle
////////////////////////////////////////////////////////////////
/**
 * Publish a LogRecord.
 * @param record description of the log event.
 */
  public void publish(LogRecord record);
}
