/*
 * Read-only Map view of the properties of one BComplex, with each Property mapped to its current
 * value. Lookups, sizes and the key and value views read the live object on every call. entrySet,
 * by contrast, copies the properties into a new set. Every mutating method throws
 * UnsupportedOperationException. The nested PropertySet supplies the key view and counts a
 * Property as a member only if it is the very instance the object holds under that name.
 */
package javax.baja.collection;

import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

/**
 * PropertyMap maps a BComplex to a Map of Property to BValue
 */
public class PropertyMap implements Map<Property, BValue>
{

  public PropertyMap(BComplex obj)
  {
    this.obj = obj;
  }

////////////////////////////////////////////////////////////////
// Map
////////////////////////////////////////////////////////////////

  @Override
  public void clear()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean containsKey(Object key)
  {
    if (key instanceof Property)
    {
      Property p = (Property)key;
      // A frozen property is looked up directly. If the object has no such slot,
      // NoSuchSlotException is caught and the answer is false.
      if (p.isFrozen())
      {
        try
        {
          obj.get((Property)key);
          return true;
        }
        catch (NoSuchSlotException ex)
        {
          return false;
        }
      }
      else
      {
        // A dynamic property is matched by name only. Any property with that name and a non-null
        // value counts, even if it is a different Property instance.
        return obj.get(p.getName()) != null;
      }
    }
    return false;
  }

  @Override
  public boolean containsValue(Object value)
  {
    // This is a linear scan with equals over the property values, so it costs one step per
    // property.
    SlotCursor<Property> c = obj.getProperties();
    while (c.next())
      if (c.get().equals(value))
        return true;
    return false;
  }

  @Override
  public Set<Map.Entry<Property, BValue>> entrySet()
  {
    // Each call builds a fresh HashSet snapshot. Later changes to the object do not show in it,
    // and changes to the set do not reach the object.
    Set<Map.Entry<Property, BValue>> entries = new HashSet<>();
    SlotCursor<Property> c = obj.getProperties();
    while (c.next())
    {
      Property p = c.property();
      BValue v = c.get();
      entries.add(new AbstractMap.SimpleEntry<>(p, v));
    }

    return entries;
  }

  @Override
  public boolean equals(Object o)
  {
    // Equality depends only on the wrapped objects, and hashCode uses the same object, so the two
    // stay consistent.
    if (o instanceof PropertyMap)
      return ((PropertyMap)o).obj.equals(obj);
    else
      return false;
  }

  @Override
  public BValue get(Object key)
  {
    if (key instanceof Property)
    {
      Property p = (Property)key;
      if (p.isFrozen())
      {
        try
        {
          return obj.get(p);
        }
        catch (NoSuchSlotException ex)
        {
          return null;
        }
      }
      // Dynamic properties are resolved by name, so the value returned is whatever the object
      // currently holds under that name.
      return obj.get(p.getName());
    }
    return null;
  }

  @Override
  public int hashCode()
  {
    return obj.hashCode();
  }

  @Override
  public boolean isEmpty()
  {
    return obj.getPropertyCount() == 0;
  }

  @Override
  public Set<Property> keySet()
  {
    return new PropertySet(obj);
  }

  @Override
  public BValue put(Property property, BValue value)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(Map<? extends Property, ? extends BValue> toAdd)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public BValue remove(Object property)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public int size()
  {
    // Size comes straight from the property count, so it follows any properties added or removed
    // after the map was made.
    return obj.getPropertyCount();
  }

  @Override
  public Collection<BValue> values()
  {
    return new ValueCollection(obj);
  }

////////////////////////////////////////////////////////////////
// PropertySet
////////////////////////////////////////////////////////////////

  public static class PropertySet implements Set<Property>
  {

    public PropertySet(BComplex obj)
    {
      this.obj = obj;
    }

    @Override
    public boolean add(Property p)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends Property> c)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public void clear()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object property)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(Object o)
    {
      if (!(o instanceof Property))
      {
        return false;
      }
      Property p = (Property)o;
      // The property is fetched again by name from the wrapped object. A same-named Property taken
      // from another object is not the same instance, so contains returns false.
      Property op = obj.getProperty(p.getName());
      return p == op;
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
      Iterator<?> i = c.iterator();
      while (i.hasNext())
        if (!contains(i.next()))
          return false;
      return true;
    }

    @Override
    public boolean equals(Object o)
    {
      // This compares the wrapped objects by identity, which is stricter than PropertyMap.equals
      // and its use of obj.equals.
      if (o instanceof PropertySet)
        return ((PropertySet)o).obj == obj;
      return false;
    }

    @Override
    public int hashCode()
    {
      return obj.hashCode();
    }

    @Override
    public boolean isEmpty()
    {
      return obj.getPropertyCount() == 0;
    }

    @Override
    public int size()
    {
      return obj.getPropertyCount();
    }

    @Override
    public Object[] toArray()
    {
      return obj.getPropertiesArray();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] a)
    {
      T[] result;
      try
      {
        // If a is shorter than size(), arraycopy throws IndexOutOfBoundsException and the catch
        // below handles it. If a is longer, the slots past size() keep their old contents.
        System.arraycopy(obj.getPropertiesArray(), 0, a, 0, size());
        result = a;
      }
      catch (IndexOutOfBoundsException e)
      {
        // For example, when a has length 2 and the object has 5 properties, a new array of length
        // 5 with the same component type as a is made and filled.
        T[] temp = (T[])Array.newInstance(a.getClass()
                                              .getComponentType(), size());
        System.arraycopy(obj.getPropertiesArray(), 0, temp, 0, size());
        result = temp;
      }
      return result;

    }

    @Override
    public Iterator<Property> iterator()
    {
      // Iteration runs over a fresh property cursor on each call, so it reflects the object's
      // properties as they are when the iterator is created.
      return SlotCursorIterator.stream(obj.getProperties(), Property.class)
          .iterator();
    }

    private BComplex obj;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BComplex obj;
}
