/*
 * Captures the standard output of three utility mains and checks their text. It also checks that
 * Digraph orders dependencies and detects a cycle once one edge closes a loop.
 */
package com.tridium.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.tridium.util.graph.CyclicGraphException;
import com.tridium.util.graph.Digraph;

/**
 * J21: the mains of EscUtil, StringTable and CommandLineArguments print
 * what they are given; Digraph sorts dependencies and finds a cycle.
 */
public class UtilityMainsTest
{
  @Test
  public void mainsPrint()
  {
    // The slot form escapes the leading digit, the space, the slash and the bar; the ord form
    // escapes only the bar.
    assertEquals("raw:  1 a/b|c\nslot: $31$20a$2fb$7cc [false]\nord:  1 a/b$7cc [false]\n",
      run(() -> EscUtil.main(new String[] { "1 a/b|c" })));
    String table = run(() -> StringTable.main(new String[0]));
    assertTrue(table.startsWith("Size --> 2\n"), table);
    // Splitting on the marker gives one more piece than there are markers, hence the minus one:
    // six elements are printed.
    assertEquals(6, table.split("Next element -> ").length - 1);
    assertEquals("demo [0]\n-v\n-port:1911\n",
      run(() -> CommandLineArguments.main(new String[] { "demo", "-v", "-port:1911" })));
  }

  @Test
  public void digraphSortsDependencies()
  {
    Digraph<String> g = new Digraph<>();
    // Only relative order is asserted, since any topological order that keeps these edges is
    // valid.
    g.addEdge("baja", "alarm");
    g.addEdge("alarm", "weather");
    g.addEdge("baja", "weather");
    List<String> order = g.topologicalSortList();
    assertTrue(order.indexOf("baja") < order.indexOf("alarm") && order.indexOf("alarm") < order.indexOf("weather"), order.toString());
    assertFalse(g.isCyclic());
    // This edge closes baja → alarm → weather → baja, so the sort must throw.
    g.addEdge("weather", "baja");
    assertTrue(g.isCyclic());
    assertThrows(CyclicGraphException.class, g::topologicalSortList);
  }

  private static String run(Runnable main)
  {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush makes everything printed reach the buffer. The finally block restores the real
    // stream even if the main throws.
    System.setOut(new PrintStream(bytes, true));
    try { main.run(); }
    finally { System.setOut(old); }
    // Line separators become \n, so the expected strings hold on any platform.
    return bytes.toString().replace(System.lineSeparator(), "\n");
  }
}
