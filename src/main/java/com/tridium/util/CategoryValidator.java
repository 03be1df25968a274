package com.tridium.util;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.category.BICategorizable;
import javax.baja.category.BOrdToCategoryMap;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Validatable;
import javax.baja.user.BUser;

/**
 * CategoryValidator keeps users who are not super users from changing
 * category bits they have no operator write permission for.
 */
public final class CategoryValidator implements IPropertyValidator
{
  /**
   * Private Constructor
   */
  private CategoryValidator()
  {
  }
  
  /**
   * No validation is performed.
   *
   * @param validatable Provides the current state being validated
   * @param context     Invocation context, for security, etc.
   */
  @Override
  public void validateSet(Validatable validatable, Context context)
  {
  }
  
  /**
   * No validation is performed.
   *
   * @param instance the instance for which the property value is being set
   * @param property the property on the instance being set
   * @param newValue the new value pending to be set on the property
   * @param context Invocation context, for security, etc.
   */
  @Override
  public void validateSet(BComplex instance, Property property, BValue newValue, Context context)
  {
  }

  /**
   * Adjust any values pending to set on the specified instance
   * to implement special case business rules in a centralized location.
   *
   * @param instance the instance for which the property value is being set
   * @param properties the properties being set on the instance
   * @param values the new values pending to be set on each property
   * @param context Invocation context, for security, etc.
   * @return the adjusted pending values
   */
  @Override
  public BValue[] adjustPendingSetValues(BComplex instance, Property[] properties, BValue[] values, Context context)
  {
    // Only a running category service edited by a non super user with a known user is adjusted;
    // every other case passes the values through unchanged.
    if (instance.getType().is(BCategoryService.TYPE) &&
        instance.asComponent().isRunning() &&
        context != null &&
        context.getUser() != null &&
        !context.getUser().getPermissions().isSuperUser())
    {
      int idx = ArrayUtil.indexOf(properties, BCategoryService.ordMap);
      if (idx >= 0)
      {
        // The array passed in is modified in place and also returned, so the caller's array sees
        // the adjusted ord map.
        values[idx] = adjustPendingSetValue(instance, properties[idx], values[idx], context);
      }
    }
    
    return values;
  }
  
