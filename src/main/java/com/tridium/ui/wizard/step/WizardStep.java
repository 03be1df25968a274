package com.tridium.ui.wizard.step;

import javax.baja.nre.util.Array;
import javax.baja.sys.Context;
import javax.baja.util.CannotValidateException;

/**
 * WizardStep provides a base class for all wizard steps.  It provides the following
 * features required for all wizard steps.
 *
 *  * Default router for navigating to the next step
 *  * Custom routers for looking ahead and branch logic
 *  * Conditional validators per step
 *  * Commit capabilities per step for entry level business logic actions
 *
 */
public class WizardStep  
{
   
///////////////////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////////////////      

  /**
   * Initialize the wizard step without an IUiHandler.
  */
  public WizardStep()
  {
    //do nothing on the site
  }

  /**
   * Initialize the wizard step with a given IUiHandler.
   * 
   * @param uiHandler IUiHandler to call when the wizard steps associated actions are initiated.  
  */
  public WizardStep(IUiHandler uiHandler)
  {
    setUiHandler(uiHandler);
  }
  
///////////////////////////////////////////////////////////////////////////
// Validation
///////////////////////////////////////////////////////////////////////////    

  /**
   * Add a validator to the wizard step.
   */
  public final void addValidator(IValidator v)
  {
    validators.add(v);
  }

  /**
   * Remove a validator from the wizard step.
   */
  public final void remoteValidator(IValidator v)
  {
    validators.remove(v);
  }

  /**
   * Get the validators.
   */
  public final IValidator[] getValidators()
  {
    // Returns an array of the current entries; adding or removing later does not change an array
    // already returned.
    return validators.trim();
  }

