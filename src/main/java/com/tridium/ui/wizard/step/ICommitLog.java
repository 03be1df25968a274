package com.tridium.ui.wizard.step;

/**
 * ICommitLog takes the lines a step's commits write, which the wizard
 * shows when it completes.
 */
public interface ICommitLog
{
  /**
   * Add a line to the log.
   */
  void log(String str);
}
