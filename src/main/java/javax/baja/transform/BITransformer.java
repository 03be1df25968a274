/*
 * Declares a Niagara interface type, registered through TYPE, for turning a value of type T into a
 * stream of data in the mime type reported by getMimeType. The display name and icon take a
 * context, so they may differ per caller, and transform may fail with an IOException.
 */
package javax.baja.transform;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Transforms a value into a stream of data of a given mime type.
 *
 */
@NiagaraType
public interface BITransformer<T, C extends Context>
  extends BInterface
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BITransformer.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////
  
  public String getDisplayName(C cx);

  public BIcon getIcon(C cx);

  public String getMimeType();

  public InputStream transform(T result, C cx) throws IOException;

}
