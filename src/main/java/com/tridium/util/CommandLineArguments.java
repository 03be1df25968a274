package com.tridium.util;

import java.util.Vector;

/**
 * CommandLineArguments represents the results of parsing a series of
 * command line arguments into the three standard formats:
 * <ol>
 * <li>
 * parameters which are arguments that are not preceded by a -,
 * and may or may not be intermixed with options
 * </li>
 * <li>
 * binary options (such as -help) which are arguments that are prefixed by
 * a dash and have no value
 * </li>
 * <li>
 * named options (such as -debugLevel:7) which are arguments that are prefixed
 * by a dash and include a string value after a colon
 * </li>
 * </ol>
 *
 */
public class CommandLineArguments
{
  /**
   * Construct by parsing an array of command line arguments.
   */
  public CommandLineArguments(String[] args)
  {
    Vector<String> parameters  = new Vector<>();
    Vector<String> options      = new Vector<>();
    Vector<String> optionValues = new Vector<>();

    for (String arg : args)
    {
      String token = arg;

      // A lone "-" is too short to be an option and is kept as a parameter.
      if (token.length() > 1 && token.charAt(0) == '-')
      {
        token = token.substring(1);
        int colon = token.indexOf(':');
        // A colon at index 0, as in "-:x", is not a separator, so the whole text after the dash
        // becomes the option name with no value.
        if (colon > 0)
        {
          options.addElement(      token.substring(    0, colon) );
          optionValues.addElement( token.substring( colon + 1) );
        }
        else
        {
          options.addElement(      token );
          // A null value marks a binary option; options and optionValues always share indices.
          optionValues.addElement( null  );
        }
      }
      else
      {
        parameters.addElement(token);
      }
    }

    this.parameters  = new String[parameters.size()];
    parameters.copyInto(this.parameters);

    this.options      = new String[options.size()];
    options.copyInto(this.options);

    this.optionValues = new String[optionValues.size()];
    optionValues.copyInto(this.optionValues);
  }

  /**
   * Has one of the standard help options.
   */
  public boolean hasHelpOption()
  {
    return hasOption("?") || hasOption("help") || hasOption("usage");
  }

  /**
   * True if the specified option was one of the command line options.
   */
  public boolean hasOption(String option)
  {
    for (String item : options)
      if (item.equals(option)) return true;
    return false;
  }

  /**
   * Get a named option.
   */
  public String getOption(String option)
  {
    return getOption(option, null);
  }

  /**
   * Get a named option.
   */
  public String getOption(String option, String defaultValue)
  {
    for (int i=0; i<options.length; ++i)
    {
      if (options[i].equals(option))
      {
        // Only the first matching option is used; if it has no value the default is returned even
        // when a later duplicate has one.
        if (optionValues[i] != null) return optionValues[i];
        else break;
      }
    }
    return defaultValue;
  }

  /**
   * Get a named option as an integer.
   */
  public int getIntOption(String option, int defaultValue)
  {
    for (int i=0; i<options.length; ++i)
      if (options[i].equals(option)) return Integer.parseInt(optionValues[i]);
    return defaultValue;
  }

  /**
   * Dump the command line arguments.
   */
  public void dump()
  {
    for (int i=0; i<parameters.length; ++i)
      System.out.println(parameters[i] + " [" + i + "]");
    for (int i=0; i<options.length; ++i)
      if (optionValues[i] == null)
           System.out.println("-" + options[i]);
      else System.out.println("-" + options[i] + ":" + optionValues[i]);
  }

  /**
   * Main can process command line arguments and dump them.
   */
  public static void main(String[] args)
  {
    new CommandLineArguments(args).dump();
  }

  public final String[] parameters;
  public final String[] options;
  public final String[] optionValues;
}
