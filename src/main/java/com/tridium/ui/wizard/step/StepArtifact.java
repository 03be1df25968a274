package com.tridium.ui.wizard.step;

/**
 * StepArtifact holds what a step made when it was shown; subclasses keep
 * the step's user interface state for going back and forth.
 */
public class StepArtifact
{
  /**
   * The step is fixed for the life of the artifact.
   */
  public StepArtifact(WizardStep step)
  {
    this.step = step;
  }

  /**
   * The step that made this artifact.
   */
  public WizardStep getStep()
  {
    return step;
  }

  private final WizardStep step;
}
