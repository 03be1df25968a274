/*
 * Checked BajaException thrown by ICommit.commit; StepModel reports it through view.handleError
 * and neither advances the step nor marks the wizard finished.
 */
package com.tridium.ui.wizard.step;

import javax.baja.sys.BajaException;

public final class CannotCommitException
    extends BajaException
{
  public CannotCommitException()
  {
    super();
  }

  public CannotCommitException(String localizedMessage, Throwable cause)
  {
    super(localizedMessage, cause);
  }

  public CannotCommitException(String localizedMessage)
  {
    super(localizedMessage);
  }

  public CannotCommitException(Throwable cause)
  {
    super(cause);
  }

  private static final long serialVersionUID = -4985114564305722449L;
}
