/*
 * Renders an HSM diagnostics page showing the configured HSM type, the engine class, its
 * properties, and a table of the keys in the "NiagaraHsm" key store. Each section is an HTML table
 * written to the SpyWriter in turn, separated by a blank cell and a newline. Key-store reads run
 * inside doPrivileged, and failures are swallowed, so the page still renders the sections that
 * succeeded.
 */
package com.tridium.security;

import java.security.AccessController;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Map;

import javax.baja.nre.security.HsmManager;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;

/**
 * Spy page outputs HSM data.
 *
 */
public class HsmSpy extends Spy
{

  public HsmSpy(HsmManager mgr)
  {
    this.mgr = mgr;
  }

  public String getTitle()
  {
    return "HSM Information";
  }

  public void write(SpyWriter out)
    throws Exception
  {
    // HSM type
    if (!"none".equals(mgr.getHsmType()))
    {
      // The type table is skipped entirely when the manager reports "none".
      out.startTable(true);
      out.trTitle("HSM Type", 2);
      out.tr("niagara.hsm.type", mgr.getHsmType());
      out.endTable();
      out.nbsp();
      out.nl();
    }
    
    // HSM engine
    if (mgr.hasHsmEngine())
    {
      // Inside doPrivileged, permission checks stop at this class's protection domain instead of
      // also requiring the rights of whoever called write.
      AccessController.doPrivileged((PrivilegedAction<?>)() -> {
        out.startTable(true);
        out.trTitle("HSM Engine", 2);
        out.tr("niagara.hsm.engine", mgr.getHsmEngineClassName());
        out.endTable();

        // HSM properties
        Map<String, String> props = mgr.getProperties();
        if (props != null)
        {
          out.nbsp();
          out.nl();
          
          out.startTable(true);
          out.trTitle("HSM Properties", 2);
          for (String key : props.keySet())
            out.tr(key, props.get(key));
          out.endTable();
        }

        // HSM keys  
        try
        {
          KeyStore keyStore = KeyStore.getInstance("NiagaraHsm");
          // Loaded with a null stream and a null password. If getting or loading the store throws,
          // the outer catch skips the whole keys table.
          keyStore.load(null, null);

          out.nbsp();
          out.nl();
          
          out.startTable(true);
          // Five columns, matching the five values each row passes to tr.
          out.trTitle("HSM Keys", 5);
          out.w("<tr>").th("Alias").th("Type").th("Algorithm").th("Key Size").th("Creation Date").w("</tr>\n");
          Enumeration<String> aliases = keyStore.aliases();
          while(aliases.hasMoreElements())
          {
            try
            {
              String alias = aliases.nextElement();
              // Keys are fetched with a null password. A key that throws, or a null key, is
              // skipped by the inner catch without ending the loop.
              Key key = keyStore.getKey(alias, null);
              final String alg  = key.getAlgorithm();
              String type;
              if (key instanceof PublicKey)
              {
                type = "public";
              }
              else if (key instanceof PrivateKey)
              {
                type = "private";
              }
              else
              {
                type = "unknown";
              }
              String size = Integer.toString(getKeyLength(key));
              String creation = DATE_FORMAT.format(keyStore.getCreationDate(alias));

              out.tr(alias, type, alg, size, creation);
            }
            catch (Exception ignored)
            {
              // skip keys that cannot be read
            }
          }
          out.endTable();
        }
        catch (Exception ignored)
        {
          // key store not available
        }

        return null;
      });
    }
    else
    {
      out.startTable(true);
      out.trTitle("HSM Engine", 2);
      out.tr("niagara.hsm.engine", "missing");
      out.endTable();
    }
  }

  private static int getKeyLength(Key key)
  {
    // Returns the size in bits: the RSA modulus, the DSA prime P, or the EC group order. For
    // example, a 2048-bit RSA modulus gives 2048, and any other key type gives -1.
    int length = -1;
    if (key instanceof RSAKey)
    {
      RSAKey rsa = (RSAKey)key;
      length = rsa.getModulus().bitLength();
    }
    else if (key instanceof DSAKey)
    {
      DSAKey dsa = (DSAKey)key;
      length = dsa.getParams().getP().bitLength();
    }
    else if (key instanceof ECKey)
    {
      ECKey ec = (ECKey)key;
      length = ec.getParams().getOrder().bitLength();
    }
    return length;
  }

  private static DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

  private HsmManager mgr;

}