  /**
   * Adjust any value pending to set on the specified instance and property
   * to implement special case business rules in a centralized location.
   *
   * @param instance the instance for which the property value is being set
   * @param property the property on the instance being set
   * @param value the new value pending to be set on the property
   * @param context Invocation context, for security, etc.
   * @return the adjusted pending value
   */
  @Override
  public BValue adjustPendingSetValue(BComplex instance, Property property, BValue value, Context context)
  {
    // This method can also be reached directly, so it repeats the running, context, property and
    // super user checks made by the batch form.
    if (instance.getType().is(BCategoryService.TYPE))
    {
      BCategoryService categoryService = instance.as(BCategoryService.class);   
      if (categoryService.isRunning() && context != null)
      {
        if (property.equals(BCategoryService.ordMap))
        {
          BUser user = context.getUser();
          if (user != null)
          {
            if (!user.getPermissions().isSuperUser())
            {
              // Make sure that the user mask is still correct once the entries
              // of the ord map change
              ArrayList<BOrd> ords = new ArrayList<>();
              ArrayList<BCategoryMask> cats = new ArrayList<>();
              
              // The result is rebuilt from scratch: every ord of the new map keeps its own entry
              // with a possibly widened mask, and ords dropped from the new map come back only if
              // a protected category had to be restored.
              BOrdToCategoryMap currentMap = categoryService.getOrdMap();
              BOrdToCategoryMap newMap = value.as(BOrdToCategoryMap.class);
              
              int newSize = newMap.size();
              for (int i = 0; i < newSize; i++)
              {
                BOrd ord = newMap.getOrd(i);
                // A null applied mask means the current map has no entry covering this ord, so the
                // object itself is asked for its mask instead.
                BCategoryMask currentMask = currentMap.getAppliedCategoryMask(ord);
                if (currentMask == null)
                {
                  // Object not in the current map, so calculate the current
                  // mask from the object that the ord points to
                  BObject obj = ord.get(instance);                
                  if (obj instanceof BICategorizable)
                  {
                    currentMask = ((BICategorizable)obj).getAppliedCategoryMask();
                  }
                  if (currentMask == null)
                  {
                    // Falling back to the NULL mask treats every bit set in the new mask as newly
                    // added, so each one needs operator write permission.
                    currentMask = BCategoryMask.NULL;
                  }
                }
            
                // This throws if the entry turns on a category the user cannot write, and restores
                // any category they cannot write that would be turned off.
                BCategoryMask newMask = doAdjustPendingCategoryMask(categoryService, 
                                                                    ord,
                                                                    newMap.getCategoryMask(i),
                                                                    newMap.getAppliedCategoryMask(ord),
                                                                    currentMask,
                                                                    context);
            
                ords.add(ord);
                cats.add(newMask);
              }
              
              // Go through the current map, to handle the case where an ord
              // no longer exists in the new map
              int currentSize = currentMap.size();
              for (int i = 0; i < currentSize; i++)
              {
                BOrd ord = currentMap.getOrd(i);
                
                BCategoryMask currentCatMask = currentMap.getCategoryMask(i);
                // A null own mask with a non-null applied mask means the ord lost its entry but
                // still inherits categories through another entry of the new map.
                BCategoryMask newCatMask = newMap.getCategoryMask(ord);
                BCategoryMask newAppliedCatMask = newMap.getAppliedCategoryMask(ord);
               
                // If the ord no longer has its own entry in the new map, make sure the user
                // has permission for every category newly applied to it
                if (newCatMask == null && newAppliedCatMask != null)
                {
                  // A wildcard mask has no fixed size, so every category index up to the service
                  // maximum is checked; indices start at 1.
                  int size = newAppliedCatMask.isWildcard() ? categoryService.getMaxCategoryIndex() : newAppliedCatMask.size();
                  
                  for (int j=1; j <= size; j++)
                  {
                    if (newAppliedCatMask.get(j))
                    {
                      // Only bits the ord did not hold in its old entry count as added; bits it
                      // already had need no permission.
                      if (currentCatMask == null || !currentCatMask.get(j))
                      {
                        // Check for operator write capability for the type/permission of this index
                        if (!user.getPermissions().getPermissions(j).hasOperatorWrite())
                        {
                          // Adding a category without operator write permission rejects the whole
                          // map change instead of silently dropping the bit.
                          throw new LocalizableRuntimeException("baja", "UnauthorizedCategoryMaskChange");
                        }
                      }
                    }
                  }
                }
                
                // Make sure that the user doesn't remove a category from the category mask
                // of an object if they don't have permission to do so.
                // Such a category is added back and the change is logged.
                boolean adjusted = false;
                if (currentCatMask != null)
                {
                  int size = currentCatMask.isWildcard() ? categoryService.getMaxCategoryIndex() : currentCatMask.size();
                  for (int j=1; j <= size; j++)
                  {
                    if (currentCatMask.get(j))
                    {
                      // A bit the user cannot write is kept by OR-ing it back in one index at a
                      // time, so the restored mask may still hold other bits from the new map.
                      if (newAppliedCatMask == null || !newAppliedCatMask.get(j))
                      {
                        // Check for operator write capability for the type/permission of this index
                        if (!user.getPermissions().getPermissions(j).hasOperatorWrite())
                        {
                          BCategoryMask individualMask = BCategoryMask.make(new int[]{j});
                          if (newCatMask == null)
                          {
                            newCatMask = individualMask;
                          }
                          else
                          {
                            newCatMask = BCategoryMask.or(newCatMask, individualMask);
                          }
                          adjusted = true;
                          
                          if (LOG.isLoggable(Level.FINE))
                          {
                            LOG.fine(
                              "User " + user 
                              + " is modifying the category mask for an object but does not have permission"
                              + " to (unintentionally) remove category "
                              + categoryService.getCategory(j).getDisplayName(null)
                              + "from the mask. That category will be restored on the category mask for object "
                              + ord);
                          }
                        }
                      }
                    }
                  }
                }
                
                if (adjusted)
                {
                  // An ord already in the result list has its mask replaced; an ord removed from
                  // the new map is added back with only the restored bits it needs.
                  int idx = ords.indexOf(ord);
                  if (idx >= 0)
                  {
                    cats.set(idx, newCatMask);
                  }
                  else
                  {
                    ords.add(ord);
                    cats.add(newCatMask);
                  }
                }
              }
              
              // The returned map can differ from the requested one even when no exception is
              // thrown.
              return  BOrdToCategoryMap.make(ords.toArray(new BOrd[ords.size()]), cats.toArray(new BCategoryMask[cats.size()]));
            }
          }
        }
      }
    }
    
    return value;
  }
  
