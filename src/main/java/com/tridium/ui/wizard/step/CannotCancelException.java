/*
 * Checked BajaException that WizardStep.cancel may throw; StepModel.cancel catches it, passes it
 * to view.handleError and returns false, leaving the wizard open.
 */
package com.tridium.ui.wizard.step;

import javax.baja.sys.BajaException;

public final class CannotCancelException
    extends BajaException
{
  public CannotCancelException()
  {
    super();
  }

  public CannotCancelException(String localizedMessage, Throwable cause)
  {
    super(localizedMessage, cause);
  }

  public CannotCancelException(String localizedMessage)
  {
    super(localizedMessage);
  }

  public CannotCancelException(Throwable cause)
  {
    super(cause);
  }

  private static final long serialVersionUID = 2059450740174997840L;
}
