/*
 * Checks URL whitelist matching and the path of firewall rules from a ConcurrentFirewallProcessor
 * to the host processor it wraps, and on to the rules page. HostFirewall keeps the rules it is
 * given in a list, refuses privileged public ports, and records the name of the thread that
 * processes them. The second test adds and removes rules through the concurrent processor and
 * waits for processing. It then installs the processor on BServerPort and renders the page from
 * it.
 */
package com.tridium.firewall;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.baja.firewall.BServerPort;
import javax.baja.spy.SpyWriter;

import org.junit.jupiter.api.Test;

import com.tridium.nre.firewall.FirewallProcessor;
import com.tridium.nre.firewall.FirewallRule;
import com.tridium.nre.firewall.FirewallRule.IpProtocol;
import com.tridium.nre.firewall.RedirectRule;
import com.tridium.nre.firewall.pf.InvalidRuleException;
import com.tridium.security.UrlWhitelist;

/**
 * J28: the URL whitelist, and firewall rules applied through the concurrent
 * processor on the platform firewall stand-in and shown on the rules page.
 */
public class FirewallTest
{
  /** The host firewall: keeps rules, refuses privileged public ports. */
  static class HostFirewall
    extends FirewallProcessor
  {
    /**
     * Validation runs before the add, so a refused rule never enters the list.
     */
    public FirewallRule addRule(FirewallRule r) throws InvalidRuleException { rules.add(validateRule(r)); return r; }
    public void removeRule(FirewallRule r) { rules.remove(r); }
    public FirewallRule validateRule(FirewallRule r) throws InvalidRuleException
    {
      // The cast assumes every rule is a RedirectRule. In the test's rules the public port is the
      // first constructor argument, so (80, 8080) is refused and (8080, 80) accepted.
      if (((RedirectRule)r).getPublicServerPort() < 1024) throw new InvalidRuleException("privileged port");
      return r;
    }
    public FirewallRule[] getRulesList() { return rules.toArray(new FirewallRule[0]); }
    public String getFirewallName() { return "hostfw"; }
    /**
     * The angle brackets check that the page escapes the description.
     */
    public String getDescription() { return "rules <applied>"; }
    /**
     * Only records which thread ran processing; the field is volatile because the test thread
     * reads it while that other thread writes it.
     */
    public void processRules() { processed = Thread.currentThread().getName(); }

    final List<FirewallRule> rules = new ArrayList<>();
    volatile String processed;
  }

  @Test
  public void whitelistMatchesOriginPathAndRegex()
  {
    System.setProperty("niagara.webbrowser.urlWhitelist", "https://example.com:8443/docs, http://intra.local");
    // The extra entry with a regex: prefix is matched as a regular expression, while the
    // property's entries are matched by scheme, host, port and path prefix.
    UrlWhitelist w = UrlWhitelist.getDefaultInstance("regex:^ftp://files\\.");
    assertTrue(w.isEnabled());
    // The www subdomain still matches the entry's host, with the same port and a path under /docs.
    assertTrue(w.test("https://www.example.com:8443/docs/a.html"));
    assertFalse(w.test("https://example.com/docs"));         // default port 443
    // A host that merely ends in the same letters is not a subdomain, so it fails.
    assertFalse(w.test("https://badexample.com:8443/docs"));
    assertFalse(w.test("https://example.com:8443/other"));
    assertTrue(w.test("http://intra.local/any"));
    // The scheme is part of the entry: https does not match an http entry.
    assertFalse(w.test("https://intra.local/any"));
    assertTrue(w.test("ftp://files.example.org/x"));
    assertFalse(w.test(null));
    assertFalse(new UrlWhitelist().isEnabled());
    // a blank entry, as a trailing ", " leaves, adds no pattern
    assertFalse(new UrlWhitelist("http://intra.local", " ").test("https://example.org/"));
  }

  @Test
  public void rulesAppliedLaterAndShownOnPage()
    throws Exception
  {
    HostFirewall host = new HostFirewall();
    ConcurrentFirewallProcessor fw = new ConcurrentFirewallProcessor(host);
    RedirectRule web = new RedirectRule(8080, 80, IpProtocol.TCP, "eth0");
    fw.addRule(web);
    fw.addRule(new RedirectRule(4911, 1911, IpProtocol.UDP, null));
    // The refusal reaches the caller at add time, before any processing.
    assertThrows(InvalidRuleException.class, () -> fw.addRule(new RedirectRule(80, 8080, IpProtocol.TCP, null)));
    fw.removeRule(web);
    // processRules returns before the host processes: processed is still null right after. It is
    // set later on the thread named tFirewallProcessor, which is polled for up to eight seconds.
    fw.processRules();
    assertNull(host.processed);
    for (int i=0; i<80 && host.processed == null; ++i) Thread.sleep(100);
    assertEquals("tFirewallProcessor", host.processed);

    BServerPort.setFirewallProcessor(fw);
    StringWriter s = new StringWriter();
    SpyWriter out = new SpyWriter(s, null);
    // The page reads the processor set on BServerPort. 8080 is absent because the rule using it
    // was removed and the other rule with it was refused.
    new FirewallRulesPage().write(out);
    out.flush();
    String html = s.toString();
    assertTrue(html.contains("<b>hostfw</b>"), html);
    assertTrue(html.contains("rules &lt;applied&gt;"), html);
    assertTrue(html.contains("4911") && html.contains("1911") && html.contains("UDP"), html);
    assertFalse(html.contains("8080"), html);
  }
}