  /**
   * Utility method for the specified component
   * @param instance a component to be categorized
   * @param newMask the pending category mask
   * @param cx   the security context
   */
  public static BCategoryMask adjustPendingCategoryMask(BComponent instance, BCategoryMask newMask, Context cx)
  {
    // A component that is not running is not checked and gets the requested mask unchanged.
    if (instance.isRunning())
    {
      BComplex parent = instance.getParent();
      return doAdjustPendingCategoryMask((BCategoryService)Sys.getService(BCategoryService.TYPE), 
                                         instance, 
                                         newMask, 
                                         newMask.isNull() && parent != null ? parent.asComponent().getAppliedCategoryMask() : newMask, 
                                         instance.getAppliedCategoryMask(), 
                                         cx);
    }
    
    return newMask;
  }
  
  /**
   * ordOrObj is used only in the log message, as a display path for a component and as the raw
   * object otherwise.
   */
  private static BCategoryMask doAdjustPendingCategoryMask(BCategoryService categoryService,
                                                           BObject ordOrObj,
                                                           BCategoryMask newCategoryMask, 
                                                           BCategoryMask newAppliedCategoryMask,
                                                           BCategoryMask oldAppliedCategoryMask,
                                                           Context context)
  {
    // Outside a running service, without a context or user, or for a super user, the requested
    // mask is returned unchanged.
    if (categoryService.isRunning() && context != null)
    {
      BUser user = context.getUser();
      if (user != null)
      {
        if (!user.getPermissions().isSuperUser())
        {
          BCategoryMask newMask = newCategoryMask;
          
          // Make sure they do not turn on any bits they don't have access to
          int size = newAppliedCategoryMask.isWildcard() ? categoryService.getMaxCategoryIndex() : newAppliedCategoryMask.size();

          // Adding checks come first so a forbidden addition throws before any removal is
          // restored.
          for (int i=1; i <= size; i++)
          {
            if (newAppliedCategoryMask.get(i))
            {
              if (oldAppliedCategoryMask == null || !oldAppliedCategoryMask.get(i))
              {
                // Check for operator write capability for the type/permission of this index.
                // If the user doesn't have permission, throw an exception 
                // since they are attempting to add a bit to the mask.
                if (!user.getPermissions().getPermissions(i).hasOperatorWrite())
                {
                  throw new LocalizableRuntimeException("baja", "UnauthorizedCategoryMaskChange");
                }
              }
            }
          }
          
          // The old applied mask is dereferenced here without a null check, so callers must pass a
          // non-null old mask.
          size = oldAppliedCategoryMask.isWildcard() ? categoryService.getMaxCategoryIndex() : oldAppliedCategoryMask.size(); 
          for (int i=1; i <= size; i++)
          {
            if (oldAppliedCategoryMask.get(i))
            {
              // Removing a bit without write permission is not an error; the bit is put back into
              // the returned mask and logged at FINE.
              if (newAppliedCategoryMask == null || !newAppliedCategoryMask.get(i))
              {
                // Check for operator write capability for the type/permission of this index
                if (!user.getPermissions().getPermissions(i).hasOperatorWrite())
                { 
                  // Preserve the old bits which the user does not have write access to
                  newMask = BCategoryMask.or(newMask, BCategoryMask.make(new int[]{i}));
                  
                  if (LOG.isLoggable(Level.FINE))
                  {
                    LOG.fine(
                      "User " + user 
                      + " is modifying the category mask for an object but does not have permission"
                      + " to (unintentionally) remove category "
                      + categoryService.getCategory(i).getDisplayName(null)
                      + "from the mask. That category will be restored on the category mask for object "
                      + (ordOrObj.isComponent() ? ordOrObj.asComponent().toDisplayPathString(null) : ordOrObj));
                  }
                }
              }
            }
          }
          return newMask;
        }
      }
    }
    
    return newCategoryMask;
  }
  
  /**
   * The constructor is private, so this single shared instance is the only one.
   */
  public static final CategoryValidator INSTANCE = new CategoryValidator();
  
  /** 
   * Log: sys.service
   */
  private static final Logger LOG = Logger.getLogger("sys.service");
}