  /**
   * Validate step.
   */
  public final void validate(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
    throws CannotValidateException
  {
    // Validators run in insertion order and the first thrown exception stops the rest.
    for (IValidator val : validators)
    {
      val.validate(artifact, model, view, cx);
    }
  }

///////////////////////////////////////////////////////////////////////////
// Notification
///////////////////////////////////////////////////////////////////////////

  /**
   * notification from the wizard to start executing back button operations.
   *
   * @param artifact Default is the current artifact, but the override can return null or a new artifact.
   * @param model Entry point into the step model, manages all actions and routing.
   * @param view The UI display for the current wizard view.
   * @param cx The host execution context.
   */
  public void back(StepArtifact artifact, StepModel model, IWizardView view, Context cx) {}

///////////////////////////////////////////////////////////////////////////
// Commit
///////////////////////////////////////////////////////////////////////////

  /**
   * Add a commit to the step, optional.
   */
  public final void addCommit(ICommit commit)
  {
    commits.add(commit);
  }

  /**
   * Remove a commit to the step, optional.
   */
  public final void removeCommit(ICommit commit)
  {
    commits.remove(commit);
  }

  /**
   * Get the commits on the step.
   */
  public final ICommit[] getCommits()
  {
    return commits.trim();
  }

  /**
   * Commit step.
   */
  public final void commit(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
    throws CannotCommitException
  {
    // Commits run in insertion order; one that throws leaves the earlier ones applied and the
    // later ones not run.
    for (ICommit c : commits)
    {
      c.commit(artifact, model, view, commitLog, cx);
    }
  }

  /**
   * Provides an immediate no operation commit log.
   *
   */
  private static final class NullCommitLog implements ICommitLog
  {
    @Override
    public void log(String str) {}
  }

  public void setCommitLog(ICommitLog log)
  {
    commitLog = log;
  }

///////////////////////////////////////////////////////////////////////////
// Continue
///////////////////////////////////////////////////////////////////////////

  /**
   * Cancel the step unless the consumer stops it.  This allows the step
   * to rollback all actions performed within this current step.
   *
   * If a cancel exception is thrown, the user will be notified of the exception
   * and they must resolve the issue before continuing, or permanently cancelling.
   *
   * @param artifact Default is the current artifact, but the override can return null or a new artifact.
   * @param model Entry point into the step model, manages all actions and routing.
   * @param view The UI display for the current wizard view.
   * @param cx The host execution context.
   * @throws CannotCancelException
   */
  public void cancel(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
    throws CannotCancelException
  {
    // do nothing on the site
  }

///////////////////////////////////////////////////////////////////////////
// Skip
///////////////////////////////////////////////////////////////////////////

  /**
   * If returned true, the step is skipped and the consumer will have the opportunity to
   * navigate to another wizard step if it is available.
   *
   * @param artifact Default is the current artifact, but the override can return null or a new artifact.
   * @param model Entry point into the step model, manages all actions and routing.
   * @param view The UI display for the current wizard view.
   * @param cx The host execution context.
   * @return true if the step is to be skipped
   */
  public boolean skipStep(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
  {
    return false;
  }

///////////////////////////////////////////////////////////////////////////
// Routing
///////////////////////////////////////////////////////////////////////////

  /**
   * Set the router responsible for routing through the wizard steps.
   */
  public final void setRouter(IRouter r)
  {
    router = r;
  }

  /**
   * Get the router responsible for routing through the wizard steps.
   */
  public final IRouter getRouter()
  {
    return router;
  }

  /**
   * Get the next step in the wizard workflow.  If a router is
   * set, the future look ahead routing is provided using the
   * IRouter instance.  If no next step is found, the last end
   * router is used.  Skipped steps are passed over.
   */
  public final WizardStep next(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
  {
    WizardStep nextStep = null;
    
    if (router != null)
    {
      // Skipped steps are passed by asking each skipped step for its own next, so the skip chain
      // follows each step's router.
      nextStep = router.next(artifact, model, view, cx);
      while (nextStep != null)
      {
        if (nextStep.skipStep(artifact, model, view, cx))
        {
          nextStep = nextStep.next(artifact, model, view, cx);
        }
        else
        {
          break;
        }
      }
    }
    
    // The inherited end router is the fallback when the own router gives nothing, including when
    // it has only skipped steps left.
    if(nextStep == null && lastEndRouter != null)
    {
      nextStep = lastEndRouter.next(artifact, model, view, cx);
      while (nextStep != null)
      {
        if (nextStep.skipStep(artifact, model, view, cx))
        {
          nextStep = nextStep.next(artifact, model, view, cx);
        }
        else
        {
          break;
        }
      }
      // a step reached through the end router without its own end router does not inherit one
      if(nextStep != null && nextStep.getEndRouter() == null) nextStep.lastEndRouter = null;
    }
    else if(nextStep != null && nextStep.getEndRouter() == null)
    {
      // A step without its own end router inherits the caller's, so the recovery route carries
      // forward along the path.
      nextStep.lastEndRouter = lastEndRouter;
    }
    
    return nextStep;
  }

  /**
   * Set the next step.  Automatically configures the default router.
   */
  public final WizardStep setNext(WizardStep next)
  {
    // Replaces any custom router already set; returns next so calls can be chained as
    // a.setNext(b).setNext(c).
    this.router = DefaultRouter.make(next);
    return next;
  }

  /**
   * Default router, simple linking here to next, callers take care of push/pop.
   */
  public static final class DefaultRouter implements IRouter
  {
    public DefaultRouter(WizardStep next)
    {
      this.next = next;
    }

    public static DefaultRouter make(WizardStep next)
    {
      return new DefaultRouter(next);
    }

    @Override
    public WizardStep next(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
    {
      return next;
    }

    private WizardStep next;
  }

  /**
   * Set a router to determine if the finish button should be enabled.
   */
  public void setEndRouter(IRouter router)
  {
    // Setting an end router also resets the inherited fallback to this one.
    this.endRouter = router;
    // always track the last end router set
    this.lastEndRouter = this.endRouter;
  }

  /**
   * Get the end router to see if the step should enable finish.
   */
  public IRouter getEndRouter()
  {
    return endRouter;
  }

  /**
   * Set the end step.  Automatically configures the default router.
   */
  public final WizardStep setEnd(WizardStep endStep)
  {
    setEndRouter(DefaultRouter.make(endStep));
    return endStep;
  }

///////////////////////////////////////////////////////////////////////////
// UI Handler
///////////////////////////////////////////////////////////////////////////

  /**
   * Create the step view.
   */
  public final StepArtifact create(StepModel model, IWizardView view, Context cx)
  {
    if (uiHandler != null)
    {
      return uiHandler.create(this, model, view, cx);
    }

    // Without a UI handler no artifact is created, so history holds a null entry for this step.
    return null;
  }

  /**
   * Detach the UI when being popped from the view.
   */
  public final void detach(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
  {
    if (uiHandler != null)
    {
      uiHandler.detach(artifact, model, view, cx);
    }
  }

  /**
   * Update the step artifact prior to a step transition.
   */
  public final StepArtifact updateStepArtifact(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
  {
    if (uiHandler != null)
    {
      return uiHandler.updateStepArtifact(artifact, model, view, cx);
    }

    // Without a handler the stored artifact is replaced with null.
    return null;
  }

  /**
   * Restore from next.
   */
  public final boolean restoreFromNext(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
  {
    if (uiHandler != null)
    {
      return uiHandler.restoreFromNext(artifact, model, view, cx);
    }

    // False makes StepModel drop the forward entry and create a new artifact.
    return false;
  }

  /**
   * Restore from back.
   */
  public final boolean restoreFromBack(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
  {
    if (uiHandler != null)
    {
      return uiHandler.restoreFromBack(artifact, model, view, cx);
    }

    return false;
  }

  /**
   * Set the ui handle, manages the actions associated to the step view.
   */
  public final void setUiHandler(IUiHandler uiHandler)
  {
    this.uiHandler = uiHandler;
  }

  /**
   * Get the ui handle, manages the actions associated to the step view.
   */
  public final IUiHandler getUiHandler()
  {
    return uiHandler;
  }
  
///////////////////////////////////////////////////////////////////////////
// Override Mode
///////////////////////////////////////////////////////////////////////////

  /**
   * Set the Wizard Button Mode to override the default via presets.
   *
   */
  public void setOverrideMode(BWizardButtonMode mode)
  {
    overrideMode = mode;
  }

  /**
   * Clear the override mode.
   */
  public void clearOverrideMode()
  {
    overrideMode = null;
  }

  /**
   * Get the override mode.
   */
  public BWizardButtonMode getOverrideMode()
  {
    return overrideMode;
  }

  /**
   * Get the button mode, can be overrided to provide custom button mode settings.
   *
   * @return the Wizard Button Mode.
   */
  public BWizardButtonMode getWizardButtonMode(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
  {
    // An override mode bypasses all computed modes, even after finish.
    if (overrideMode != null)
    {
      return overrideMode;
    }
    
    BWizardButtonMode mode = BWizardButtonMode.cancel;
    
    // After finish only cancel is offered.
    if (model.isFinished())
    {
      return mode;
    }

    WizardStep backStep = null;

    if (model.getStepArtifactHistory().isBackward())
    {
      // if the back step or this step is runOnce, then we can't go back
      backStep = model.getStepArtifactHistory().peekBackward().getStep();
      // A run-once step on either side of the back transition blocks back.
      if (!backStep.isRunOnce() && !isRunOnce())
      {
        mode = mode.merge(BWizardButtonMode.back);
      }
    }

    // This calls next with routing and may call routers and skipStep again just to set the
    // buttons.
    WizardStep nextStep = next(artifact, model, view, cx);

    // Finish shows when there is no next step or when finish is forced; next and finish never
    // appear together here.
    if (nextStep != null && !isForceFinishStep())
    {
      mode = mode.merge(BWizardButtonMode.next);
    }
    else
    {
      mode = mode.merge(BWizardButtonMode.finish);
    }

    return mode;
  }

///////////////////////////////////////////////////////////////////////////
// Run Once
///////////////////////////////////////////////////////////////////////////

  /**
   * Set the run once property to true if you wish to prevent the back
   * button from taking the user beyond this step.  By default, run once
   * is false.
   */
  public void setRunOnce(boolean runOnce)
  {
    this.runOnce = runOnce;
  }

  /**
   * Check if this is a runOnce step.
   */
  public boolean isRunOnce()
  {
    return runOnce;
  }

///////////////////////////////////////////////////////////////////////////
// Force Finish Step
///////////////////////////////////////////////////////////////////////////

  /**
   * Set the force finish step property to true to disable the next button
   * which will enable the finish button. Default is false.
   */
  public void setForceFinishStep(boolean forceFinishStep)
  {
    this.forceFinishStep = forceFinishStep;
  }

  /**
   * Check if this is a force finish step.
   */
  public boolean isForceFinishStep()
  {
    return forceFinishStep;
  }

///////////////////////////////////////////////////////////////////////////
// Step View
///////////////////////////////////////////////////////////////////////////

  public interface IUiHandler
  {
    /**
     * Create the step view.
     *
     * @param step The step the view is created for.
     * @param model Entry point into the step model, manages all actions and routing.
     * @param view The UI display for the current wizard view.
     * @param cx The host execution context.
     * @return The step artifact.
     */
    StepArtifact create(WizardStep step, StepModel model, IWizardView view, Context cx);

    /**
     * Detach from the wizard container, do not maintain state
     * but rather save your state into the step artifact.
     *
     * @param artifact Default is the current artifact, but the override can return null or a new artifact.
     * @param model Entry point into the step model, manages all actions and routing.
     * @param view The UI display for the current wizard view.
     * @param cx The host execution context.
     */
    void detach(StepArtifact artifact, StepModel model, IWizardView view, Context cx);

    /**
     * Update the state of an instance based step artifact.
     *
     * @param artifact Default is the current artifact, but the override can return null or a new artifact.
     * @param model Entry point into the step model, manages all actions and routing.
     * @param view The UI display for the current wizard view.
     * @param cx The host execution context.
     * @return The step artifact
     */
    StepArtifact updateStepArtifact(StepArtifact artifact, StepModel model, IWizardView view, Context cx);

    /**
     * Restore the UI view to the new artifact state (eg next).
     *
     * @param artifact Default is the current artifact, but the override can return null or a new artifact.
     * @param model Entry point into the step model, manages all actions and routing.
     * @param view The UI display for the current wizard view.
     * @param cx The host execution context.
     * @return true if the view was restored
     */
    boolean restoreFromNext(StepArtifact artifact, StepModel model, IWizardView view, Context cx);

    /**
     * Restore the UI view to the new artifact state (eg back).
     *
     * @param artifact Default is the current artifact, but the override can return null or a new artifact.
     * @param model Entry point into the step model, manages all actions and routing.
     * @param view The UI display for the current wizard view.
     * @param cx The host execution context.
     * @return true if the view was restored
     */
    boolean restoreFromBack(StepArtifact artifact, StepModel model, IWizardView view, Context cx);
  }

///////////////////////////////////////////////////////////////////////////
// Router
///////////////////////////////////////////////////////////////////////////

  /**
   * Router solely responsible for identifying to the model where the step
   * will go to next.
   */
  public interface IRouter
  {
    /**
     * Get the next step, return null for no next step.
     *
     * @param artifact Default is the current artifact, but the override can return null or a new artifact.
     * @param model Entry point into the step model, manages all actions and routing.
     * @param view The UI display for the current wizard view.
     * @param cx The host execution context.
     * @return The wizard step, or null if the wizard is completed.
     */
    WizardStep next(StepArtifact artifact, StepModel model, IWizardView view, Context cx);
  }

///////////////////////////////////////////////////////////////////////////
// Validator
///////////////////////////////////////////////////////////////////////////

  public interface IValidator
  {
    /**
     * Validate the step.
     *
     * @param artifact Default is the current artifact, but the override can return null or a new artifact.
     * @param model Entry point into the step model, manages all actions and routing.
     * @param view The UI display for the current wizard view.
     * @param cx The host execution context.
     * @throws CannotValidateException
     */
    void validate(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
        throws CannotValidateException;
  }

///////////////////////////////////////////////////////////////////////////
// Commit
///////////////////////////////////////////////////////////////////////////

  public interface ICommit
  {
    /**
     * When the next action is performed, the current step has the commit
     * called.  If the step fails to validate, the wizard doesn't make it
     * to commit.
     *
     * @param artifact Default is the current artifact, but the override can return null or a new artifact.
     * @param model Entry point into the step model, manages all actions and routing.
     * @param view The UI display for the current wizard view.
     * @param cx The host execution context.
     * @param log View entries into the log that are displayed on completion.
     */
    void commit(StepArtifact artifact, StepModel model, IWizardView view, ICommitLog log, Context cx)
        throws CannotCommitException;
  }

///////////////////////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////////////////////

  private Array<IValidator> validators = new Array<IValidator>(IValidator.class, 1);
  private Array<ICommit> commits = new Array<ICommit>(ICommit.class, 1);

  private IUiHandler uiHandler;
  private IRouter router;

  private IRouter endRouter;
  private IRouter lastEndRouter; //support last set end router to be used as a recovery end router

  private BWizardButtonMode overrideMode = null;
  private boolean runOnce = false;
  private boolean forceFinishStep = false;
  /**
   * Shared no-op log used until setCommitLog replaces it, so commits never get a null log.
   */
  public static final NullCommitLog nullCommitLog = new NullCommitLog();
  private ICommitLog commitLog = nullCommitLog;
}
