package com.tridium.ui.wizard.step;

import javax.baja.sys.Context;

/**
 * The Step Model essentially drives the life cycle of the wizard.  This
 * object interfaces with the IWizardView to interact with the GUI.
 *
 */
public final class StepModel
{

// ********************************************************************************
// Constructors
// ********************************************************************************

  /**
   * Create the step model with the given first step.
   */
  private StepModel(WizardStep firstStep)
  {
    this.firstStep = firstStep;
  }

  /**
   * Create the step model with the given first step.
   *
   * @param firstStep  The first step in the wizard sequence.
   * @return An initialized step model.
   */
  public static StepModel make(WizardStep firstStep)
  {
    return new StepModel(firstStep);
  }

// ********************************************************************************
// Initialize
// ********************************************************************************

  /**
   * Initialize the wizard with the first step.
   *
   * @param view  The wizard UI.
   */
  public void init(IWizardView view)
  {
    // A finished model cannot be restarted; init is then a no-op.
    if(finished)
    {
      return;
    }

    // History and current step are cleared first, so loadNextStep creates the first step fresh and
    // does not validate or commit a previous one.
    stepHistory.clear();
    currentStep = null;

    loadNextStep(firstStep, view, view.getWizardContext());
  }

// ********************************************************************************
// Actions
// ********************************************************************************

  /**
   * Perform the actions required when the UI deactivates a wizard instance.
   * This is required if the IWizardView is hosted within a shared container.
   * 
   * @param view the host container that will no longer manage the
   * wizard instance.
   */
  public void deactivated(IWizardView view)
  {
    // Before init or after a null first step there is nothing to save or detach.
    if(currentStep != null)
    {
      // Make sure the backup of the user input is done at the time of exit.
      stepHistory.updateCurrent(
        currentStep.updateStepArtifact(stepHistory.getCurrent(), this, view, view.getWizardContext()));
      currentStep.detach(stepHistory.getCurrent(), this, view, view.getWizardContext());
    }
  }

  /**
   *  Go back a step.
   */
  public void back(IWizardView view)
  {
    if(!finished && currentStep != null)
    {
      loadBackStep(view, view.getWizardContext());
    }
  }

  /**
   * Go to the next step.
   */
  public void next(IWizardView view)
  {
    if(!finished && currentStep != null)
    {
      loadNextStep(currentStep.next(stepHistory.getCurrent(), this, view, view.getWizardContext()), view, view.getWizardContext());
    }
  }

  /**
   * Finish the wizard sequence.  Performs validation and commit steps.
   */
  public boolean finish(IWizardView view)
  {
    if(!finished && currentStep != null)
    {
      // Finish moves forward while a next step exists, so a single finish press validates and
      // commits only the current step and the model is not finished yet.
      if(hasNext(view))
      {
        next(view);
      }
      else
      {
        try
        {
          // The artifact is refreshed before validation so validators and commits see the latest
          // user input.
          stepHistory.updateCurrent(
            currentStep.updateStepArtifact(stepHistory.getCurrent(), this, view, view.getWizardContext()));
          currentStep.validate(stepHistory.getCurrent(), this, view, view.getWizardContext());
          currentStep.commit(stepHistory.getCurrent(), this, view, view.getWizardContext());
          // Reached only if validation and commit both succeed; any exception leaves the model
          // unfinished and the step still active.
          setFinished();
        }
        catch(Exception e)
        {
          view.handleError(e);
        }

        // Runs on success and failure alike, so the buttons reflect the finished state or stay as
        // they were.
        update(view);
      }
    }

    return finished;
  }

  /**
   * Cancel the wizard sequence.  This allows the path consumers
   * to rollback any actions.
   *
   * @return True if the wizard was cancelled.  False is the wizard was not cancelled.
   */
  public boolean cancel(IWizardView view)
  {
    // Cancel works even after finish; only the step's CannotCancelException is caught, so other
    // exceptions propagate to the caller.
    if(currentStep != null)
    {
      try
      {
        stepHistory.updateCurrent(
          currentStep.updateStepArtifact(stepHistory.getCurrent(), this, view, view.getWizardContext()));
        currentStep.cancel(stepHistory.getCurrent(), this, view, view.getWizardContext());
        return true;
      }
      catch(CannotCancelException e)
      {
        view.handleError(e);
      }
    }

    return false;
  }

// ********************************************************************************
// Internal Implementation
// ********************************************************************************

