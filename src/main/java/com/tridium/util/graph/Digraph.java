package com.tridium.util.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generic Digraph (directed graph) implementations, with vertices linking to
 * each other (in one or both directions).  There is no weighting.
 *
 */
public class Digraph<T>
{

  /**
   *
   * @param obj object to check for existence in graph
   * @return true if obj is a vertex in the graph, false otherwise
   */
  public boolean hasVertex(T obj)
  {
    // A vertex with no edges still has a map entry, so it counts as present.
    return graph.get(obj) != null;
  }

  /**
   * Only useful for getting a vertex without edges in the graph.
   */
  public void addVertex(T vertex)
  {
    try
    {
      // A null target adds the vertex without any edge; calling it again for an existing vertex
      // changes nothing.
      addEdge(vertex, null);
    }
    catch (IllegalArgumentException iae)
    {
      // addEdge only throws here for a null vertex, so its message is reworded in terms of this
      // method.
      throw new IllegalArgumentException("vertex cannot be null.");
    }
  }

  /**
   * @param fromVertex must not be null
   * @param toVertex may be null
   */
  public void addEdge(T fromVertex, T toVertex)
  {
    if (fromVertex == null)
    {
      throw new IllegalArgumentException("fromVertex cannot be null.");
    }

    // Creates the source vertex if it is new, so adding an edge also adds both of its endpoints.
    Vertex<T> vf = getVertex(fromVertex);

    if (toVertex != null)
    {
      Vertex<T> vt = getVertex(toVertex);
      // Kids is a set, so adding the same edge twice leaves one edge.
      vf.kids.add(vt);
    }
  }

  /**
   * If toVertex is not null, this method removes the edge in the graph from the first vertex
   * to the second.  If toVertex is null, the fromVertex vertex is removed from the graph, along with any
   * links to other vertices.  No action is taken if the vertices or edges do not exist.
   *
   * @param fromVertex cannot be null
   * @param toVertex may be null
   */
  public void removeEdge(T fromVertex, T toVertex)
  {
    if (fromVertex == null)
    {
      throw new IllegalArgumentException("fromVertex cannot be null.");
    }

    Vertex<T> vert = graph.get(fromVertex);
    if (vert == null)
    {
      return;
    }

    if (toVertex != null)
    {
      // An unknown target gives remove(null), which leaves the set unchanged.
      vert.kids.remove(graph.get(toVertex));
    }
    else
    {
      vert.kids.clear();
      // Incoming edges live in other vertices' kids sets, so each one must be scanned; removal
      // costs time in proportion to the vertex count.
      graph.remove(fromVertex);

      for (Vertex<T> v : graph.values())
      {
        v.kids.remove(vert);
      }
    }
  }

  public void removeVertex(T vertex)
  {
    try
    {
      removeEdge(vertex, null);
    }
    catch (IllegalArgumentException iae)
    {
      throw new IllegalArgumentException("vertex cannot be null.");
    }
  }

  /**
   * Get the neighbors of the specified vertex.
   * @deprecated Use {@link #getNeighborsAsList(Object)} instead
   */
  @Deprecated
  public T[] getNeighbors(T fromVertex)
  {
    if (fromVertex == null)
    {
      throw new IllegalArgumentException("fromVertex cannot be null.");
    }

    // getVertex creates missing vertices and never returns null, so asking about an unknown vertex
    // adds it with no neighbours.
    Vertex<T> vx = getVertex(fromVertex);
    if (vx == null)
    {
      throw new IllegalArgumentException("fromVertex is not in the graph.");
    }

    Iterator<Vertex<T>> iter = vx.kids.iterator();
    List<T>listOfNeighbors = new ArrayList<>(vx.kids.size());

    while (iter.hasNext())
    {
      listOfNeighbors.add(iter.next().obj);
    }

    @SuppressWarnings("unchecked")
    T[] arrayOfNeighbors = (T[])listOfNeighbors.toArray();

    return arrayOfNeighbors;
  }

  /**
   * Get the neighbors of the specified vertex. The list returned
   * has absolutely no relationship to the collection used internally.
   * Therefore, modifying any returned list or the contents of the list
   * or it's child lists will have no affect on the internal graph
   * representation.
   */
  public List<T> getNeighborsAsList(T fromVertex)
  {
    if (fromVertex == null)
    {
      throw new IllegalArgumentException("fromVertex cannot be null.");
    }

    Vertex<T> vx = getVertex(fromVertex);
    if (vx == null)
    {
      throw new IllegalArgumentException("fromVertex is not in the graph.");
    }

    Iterator<Vertex<T>> iter = vx.kids.iterator();
    List<T>listOfNeighbors = new ArrayList<>(vx.kids.size());

    while (iter.hasNext())
    {
      listOfNeighbors.add(iter.next().obj);
    }

    return listOfNeighbors;
  }

