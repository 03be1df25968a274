/*
 * Renders a spy page as HTML. It shows the firewall name and description, then either a note that
 * no rules exist or a table. The table has one row per redirect rule: public port, local port, IP
 * protocol and adapter. Rules of any other type are skipped without a row. The whole write sits in
 * a try whose catch is empty, so an exception ends output where it occurred with no error text on
 * the page.
 */
package com.tridium.firewall;

import com.tridium.nre.firewall.FirewallRule;
import com.tridium.nre.firewall.RedirectRule;

import javax.baja.firewall.BServerPort;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

/**
 * Displays the Niagara firewall redirect rules.
 */
public class FirewallRulesPage
    extends SpyDir
{
  public void write(SpyWriter out)
         throws Exception
  {
    try
    {
      out.w("<b>").w(BServerPort.getFirewallName()).w("</b><br><br>").nl();
      out.w("<p>").safe(BServerPort.getFirewallDescription()).w("</p><br>").nl();

      FirewallRule[] rules = BServerPort.getRuleList();

      // Rule arrays cannot have a negative length, so this branch is taken only for an empty
      // array.
      if(rules.length <= 0)
      {
        out.println("<i>no rules currently defined</i><br>");
      }
      else
      {
        out.w("<b>Redirect Rules</b><br><br>").nl();
        out.startTable(true);

        out.w("<tr>").nl();
          out.thTitle("publicServerPort").nl();
          out.thTitle("localServerPort").nl();
          out.thTitle("ipProtocol").nl();
          out.thTitle("adapter").nl();
        out.w("</tr>").nl();

        for(FirewallRule rule : rules)
        {
          // Only REDIRECT_RULE is matched; every other rule type falls to the default case and
          // writes nothing.
          switch(rule.getRuleType())
          {
            case REDIRECT_RULE:
            {
              // The cast depends on a REDIRECT_RULE type always being carried by a RedirectRule
              // instance.
              RedirectRule rdrRule = (RedirectRule)rule;
              out.tr(rdrRule.getPublicServerPort(),
                     rdrRule.getLocalServerPort(),
                     rdrRule.getIpProtocol().toString(),
                     rdrRule.getAdapter());
              break;
            }
            default: break;
          }
        }
        out.endTable();
      }
    }
    catch(Exception e) {}

  }
}
