package com.tridium.ui.wizard.step;

import javax.baja.ui.BWidget;

/**
 * IWidgetWizardView is a wizard view that shows each step as a widget.
 */
public interface IWidgetWizardView
  extends IWizardView
{
  /**
   * Show the widget of the current step.
   */
  void setWizardContent(BWidget content);
}
