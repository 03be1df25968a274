package javax.baja.util;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStreetAddress.
 *
 */
public class BStreetAddress
  extends BStruct
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Get the set of address1 property.
   */
  public String getAddress1() { return getString(address1); }
  
  /**
   * Set the set of address1 property.
   */
  public void setAddress1(String newIconUrl) { setString(address1, newIconUrl, null); }

  /** 
   * The address1 holds street address info.
   */
  public static final Property address1 = newProperty(0, "", null);


  /**
   * Get the set of address2 property.
   */
  public String getAddress2() { return getString(address2); }
  
  /**
   * Set the set of address2 property.
   */
  public void setAddress2(String newIconUrl) { setString(address2, newIconUrl, null); }

  /** 
   * The address2 holds apartment or other location detail
   */
  public static final Property address2 = newProperty(0, "", null);


  /**
   * Get the set of city property.
   */
  public String getCity() { return getString(city); }
  
  /**
   * Set the set of city property.
   */
  public void setCity(String newIconUrl) { setString(city, newIconUrl, null); }

  /** 
   * City.
   */
  public static final Property city = newProperty(0, "", null);


  /**
   * Get the set of state property.
   */
  public String getState() { return getString(state); }
  
  /**
   * Set the set of state property.
   */
  public void setState(String newIconUrl) { setString(state, newIconUrl, null); }

  /** 
   * State.
   */
  public static final Property state = newProperty(0, "", null);


  /**
   * Get the set of zip property.
   */
  public String getZip() { return getString(zip); }
  
  /**
   * Set the set of zip property.
   */
  public void setZip(String newIconUrl) { setString(zip, newIconUrl, null); }

  /** 
   * Postal code.
   */
  public static final Property zip = newProperty(0, "", null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * Each address field defaults to the empty string and is stored as a plain string with no
   * validation.
   */
  public static final Type TYPE = Sys.loadType(BStreetAddress.class);
}
