/*
 * Drives three chained wizard steps through a step model and a view that records what it is given.
 * It checks the shown widget, the button modes, that going back and forward again reuses a step's
 * artifact, the order of commits, and a finish refused by a validator and then accepted. A second
 * test checks the border, scroll and inset sums LayoutUtil makes up a tree of panes.
 */
package com.tridium.ui.wizard.step;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.ui.util.LayoutUtil;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BInsets;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BResponsivePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.CannotValidateException;

import org.junit.jupiter.api.Test;

/**
 * J42: a three-step wizard driven by its step model through a widget view
 * (forward, back, restore, a refused then accepted finish), and the insets
 * LayoutUtil sums over a tree of UI stand-in panes.
 */
public class WizardStepTest
{
  /** A view that shows one widget and keeps the modes and errors it is given. */
  static class View implements IWidgetWizardView
  {
    public Context getWizardContext() { return null; }
    public void update(BWizardButtonMode m) { mode = m; }
    public void handleError(Throwable e) { errors.add(e); }
    public void setWizardContent(BWidget w) { content = w; }
    /**
     * The last mode and content the model pushed, plus every error it reported; the assertions
     * read these after each model call.
     */
    BWizardButtonMode mode;
    BWidget content;
    final List<Throwable> errors = new ArrayList<>();
  }

  /**
   * Starts from cancel and merges in each given mode, so an expected value always carries cancel;
   * with no arguments the result is cancel alone.
   */
  static BWizardButtonMode mode(BWizardButtonMode... ms)
  {
    BWizardButtonMode m = BWizardButtonMode.cancel;
    for (BWizardButtonMode x : ms) m = m.merge(x);
    return m;
  }

  @Test
  public void stepsForwardBackAndFinish()
  {
    BWidget wa = new BWidget(), wb = new BWidget(), wc = new BWidget();
    WizardStep a = new WizardStep(new WidgetUiHandler(wa));
    WizardStep b = new WizardStep(new WidgetUiHandler(wb));
    WizardStep c = new WizardStep(new WidgetUiHandler(wc));
    // Chains a to b to c. The chained call relies on setNext returning the step it was given, as
    // the later moves to wc show.
    a.setNext(b).setNext(c);
    // A one-element array lets the validator lambda read a flag that the test flips later.
    boolean[] ok = { false };
    List<String> committed = new ArrayList<>();
    // Until the flag is set, c's validator throws, so the first finish must fail.
    c.addValidator((art, m, v, cx) -> { if (!ok[0]) throw new CannotValidateException("not yet"); });
    c.addCommit((art, m, v, log, cx) -> committed.add("c"));
    b.addCommit((art, m, v, log, cx) -> committed.add("b"));

    // Init shows the first step: content wa, and only next beside cancel, since there is nothing
    // to go back to.
    StepModel model = StepModel.make(a);
    View view = new View();
    model.init(view);
    assertSame(wa, view.content);
    assertEquals(mode(BWizardButtonMode.next), view.mode);

    model.next(view);
    assertSame(wb, view.content);
    assertEquals(mode(BWizardButtonMode.back, BWizardButtonMode.next), view.mode);
    // Kept to prove that back followed by next returns the same artifact for b rather than a new
    // one.
    StepArtifact bArtifact = model.getStepArtifactHistory().getCurrent();

    model.back(view);
    assertSame(a, model.getCurrentStep());
    assertSame(wa, view.content);
    model.next(view);
    assertSame(bArtifact, model.getStepArtifactHistory().getCurrent());
    assertSame(wb, view.content);

    // Leaving b runs b's commit, so "b" is recorded on reaching c. The last step offers finish in
    // place of next.
    model.next(view);
    assertSame(wc, view.content);
    assertEquals(List.of("b"), committed);
    assertEquals(mode(BWizardButtonMode.back, BWizardButtonMode.finish), view.mode);

    // The validator's exception is passed to handleError, and finish returns false without running
    // c's commit.
    assertFalse(model.finish(view));
    assertTrue(view.errors.get(0) instanceof CannotValidateException);
    ok[0] = true;
    // Once validation passes, c's commit runs after b's, and the buttons fall back to cancel
    // alone.
    assertTrue(model.finish(view));
    assertEquals(List.of("b", "c"), committed);
    assertEquals(BWizardButtonMode.cancel, view.mode);
  }

  @Test
  public void accumulatesInsets()
  {
    BWidget widget = new BWidget();
    // Nesting, inner to outer: widget, inner border (1,2,3,4), outer border (10 on each side),
    // scroll pane with 16-pixel bars, responsive pane (preferred 250×50), flow pane (400×300).
    BBorderPane inner = new BBorderPane(widget, BInsets.make(1, 2, 3, 4));
    BBorderPane outer = new BBorderPane(inner, BInsets.make(10, 10, 10, 10));
    BScrollPane scroll = new BScrollPane(outer, 16);
    scroll.getHscrollBar().setSize(100, 16);
    BResponsivePane responsive = new BResponsivePane(scroll);
    responsive.setPreferredSize(250, 50);
    BFlowPane flow = new BFlowPane();
    flow.setSize(400, 300);
    flow.add(responsive);

    // Borders plus scroll bars: top 1+10=11, right 2+10+16=28, bottom 3+10+16=29, left 4+10=14.
    // The bars add only on the right and bottom.
    assertInsets(11, 28, 29, 14, LayoutUtil.getAccumulatedBorderAndScrollSize(widget));
    assertNull(LayoutUtil.getOffsetParent(widget));
    // Insets without the bars: top 11, right 12, bottom 13. The left side has 150 beyond the
    // borders' 14, which equals the flow pane's 400 width less the responsive pane's 250 preferred
    // width.
    assertInsets(11, 12, 13, 164, LayoutUtil.getAccumulatedInsets(widget));
    assertSame(scroll, LayoutUtil.getParentScrollPane(widget));
  }

  static void assertInsets(double t, double r, double b, double l, BInsets i)
  {
    // All four sides are compared as one string, so a failure shows every side at once.
    assertEquals(t + " " + r + " " + b + " " + l, i.top + " " + i.right + " " + i.bottom + " " + i.left);
  }
}