  /**
   * Load the given next step, validating and committing the current step first.
   */
  private void loadNextStep(WizardStep nextStep, IWizardView view, Context cx)
  {
    if(finished)
    {
      return;
    }

    // A null next step means there is nowhere to go; the current step stays attached and
    // unvalidated.
    if(nextStep == null)
    {
      return;
    }

    if(currentStep != null)
    {
      // Current step is valid so lets save state
      stepHistory.updateCurrent(
        currentStep.updateStepArtifact(stepHistory.getCurrent(), this, view, cx));

      // Validate the current step before proceeding
      try
      {
        // Validate runs before commit, and a failure in either keeps the current step attached,
        // with no history change beyond the artifact update.
        currentStep.validate(stepHistory.getCurrent(), this, view, cx);
        currentStep.commit(stepHistory.getCurrent(), this, view, cx);
      }
      catch(Exception e)
      {
        view.handleError(e);
        return;
      }

      // Detach happens only after a successful commit, so a failed transition never leaves the
      // view empty.
      currentStep.detach(stepHistory.getCurrent(), this, view, cx);
    }

    currentStep = nextStep;

    boolean restored = false;

    // Forward history exists only after a back; the forward artifact is reused only if it belongs
    // to the same step.
    if(stepHistory.isForward())
    {
      // If the step history is forward, ie the user selected back
      // and then chose next again, restore the UI content instead
      // of creating new state.
      StepArtifact forwardArt = stepHistory.forward();

      // When a different route is taken, or restore fails, the stale forward entry is dropped and
      // a new artifact is created.
      if(forwardArt.getStep().equals(currentStep))
      {
        // We have a match so set current step and restore UI state
        restored = currentStep.restoreFromNext(forwardArt, this, view, cx);
      }

      if(!restored)
      {
        // If we weren't able to restore, remove the forwarded item
        stepHistory.removeCurrent();
      }
    }

    if(!restored)
    {
      // This is a new execution path, create new step history item
      stepHistory.add(currentStep.create(this, view, cx));
    }

    update(view);
  }

  /**
   * Load the previous step stored within the step history.
   */
  private void loadBackStep(IWizardView view, Context cx)
  {
    if(finished)
    {
      return;
    }

    if(currentStep == null)
    {
      return;
    }

    // With no earlier artifact there is nothing to go back to; the step is not notified or
    // detached.
    if(!stepHistory.isBackward())
    {
      return;
    }

    stepHistory.updateCurrent(
      currentStep.updateStepArtifact(stepHistory.getCurrent(), this, view, cx));

    // Notify the consumer that a back is requested, and then refresh the history.
    currentStep.back(stepHistory.getCurrent(), this, view, cx);

    currentStep.detach(stepHistory.getCurrent(), this, view, cx);

    // If backward returns null the current step has already been detached, but the view is not
    // updated.
    StepArtifact artifact = stepHistory.backward();

    if(artifact == null)
    {
      // Return without an update since we helped the current step with the back
      return;
    }

    currentStep = artifact.getStep();

    // Failed restore replaces the history entry with a fresh artifact for the same step.
    if(!currentStep.restoreFromBack(artifact, this, view, cx))
    {
      // If we weren't able to restore, remove the restored item
      stepHistory.removeCurrent();

      // Replace the removed step with a new instance
      stepHistory.add(currentStep.create(this, view, cx));
    }

    update(view);
  }

  public void update(IWizardView view)
  {
    if(currentStep != null)
    {
      update(currentStep.getWizardButtonMode(stepHistory.getCurrent(), this, view, view.getWizardContext()), view);
    }
  }

  /**
   * Update the view with the given button mode.
   */
  private void update(BWizardButtonMode buttonMode, IWizardView view)
  {
    view.update(buttonMode);
  }

// ********************************************************************************
// Property Accessors
// ********************************************************************************

  /**
   * Get the step artifact history.
   */
  public StepArtifactHistory getStepArtifactHistory()
  {
    return stepHistory;
  }

  /**
   * Get the first step in the sequence.
   */
  public WizardStep getFirstStep()
  {
    return firstStep;
  }

  /**
   * Has the step model completed?
   */
  public boolean isFinished()
  {
    return finished;
  }

  /**
   * Set the model as finished.
   */
  public void setFinished()
  {
    finished = true;
  }

  /**
   * Checks if the current step has a next step, used for the finish check.
   * Steps that are skipped are not considered next steps.
   */
  public boolean hasNext(IWizardView view)
  {
    if(currentStep == null)
    {
      return false;
    }
    else
    {
      // next applies routing and skips, so skipped steps do not count as a next step.
      return currentStep.next(stepHistory.getCurrent(), this, view, view.getWizardContext()) != null;
    }
  }

  /**
   * Gets the current step
   */
  public WizardStep getCurrentStep()
  {
    return currentStep;
  }

// ********************************************************************************
// Implementation
// ********************************************************************************

  private StepArtifactHistory stepHistory = new StepArtifactHistory();

  /**
   * The current step in the sequence.
   */
  private WizardStep currentStep;

  /**
   * The first step in the sequence.
   */
  private WizardStep firstStep;

  /**
   * Finished state used to synchronize the entry states.
   */
  private volatile boolean finished = false;
}
