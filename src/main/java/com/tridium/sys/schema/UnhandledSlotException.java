/*
 * Unchecked exception that declares only a serial version id, so it carries no message.
 */
package com.tridium.sys.schema;

  ////////////////////////////////////////////////////////////////
  //  UnhandledSlotException
  ////////////////////////////////////////////////////////////////
  
  public class UnhandledSlotException
    extends RuntimeException
  {
    private static final long serialVersionUID = -5503601366325466449L;
  }
