/*
 * Lists every system property whose key and value are both strings as one property table, sorted
 * by key. The whole listing runs inside a privileged block, so property access is checked against
 * this code's permissions.
 */
package com.tridium.sys.spy;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;

/**
 * Spy view of System Properties.
 * 
 */
public class SystemPropertiesSpy
  extends Spy
{
  public void write(SpyWriter out)
    throws IOException
  {
    AccessController.doPrivileged(
      new PrivilegedAction<Void>()
      {
        public Void run()
        {
          List<Pair> pairs = new ArrayList<Pair>();

          // stringPropertyNames skips entries whose key or value is not a String.
          Set<String> keySet = System.getProperties().stringPropertyNames();
          for(String strKey : keySet)
          {
            Pair pair = new Pair();
            pair.key = strKey;
            pair.value = AccessController.doPrivileged(
              (PrivilegedAction<String>)()-> System.getProperty(strKey));
            pairs.add(pair);
          }

          // Sorting uses Pair.compareTo, which is case-sensitive on keys, so "Z" sorts before "a".
          Collections.sort(pairs);

          out.startProps("System Properties");
          for(Pair pairValue: pairs)
          {
            out.prop(pairValue.key, pairValue.value);
          }
          out.endProps();

          return null;
        }
      });
    
  }

  static class Pair
    implements Comparable<Pair>
  {
    /**
     * Only keys are compared; values play no part in the order.
     */
    public int compareTo(Pair o) { return key.compareTo(o.key); }
    String key;
    String value;
  }
}
