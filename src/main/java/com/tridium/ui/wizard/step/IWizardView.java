package com.tridium.ui.wizard.step;

import javax.baja.sys.Context;

/**
 * IWizardView is the user interface that hosts a wizard driven by a StepModel.
 */
public interface IWizardView
{
  /**
   * The context the wizard's steps run in.
   */
  Context getWizardContext();

  /**
   * Show the buttons of the given mode.
   */
  void update(BWizardButtonMode mode);

  /**
   * Report an error raised by a step (validation, commit or cancel).
   */
  void handleError(Throwable e);
}
