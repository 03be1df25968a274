/*
 * Shows one fixed widget as a step's wizard content. create puts the widget in the view and
 * records it in a WidgetStepArtifact, detach replaces it with an empty BNullWidget, and both
 * restore paths put the artifact's widget back. Every view-facing call casts the view to
 * IWidgetWizardView, so the hosting view must implement that interface.
 */
package com.tridium.ui.wizard.step;

import javax.baja.sys.Context;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;

/**
 * The default UI handle for a step, simply
 * takes a widget reference and default handle
 * the create, detach, update, and restore calls.
 *
 * It is also responsible for implementing the WidgetStepArtifact.
 *
 */
public class WidgetUiHandler
  implements WizardStep.IUiHandler
{
// ********************************************************************************
// Constructors
// ********************************************************************************

  public WidgetUiHandler()
  {
    // Do nothing at the site
  }

  /**
   * With the no-argument constructor the widget stays null until setWidget is called, and create
   * would then show and record null.
   */
  public WidgetUiHandler(BWidget widget)
  {
    this.widget = widget;
  }

// ********************************************************************************
// Create
// ********************************************************************************

  @Override
  public StepArtifact create(WizardStep step, StepModel model, IWizardView view, Context cx)
  {
    ((IWidgetWizardView)view).setWizardContent(widget);

    // The artifact keeps the widget held at this moment, so a later setWidget does not change what
    // restore shows for history entries already made.
    return new WidgetStepArtifact(step, widget);
  }

// ********************************************************************************
// Detach
// ********************************************************************************

  @Override
  public void detach(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
  {
    ((IWidgetWizardView)view).setWizardContent(new BNullWidget());
  }

// ********************************************************************************
// Update Step Artifact
// ********************************************************************************

  @Override
  public StepArtifact updateStepArtifact(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
  {
    // Do nothing
    return artifact;
  }

// ********************************************************************************
// Restore From Next
// ********************************************************************************

  @Override
  public boolean restoreFromNext(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
  {
    // The cast throws ClassCastException if the artifact was not made by a
    // WidgetStepArtifact-producing create.
    WidgetStepArtifact art = (WidgetStepArtifact)artifact;
    ((IWidgetWizardView)view).setWizardContent(art.getWidget());

    // Returning true tells StepModel.loadNextStep the forward history entry was reused, so it does
    // not remove it or call create again.
    return true;
  }

// ********************************************************************************
// Restore From Back
// ********************************************************************************

  @Override
  public boolean restoreFromBack(StepArtifact artifact, StepModel model, IWizardView view, Context cx)
  {
    WidgetStepArtifact art = (WidgetStepArtifact)artifact;
    ((IWidgetWizardView)view).setWizardContent(art.getWidget());

    // Returning true keeps StepModel.loadBackStep from removing this history entry and replacing
    // it with a freshly created one.
    return true;
  }

// ********************************************************************************
// Widget Step Artifact
// ********************************************************************************

  /**
   * A step artifact that manages a widget references.
   */
  public static class WidgetStepArtifact
    extends StepArtifact
  {
    public WidgetStepArtifact(WizardStep step, BWidget widget)
    {
      super(step);
      this.widget = widget;
    }

    public BWidget getWidget()
    {
      return widget;
    }

    /**
     * Captured once at construction and never reassigned.
     */
    private BWidget widget;
  }

// ********************************************************************************
// Accessors
// ********************************************************************************

  public final BWidget getWidget()
  {
    return widget;
  }

  /**
   * Set the widget, discouraged.
   */
  public void setWidget(BWidget widget)
  {
    // Affects only later create calls; artifacts already in the step history still hold the
    // earlier widget.
    this.widget = widget;
  }

// ********************************************************************************
// Implementation
// ********************************************************************************

  private BWidget widget;
}
