package com.tridium.ui;

/**
 * Stands in for the UI toolkit's shell manager: the host of a widget tree,
 * which says whether widgets may scale themselves.
 */
public class ShellManager
{
  public ShellManager(boolean allowScalingTransforms)
  {
    this.allowScalingTransforms = allowScalingTransforms;
  }

  /**
   * True if the self-scaling transforms of widgets are enabled.
   */
  public boolean allowScalingTransforms()
  {
    return allowScalingTransforms;
  }

  private final boolean allowScalingTransforms;
}
