package javax.baja.tag;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIEntity is a Baja Object implementation of the tagging Entity interface.
 *
 */
@NiagaraType
public interface BIEntity
  extends Entity, BIObject
{
  
  /**
   * The Type of this object.
   */
  public static final Type TYPE = Sys.loadType(BIEntity.class);

}
