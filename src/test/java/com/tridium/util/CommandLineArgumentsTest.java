/*
 * Checks how an argument array splits into plain parameters and dash options, including a bare
 * dash and a colon right after the dash.
 */
package com.tridium.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * J21: command line arguments split into parameters, binary and named options.
 */
public class CommandLineArgumentsTest
{
  @Test
  public void parsesParametersAndOptions()
  {
    CommandLineArguments a = new CommandLineArguments(new String[] { "demo", "-help", "-port:1911", "-", "-:x" });
    // A lone "-" stays a parameter, while "-:x" is neither a parameter nor an option found under
    // the name ":x".
    assertArrayEquals(new String[] { "demo", "-" }, a.parameters);
    assertTrue(a.hasHelpOption());
    assertEquals(1911, a.getIntOption("port", 0));
    // A flag such as -help has no value, so looking it up by name gives null.
    assertNull(a.getOption("help"));
    assertEquals("none", a.getOption(":x", "none"));
    assertEquals(7, a.getIntOption("missing", 7));
  }
}