  @Deprecated
  public T[] topologicalSort()
  {
    // Same order as topologicalSortList, copied into an Object[] under the same unchecked cast.
    List<T>list = topologicalSortList();
    @SuppressWarnings("unchecked")
    T[]array = (T[])list.toArray();
    return array;
  }

  public List<T> topologicalSortList()
  {
    // Vertices are finished before the vertices that point to them, so adding each one at the
    // front gives every edge's source ahead of its target. For a->b, b finishes first, then a is
    // put before it.
    final LinkedList<T>list = new LinkedList<>();
    DepthFirstSearch dfs = new DepthFirstSearch()
    {
      @Override
      protected void visit(Vertex<T>vert)
      {
        super.visit(vert);
        list.addFirst(vert.obj);
      }
    };
    // Throws CyclicGraphException on a cycle, and the caller gets no list.
    dfs.search();

    return list;
  }

  /**
   *
   * @return true iff the digraph contains a cycle
   */
  public boolean isCyclic()
  {
    try
    {
      // Any cycle makes the search throw; reaching the next line means none was found.
      new DepthFirstSearch().search();
      return false;
    }
    catch (CyclicGraphException e)
    {
      return true;
    }
  }

  private Vertex<T> getVertex(T obj)
  {
    // Lookups are by T's equals and hashCode, so equal objects share one vertex.
    Vertex<T>vert = graph.get(obj);

    if (vert == null)
    {
      vert = new Vertex<T>(obj);
      graph.put(obj, vert);
    }

    return vert;
  }

  /**
   * Colors are kept on the vertices themselves, so two searches must not run on the same graph at
   * once, and the graph must not change during a search.
   */
  private class DepthFirstSearch
  {

    /**
     * Implements a recursive version of the following algorithm:
     *
     * <pre>
     function depth_first_search (digraph G)
     {
         for all v in G,V
         {
             set color of v to white
         }
         for all v in G.V
         {
             if color of v == white
             {
                visit(v)
             }
         }
     }

     function visit(vertex x)
     {
         color of x = gray
         for all {x, y} in G.E
         {
             if color of y = white
             {
                 visit(y)
             }
         }
         color of v = black
     }

     </pre>
     *
     * @throws CyclicGraphException if cycle found
     */
    private void search()
    {
      // for all v in G,V
      for (Vertex<T> vert : graph.values())
      {
        // set color of v to white
        vert.color = WHITE;
      }

      // for all v in G,V
      for (Vertex<T> vert : graph.values())
      {
        // Every vertex is white or black between visits, because visit finishes before it returns.
        switch (vert.color)
        {
          case (WHITE):
            visit(vert);
            break;
          case (GRAY):
            // should never come here
            throw new IllegalStateException();
          case (BLACK):
            // do nothing, already processed
            break;
        }
      }
    }

    /**
     * Depth-first recursion.
     */
    protected void visit(Vertex<T> vert)
    {
      // color of x = gray
      vert.color = GRAY;
      // for all {x, y} in G.E
      for (Vertex<T> child : vert.kids)
      {
        // if color of y = white
        switch (child.color)
        {
          case (WHITE):
            // Note: recursion - visit(y)
            visit(child);
            break;
          case (GRAY):
            // A gray child is an ancestor on the current path, so this edge closes a cycle; a
            // self-edge is caught here too.
            throw new CyclicGraphException(
              vert.toString() + " has cyclic dependency "
              + "on " + child.toString(), vert.obj, child.obj);
          case (BLACK):
            // do nothing, already processed
            break;
        }
      }

      // color of v = black (processed)
      vert.color = BLACK;
    } // visit

  } // DepthFirstSearch

  private static class Vertex<T>
  {
    public Vertex(T obj)
    {
      this.obj = obj;
    }

    /**
     * Equality depends only on the wrapped object, which matches the map key.
     */
    @Override public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null)
      {
        return false;
      }
      if (getClass() != obj.getClass())
      {
        return false;
      }
      @SuppressWarnings("unchecked")
      Vertex<T> other = (Vertex<T>) obj;
      if (this.obj == null)
      {
        if (other.obj != null)
        {
          return false;
        }
      }
      else
      {
        if (!this.obj.equals(other.obj))
        {
          return false;
        }
      }
      return true;
    }

    @Override public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((obj == null) ? 0 : obj.hashCode());
      return result;
    }

    @Override public String toString()
    {
      // Throws NullPointerException if obj is null.
      return obj.toString();
    }

    private T obj;
    /**
     * Color is reset at the start of each search, so a value left over from an earlier search does
     * no harm.
     */
    private int color = Digraph.WHITE;
    private Set<Vertex<T>>kids = new HashSet<Vertex<T>>();
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    for (Vertex<T> vert : graph.values())
    {
      // Order follows the HashMap and is not stable.
      sb.append(vert.obj).append(": ").append(vert.kids).append("\n");
    }

    return sb.toString();
  }

  private static final int WHITE = 0;
  private static final int GRAY = 1;
  private static final int BLACK = 2;

  private Map<T, Vertex<T>> graph = new HashMap<T, Vertex<T>>();
}
