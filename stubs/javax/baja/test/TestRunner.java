// Stand-in for the outside test framework module "test" and its javax.baja.test.TestRunner, which
// the station's test watcher calls: it runs no tests and prints the modules and options it was given.
package javax.baja.test;

import com.tridium.util.CommandLineArguments;

/**
 * TestRunner is given the modules to test (the parameters) and the options of a run.
 */
public class TestRunner
{
  /**
   * Print the modules and the options of the run; null arguments give none.
   *
   * @param args the modules and options of the run, or null
   * @param fromStation true when a running station's test watcher starts the run
   */
  public static void runTests(CommandLineArguments args, boolean fromStation)
  {
    CommandLineArguments a = args == null ? new CommandLineArguments(new String[0]) : args;
    StringBuilder options = new StringBuilder();
    for (int i = 0; i < a.options.length; ++i)
      options.append(" -").append(a.options[i]).append(a.optionValues[i] == null ? "" : ":" + a.optionValues[i]);
    System.out.println("Test modules: " + String.join(" ", a.parameters) + "; options:" + options);
  }
}
