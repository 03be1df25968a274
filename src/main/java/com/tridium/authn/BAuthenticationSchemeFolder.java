/*
 * Holds a station's authentication schemes. Only scheme components may be added, and the last
 * remaining scheme cannot be removed. Each add or remove asks the authentication service, when one
 * is found, to recompute whether automatic single sign-on may be offered. The service reads the
 * scheme list through the package-level accessor.
 */
package com.tridium.authn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * Component used to hold BAuthenticationSchemes in the station's config.
 */
@NiagaraSlots
public class BAuthenticationSchemeFolder extends BFolder
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BAuthenticationSchemeFolder.class);

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////
  
  public boolean isChildLegal(BComponent kid)
  {
    // Any subtype of BAuthenticationScheme is accepted, including SSO schemes, which setAutoSSO
    // counts separately.
    return kid.getType().is(BAuthenticationScheme.TYPE);
  }
  
  public void checkRemove(Property prop, Context cx)
  {
  
    BAuthenticationScheme[] schemes = getChildren(BAuthenticationScheme.class);
    // The check runs before the child goes, so a count of one means the removal would leave the
    // folder empty; it is refused with a localized error naming the slot.
    if (schemes.length == 1) // attempt at removing only child
    {
      throw new LocalizableRuntimeException("baja", "authn.folder.error.empty", 
                                              new Object[]{prop.getName()});
    }
  }
  
  public void added(Property property, Context context)
  {
    // setAutoSSO depends on how many SSO schemes are present, so it is re-run after every change;
    // with no authentication service found, nothing happens.
    Sys.findService(BAuthenticationService.TYPE).ifPresent(authnService-> 
        ((BAuthenticationService)authnService).setAutoSSO());
  }


  
  public void removed(Property property, BValue value, Context context)
  {
    Sys.findService(BAuthenticationService.TYPE).ifPresent(authnService-> 
        ((BAuthenticationService)authnService).setAutoSSO());
  }

  List<BAuthenticationScheme> getAuthenticationSchemes()
  {
    BAuthenticationScheme[] schemes = getChildren(BAuthenticationScheme.class);
    // The children are copied into a new ArrayList, so callers get a list they can modify without
    // touching the folder.
    return new ArrayList<>(Arrays.asList(schemes));
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make(BIcon.std("folder.png"), BIcon.std("badges/lock.png") );

}
