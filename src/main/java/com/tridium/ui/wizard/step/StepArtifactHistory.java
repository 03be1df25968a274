package com.tridium.ui.wizard.step;

import java.util.ArrayList;

/**
 * StepArtifactHistory is the list of the artifacts of the steps shown, with
 * a current position; the entries after it are the steps to go forward to.
 */
public class StepArtifactHistory
{
  /**
   * Remove every entry.
   */
  public void clear()
  {
    list.clear();
    // A position of -1 means there is no current entry.
    current = -1;
  }

  /**
   * The artifact at the current position, or null.
   */
  public StepArtifact getCurrent()
  {
    return current < 0 ? null : list.get(current);
  }

  /**
   * Replace the artifact at the current position (a null artifact is ignored).
   */
  public void updateCurrent(StepArtifact artifact)
  {
    if (artifact != null && current >= 0) list.set(current, artifact);
  }

  /**
   * Drop the entries after the current position, then add the artifact as the current one.
   */
  public void add(StepArtifact artifact)
  {
    while (list.size() > current + 1) list.remove(list.size() - 1);
    // Adding after going back discards the forward entries. With A B C and A current, adding D
    // leaves A D.
    list.add(artifact);
    current = list.size() - 1;
  }

  /**
   * Remove the current entry; the one before it becomes current.
   */
  public void removeCurrent()
  {
    if (current < 0) return;
    list.remove(current);
    // Removing the first entry leaves current at -1. getCurrent then returns null even if later
    // entries remain, and forward moves to index 0.
    current--;
  }

  /** True if there is an entry before the current one. */
  public boolean isBackward() { return current > 0; }

  /** True if there is an entry after the current one. */
  public boolean isForward() { return current < list.size() - 1; }

  /**
   * The entry before the current one, or null; the position does not move.
   */
  public StepArtifact peekBackward()
  {
    return isBackward() ? list.get(current - 1) : null;
  }

  /**
   * Move back one entry and return it, or null if there is none.
   */
  public StepArtifact backward()
  {
    return isBackward() ? list.get(--current) : null;
  }

  /**
   * Move forward one entry and return it, or null if there is none.
   */
  public StepArtifact forward()
  {
    return isForward() ? list.get(++current) : null;
  }

  private final ArrayList<StepArtifact> list = new ArrayList<>();
  private int current = -1;
}
