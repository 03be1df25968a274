/*
 * Wraps another FirewallProcessor and forwards rule validation, rule changes and queries to it.
 * Rule processing is deferred instead of run on the caller's thread. Each addRule, removeRule or
 * processRules call cancels the pending task and schedules a new one five seconds out. The wrapped
 * processor's processRules therefore runs once, on the timer thread, after five seconds with no
 * further change. The shared activeTimerTask is only replaced inside the synchronized
 * resetTimerTask.
 */
package com.tridium.firewall;

import com.tridium.nre.firewall.FirewallProcessor;
import com.tridium.nre.firewall.FirewallRule;
import com.tridium.nre.firewall.pf.InvalidRuleException;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Allows execution of other rules while firewall processes rules without feeling a need to lock the firewall
 * while processing.
 */
public class ConcurrentFirewallProcessor
  extends FirewallProcessor
{
  public ConcurrentFirewallProcessor(final FirewallProcessor fw)
  {
    this.fw = fw;
    // The timer thread is a daemon, so a pending task does not keep the JVM alive.
    this.timer = new java.util.Timer("tFirewallProcessor", true);
  }

  public FirewallRule addRule(FirewallRule rule)
      throws InvalidRuleException
  {
    // The rule handed to fw and returned is the one validateRule gives back. If validation throws,
    // fw is untouched and no timer reset happens.
    rule = validateRule(rule);
    fw.addRule(rule);
    resetTimerTask();
    return rule;
  }

  public void removeRule(FirewallRule rule)
  {
    fw.removeRule(rule);
    resetTimerTask();
  }

  public FirewallRule validateRule(final FirewallRule rule)
      throws InvalidRuleException
  {
    return fw.validateRule(rule);
  }

  /**
   * Cancel-then-replace gives the debounce. For example, adds at t=0s and t=3s cancel the first
   * task, so processing runs once at t=8s. Synchronizing keeps the cancel and the replacement
   * together when callers overlap.
   */
  private synchronized void resetTimerTask()
  {
    logger.fine("resetting firewall timer task");
    activeTimerTask.cancel();
    activeTimerTask = new ProcessTimerTask();
    timer.schedule(activeTimerTask, 5000);    // wait 5 seconds
  }

  public FirewallRule[] getRulesList()
  {
    return fw.getRulesList();
  }
  public String getFirewallName()
  {
    return fw.getFirewallName();
  }
  public String getDescription()
  {
    return fw.getDescription();
  }

  /**
   * Nothing is processed here; the call only restarts the five-second wait.
   */
  public void processRules()
  {
    resetTimerTask();
  }

  public class ProcessTimerTask
      extends java.util.TimerTask
  {
    public void run()
    {
      logger.fine("executing firewall timer task");
      // Runs on the timer thread, not on the thread that changed the rules.
      fw.processRules();
    }
  }

  /**
   * This first task is never scheduled, so the first cancel in resetTimerTask has nothing to stop.
   */
  private ProcessTimerTask activeTimerTask = new ProcessTimerTask();
  private  java.util.Timer timer;
  private FirewallProcessor fw;
}
