/*
 * Adapts any tag Entity into a BObject that implements BIEntity, so it can be used where a Baja
 * object is needed. The factory rejects null, returns entities that already implement BIEntity
 * unchanged, and wraps the rest. The wrapper delegates tags, relations and the ord lookup to the
 * wrapped entity on each call.
 */
package com.tridium.sys.tag;

import java.util.Optional;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Entity;
import javax.baja.tag.Relations;
import javax.baja.tag.Tags;

/**
 * Wrapper to make a Entity BObject
 *
 */

@NiagaraType
public final class BEntityObjectWrapper
  extends BObject
  implements BIEntity
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEntityObjectWrapper.class);
  
////////////////////////////////////////////////////////////////
// Public Factory
////////////////////////////////////////////////////////////////
  
  /**
   * Return a BIEntity for the given Entity.
   * If entity implements BIEntity, then cast/return it.
   * Otherwise construct a {@code BEntityObjectWrapper}.
   */
  public static BIEntity makeEntityObject(Entity entity)
  {
    if (entity == null) throw new IllegalArgumentException("Entity to wrap is null");
    // Returning the entity itself avoids a double wrap, so the result may be the caller's own
    // object rather than a new wrapper.
    if (entity instanceof BIEntity) return (BIEntity)entity;
    return new BEntityObjectWrapper(entity);
  }
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  private BEntityObjectWrapper(Entity entity)
  {
    this.entity = entity;
  }

////////////////////////////////////////////////////////////////
// Entity
////////////////////////////////////////////////////////////////
  
  @Override
  public Tags tags() { return entity.tags(); }
  
  /**
   * Each call goes through to the entity, so the wrapper reflects its current relations rather
   * than a snapshot.
   */
  @Override
  public Relations relations() { return entity.relations(); }
  
  @Override
  public Optional<BOrd> getOrdToEntity() { return entity.getOrdToEntity(); }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Entity entity;
}
