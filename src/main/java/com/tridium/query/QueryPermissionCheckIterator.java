package com.tridium.query;

import java.util.NoSuchElementException;
import java.util.Objects;

import javax.baja.naming.BLocalHost;
import javax.baja.security.BIProtected;
import javax.baja.sys.BasicContext;
import javax.baja.tag.Entity;
import javax.baja.user.BUser;
import javax.baja.util.CloseableIterator;

/**
 * A {@link CloseableIterator CloseableIterator<Entity>} that filters entities based on their {@link BIProtected}
 * permissions. This class should be closed after use.
 */
public class QueryPermissionCheckIterator
  implements CloseableIterator<Entity>
{
  private QueryPermissionCheckIterator(CloseableIterator<Entity> baseIterator, BUser user)
  {
    this.baseIterator = baseIterator;
    this.user = user;
  }

  /**
   * Create a QueryPermissionCheckIterator that filters a given iterator using user permissions.
   *
   * @param baseIterator the iterator to apply the permission checks to
   * @param user         the user whose permissions will be checked
   * @return an iterator
   */
  public static QueryPermissionCheckIterator make(CloseableIterator<Entity> baseIterator, BUser user)
  {
    Objects.requireNonNull(user, "Non-null user required for QueryPermissionCheckIterator");
    Objects.requireNonNull(baseIterator, "Non-null CloseableIterator required for QueryPermissionCheckIterator");

    QueryPermissionCheckIterator iterator = new QueryPermissionCheckIterator(baseIterator, user);
    // Priming the first match here keeps hasNext() a plain null check; it also means permission
    // checks start running on the base iterator as soon as the iterator is made, not on first use.
    iterator.findNextEntity();

    return iterator;
  }

  @Override
  public void close()
    throws Exception
  {
    // Closing only the base iterator is enough; this class holds no other resources.
    this.baseIterator.close();
  }

  @Override
  public boolean hasNext()
  {
    return this.nextEntity != null;
  }

  @Override
  public Entity next()
  {
    if (this.nextEntity == null)
    {
      throw new NoSuchElementException();
    }

    Entity next = this.nextEntity;
    // The lookahead moves on before returning, so the entity after this one has already been
    // checked by the time the caller gets this one.
    findNextEntity();
    return next;
  }

  /**
   * Find the next Entity the user has read permission for.
   */
  private void findNextEntity()
  {
    do
    {
      // A null element from the base iterator also ends the scan, so iteration stops early if the
      // base ever yields null.
      this.nextEntity = this.baseIterator.hasNext() ? this.baseIterator.next() : null;

    } while (this.nextEntity != null && !userHasPermissionsFor(this.nextEntity));
  }

  /**
   * Check if the current user has read permissions for a given entity.
   *
   * @param entity the entity whose read permissions will be considered
   * @return true if the user has read permissions for the given entity, false if not
   */
  private boolean userHasPermissionsFor(Entity entity)
  {
    try
    {
      if (entity instanceof BIProtected)
      {
        return this.user.getPermissionsFor((BIProtected)entity).hasOperatorRead();
      }
      else
      {
        // Just try to resolve the Entity, checking is done by get
        entity.getOrdToEntity().get().get(BLocalHost.INSTANCE, new BasicContext(this.user));
        return true;
      }
    }
    catch (Exception e)
    {
      // Swallow all errors
      return false;
    }
  }

  private final CloseableIterator<Entity> baseIterator;
  private final BUser user;

  private Entity nextEntity;
}
