package javax.baja.tag;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BISpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIEntitySpace is a BISpace which supports entities.
 *
 */
@NiagaraType
public interface BIEntitySpace
  extends BISpace
{

  /**
   * The Type of this object.
   */
  public static final Type TYPE = Sys.loadType(BIEntitySpace.class);

  /**
   * Get the current tag dictionary service.
   */
  public TagDictionaryService getTagDictionaryService();

  /**
   * Set the tag dictionary service.
   */
  public void setTagDictionaryService(TagDictionaryService tagDictionaryService);

  /**
   * Remove the tag dictionary service.
   */
  public void removeTagDictionaryService(TagDictionaryService tagDictionaryService);

}
