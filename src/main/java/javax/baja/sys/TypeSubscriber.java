package javax.baja.sys;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;

/**
 * TypeSubscriber holds a list of BComponent types 
 * which are subscribed to events.  Once the instance
 * is subscribed it can be used to refine which aspect
 * of events is considered via the mask property.
 * <p>
 * Subscriptions are kept in sync with the BComponentSpace
 * given at construction, if any.
 * 
 * @see BComponentEvent
 *
 */
public abstract class TypeSubscriber 
{
  
////////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////////

  /**
   * Protected constructor.
   */
  protected TypeSubscriber(BComponentSpace space)
  {
    // May be null, in which case subscriptions are tracked only locally.
    this.space = space;
  }

////////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////////

  /**
   * Return true if the specified type has been subscribed.
   */
  public final synchronized boolean isSubscribed(Type t)
  {                               
    return subscriptions.contains(t);
  }
  
  /**
   * Return true if all the specified types have been subscribed.
   */
  public final synchronized boolean isSubscribed(Type[] t)
  {
    // An empty array returns true.
    for(int i=0; i<t.length; i++)
      if (!isSubscribed(t[i])) return false;
    return true;
  }

  /** 
   * Get the number of discrete type subscriptions.
   */
  public final int getSubscriptionCount()
  {
    // Not synchronized, unlike the other accessors, so the count may be read while another thread
    // is changing the list.
    return subscriptions.size();
  }

  /** 
   * Get a copy of the array of current subscriptions.
   */
  public final synchronized Type[] getSubscriptions()
  {
    // The returned array is separate from the list, so callers may change it without affecting the
    // subscriptions.
    return new ArrayList<>(subscriptions).toArray(new Type[subscriptions.size()]);
  }

////////////////////////////////////////////////////////////////////
// Subscribe
////////////////////////////////////////////////////////////////////

  /** 
   * Subscribe.  Type must be for a BComponent subclass.
   */  
  public final synchronized void subscribe(Type t, Context cx)
  {
    // Rejected here before the array overload, which checks each element again.
    if (!t.is(BComponent.TYPE)) 
      throw new InvalidParameterException(t+" is not a BComponent type");
    subscribe(new Type[] { t }, cx);
  }

  /** 
   * Subscribe to the specified array of types.
   */
  public final synchronized void subscribe(Type[] t, Context cx)
  {   
    // handle zero length types
    if (t.length == 0) return;

    // sanity check
    for(int i=0; i<t.length; ++i)
      if (!t[i].is(BComponent.TYPE)) 
        throw new InvalidParameterException(t[i]+" is not a BComponent type");
    
    // call into space to add subscription
    updateSpaceSubscription(t, true);

    // add type, skipping ones already subscribed
    for(int i=0; i<t.length; ++i)
    {                                    
      // A type already present is skipped, so duplicates in the list or repeat calls never add a
      // second entry or a second subscribed callback.
      if (subscriptions.contains(t[i])) continue;
      subscriptions.add(t[i]); 
      // A failing subscribed callback is printed and swallowed, so later types in the array are
      // still added.
      try 
      { 
        subscribed(t[i], cx); 
      } 
      catch(Throwable e) 
      { 
        e.printStackTrace(); 
      }
    }    
  }  
  
////////////////////////////////////////////////////////////////////
// Unsubscribe
////////////////////////////////////////////////////////////////////

  /** 
   * Unsubscribe given type
   */
  public final synchronized void unsubscribe(Type t)
  {
    unsubscribe(t, null);
  }

  /**
   * Unsubscribe given type
   */
  public final synchronized void unsubscribe(Type t, Context cx)
  {
    unsubscribe(new Type[] { t }, cx);
  }

  /**
   * Unsubscribe
   */
  public final synchronized void unsubscribe(Type[] t, Context cx)
  {                       
                       
    // handle zero length type list
    if (t.length == 0) return;
    
    // The space is told before the list changes, so a space that throws leaves the list untouched.
    updateSpaceSubscription(t, false);
    
    for(int i=0; i<t.length; ++i)
    {
      // Removing a type that was never subscribed leaves the list unchanged, but unsubscribed is
      // still called for it.
      subscriptions.remove(t[i]);
      // Callback failures are printed and swallowed so every type in the array is still removed.
      try 
      { 
        unsubscribed(t[i], cx); 
      } 
      catch(Throwable e) 
      { 
        e.printStackTrace(); 
      }
    }
  }  

  /** 
   * Unsubscribe from all current types
   */
  public final synchronized void unsubscribeAll()
  {
    // Works on a copy of the subscriptions, so removing entries while looping over the array is
    // not affected by the list shrinking.
    unsubscribe(getSubscriptions(), null);
  } 

  /** 
   * Internal helper method to keep space in sync with current types.
   */  
  private void updateSpaceSubscription(Type[] t, boolean subscribe)
  {                            
    // With no space, only the local list and callbacks change.
    if (space != null)
    {              
      if (subscribe)
        space.subscribe(t, this);
      else
        space.unsubscribe(t, this);
    }
  }

////////////////////////////////////////////////////////////////////
// Mask
////////////////////////////////////////////////////////////////////
      
  /** 
   * Get the mask
   */
  public final BComponentEventMask getMask()
  {
    return mask;
  }
  
  /** 
   * Set the event mask.  If types are currently subscribed
   * the space subscription is updated.
   */
  public final synchronized void setMask(BComponentEventMask mask)
  {
    // The mask is set even when nothing is subscribed, and the space is only updated when there is
    // a space and at least one type.
    this.mask = mask;
    // if changing mask while subscribed we need to update the Space
    if (space != null && !subscriptions.isEmpty())
      space.updateSubscription(getSubscriptions(), this);
  }

////////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////////

  /** 
   * Override to handle BComponentEvents that meet the 
   * subscription criteria.
   */
  public abstract void event(BComponentEvent event);

  /** 
   * Callback that is called as each type is registered
   */
  protected void subscribed(Type t, Context cx) {}

  /** 
   * Callback that is called as each type is unregistered
   */
  protected void unsubscribed(Type t, Context cx) {}
  
////////////////////////////////////////////////////////////////////
// SpyWriter
////////////////////////////////////////////////////////////////////
     
  /** 
   * Spy
   */
  public void spy(SpyWriter out)
  {                       
    out.startTable(true);
    
    // A snapshot, so the count in the title matches the rows that follow.
    Type[] t = getSubscriptions();
    out.trTitle("Subscriptions ("+t.length+" Types)", 1);
    for(int i=0; i<t.length; i++) 
      out.tr(t[i].getTypeSpec().toString());
      
    out.endTable();             
  }

////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////

  private List<Type> subscriptions = new ArrayList<>();
  private BComponentSpace space;
  /**
   * Starts as SELF_EVENTS until setMask is called.
   */
  private BComponentEventMask mask = BComponentEventMask.SELF_EVENTS;
}
