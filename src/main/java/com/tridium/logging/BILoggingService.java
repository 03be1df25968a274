package com.tridium.logging;

import java.util.List;
import java.util.Properties;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BILoggingService represents components that can present a unified view of registered and named loggers, and also
 * expose the logging configuration.
 *
 */
public interface BILoggingService extends BInterface
{
  /**
   * Access the current logging properties from the platform LoggingService provider .
   */
  public Properties readLogSettings();

  /**
   * Reload logging properties.
   */
  public void reload(Properties props) throws Exception;

  /**
   * Return the list of registered loggers.
   */
  public List<String> getRegisteredLoggers();

  /**
   * Type instance.
   */
  public static final Type TYPE = Sys.loadType(BILoggingService.class);
}
