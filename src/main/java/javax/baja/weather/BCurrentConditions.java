package javax.baja.weather;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIComparable;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.weather.advisory.BAdvisoryContainer;

/**
 * Holds one snapshot of current weather: measured values as status values, sun times, and the
 * advisories currently active. Setting status on this component rewrites the status bits of every
 * child status value.
 */
public class BCurrentConditions extends BComponent implements BIComparable 
{
//region Properties

 /*
 status
 @summary The status of the current conditions    
 */
 public static final Property status = newProperty(75, BStatus.ok, null);

  /**
  * Get the {@code status} property.
  * The status of the current conditions    
 * @see javax.baja.weather.BCurrentConditions#status
  */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
  * Set the {@code status} property.
  * The status of the current conditions    
 * @see javax.baja.weather.BCurrentConditions#status
  */
  public void setStatus(BStatus v) { set(status, v, null); }

  /*
  lastUpdate
  @summary The time that the weather conditions were last updated
  */
  public static final Property lastUpdate = newProperty(3, BAbsTime.NULL, null);
  
   /**
   * Get the {@code lastUpdate} property.
   * The time that the weather conditions were last updated
  * @see javax.baja.weather.BCurrentConditions#lastUpdate
   */
  public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }

   /**
   * Set the {@code lastUpdate} property.
   * The time that the weather conditions were last updated
  * @see javax.baja.weather.BCurrentConditions#lastUpdate
   */
  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

  /**
   * This is the time that the weather was observed by the weather service
   */
  public static final Property observed = newProperty(3, BAbsTime.NULL, null);
  
   /**
   * Get the {@code observed} property.
   * This is the time that the weather was observed by the weather service
  * @see javax.baja.weather.BCurrentConditions#observed
   */
  public BAbsTime getObserved() { return (BAbsTime)get(observed); }

   /**
   * Set the {@code observed} property.
   * This is the time that the weather was observed by the weather service
  * @see javax.baja.weather.BCurrentConditions#observed
   */
  public void setObserved(BAbsTime v) { set(observed, v, null); }


  /*
  sunrise
  @summary The current day's sunrise time
*/
  public static final Property sunrise = newProperty(3, BTime.DEFAULT, null);
  
  /**
  * Get the {@code sunrise} property.
   * The current day's sunrise time
  * @see javax.baja.weather.BCurrentConditions#sunrise
  */
  public BTime getSunrise() { return (BTime)get(sunrise); }
  
  /**
  * Set the {@code sunrise} property.
   * The current day's sunrise time
  * @see javax.baja.weather.BCurrentConditions#sunrise
  */
  public void setSunrise(BTime v) { set(sunrise, v, null); }

/*
  sunset
  @summary The current day's sunset time
*/
  public static final Property sunset = newProperty(3, BTime.DEFAULT, null);
  
  /**
  * Get the {@code sunset} property.
   * The current day's sunset time
  * @see javax.baja.weather.BCurrentConditions#sunset
  */
  public BTime getSunset() { return (BTime)get(sunset); }
  
  /**
  * Set the {@code sunset} property.
   * The current day's sunset time
  * @see javax.baja.weather.BCurrentConditions#sunset
  */
  public void setSunset(BTime v) { set(sunset, v, null); }

/*
  sunDown
  @summary Whether the sun is currently below the horizon
*/
  public static final Property sunDown = newProperty(3, new BStatusBoolean(false, BStatus.nullStatus), null);
  
  /**
  * Get the {@code sunDown} property.
   * Whether the sun is currently below the horizon
  * @see javax.baja.weather.BCurrentConditions#sunDown
  */
  public BStatusBoolean getSunDown() { return (BStatusBoolean)get(sunDown); }
  
  /**
  * Set the {@code sunDown} property.
   * Whether the sun is currently below the horizon
  * @see javax.baja.weather.BCurrentConditions#sunDown
  */
  public void setSunDown(BStatusBoolean v) { set(sunDown, v, null); }

  
  /*
   temp
   @summary The current temperature.
  */
  public static final Property temp = newProperty(3, new BStatusNumeric(0, BStatus.nullStatus), BFacets.make("units", BUnit.getUnit("fahrenheit"), "precision", BInteger.make(1)));
  
   /**
   * Get the {@code temp} property.
   * The current temperature.
  * @see javax.baja.weather.BCurrentConditions#temp
   */
  public BStatusNumeric getTemp() { return (BStatusNumeric)get(temp); }

  /**
   * Set the {@code temp} property.
   * The current temperature.
  * @see javax.baja.weather.BCurrentConditions#temp
   */
  public void setTemp(BStatusNumeric v) { set(temp, v, null); }
  
  /**
   * This is a string representing a high level summary of the current weather conditions
   */
  public static final Property weatherSummary = newProperty(3, new BStatusString("", BStatus.nullStatus), null);
  
   /**
   * Get the {@code weatherSummary} property.
   * This is a string representing a high level summary of the current weather conditions
  * @see javax.baja.weather.BCurrentConditions#weatherSummary
   */
  public BStatusString getWeatherSummary() { return (BStatusString)get(weatherSummary); }

   /**
   * Set the {@code weatherSummary} property.
   * This is a string representing a high level summary of the current weather conditions
  * @see javax.baja.weather.BCurrentConditions#weatherSummary
   */
  public void setWeatherSummary(BStatusString v) { set(weatherSummary, v, null); }

  /**
   * This is the current weather state as defined by the {@link javax.baja.weather.BWeatherState} enumeration
   */
  public static final Property state = newProperty(3, new BStatusEnum(BWeatherState.clear), null);
  
   /**
   * Get the {@code state} property.
   * This is the current weather state as defined by the {@link javax.baja.weather.BWeatherState} enumeration
  * @see javax.baja.weather.BCurrentConditions#state
   */
  public BStatusEnum getState() { return (BStatusEnum)get(state); }

   /**
   * Set the {@code state} property.
   * This is the current weather state as defined by the {@link javax.baja.weather.BWeatherState} enumeration
  * @see javax.baja.weather.BCurrentConditions#state
   */
  public void setState(BStatusEnum v) { set(state, v, null); }

  /**
   * The current measured relative humidity
   */
  public static final Property humidity = newProperty(3, new BStatusNumeric(0, BStatus.nullStatus), BFacets.make("units", BUnit.getUnit("percent relative humidity"), "precision", BInteger.make(1)));
  
   /**
   * Get the {@code humidity} property.
   * The current measured relative humidity
  * @see javax.baja.weather.BCurrentConditions#humidity
   */
  public BStatusNumeric getHumidity() { return (BStatusNumeric)get(humidity); }

   /**
   * Set the {@code humidity} property.
   * The current measured relative humidity
  * @see javax.baja.weather.BCurrentConditions#humidity
   */
  public void setHumidity(BStatusNumeric v) { set(humidity, v, null); }

  /**
   * This is the current wind direction
   */
  public static final Property windDirection = newProperty(3, new BStatusEnum(BWindDirection.north, BStatus.nullStatus), null);
  
   /**
   * Get the {@code windDirection} property.
   * This is the current wind direction
  * @see javax.baja.weather.BCurrentConditions#windDirection
   */
  public BStatusEnum getWindDirection() { return (BStatusEnum)get(windDirection); }

   /**
   * Set the {@code windDirection} property.
   * This is the current wind direction
  * @see javax.baja.weather.BCurrentConditions#windDirection
   */
  public void setWindDirection(BStatusEnum v) { set(windDirection, v, null); }

  /**
   * This is the current wind speed measured in miles per hour
   */
  public static final Property windSpeed = newProperty(3, new BStatusNumeric(0, BStatus.nullStatus), BFacets.make("units", BUnit.getUnit("miles per hour")));
  
   /**
   * Get the {@code windSpeed} property.
   * This is the current wind speed.
  * @see javax.baja.weather.BCurrentConditions#windSpeed
   */
  public BStatusNumeric getWindSpeed() { return (BStatusNumeric)get(windSpeed); }

   /**
   * Set the {@code windSpeed} property.
   * This is the current wind speed.  The default units are miles per hour
  * @see javax.baja.weather.BCurrentConditions#windSpeed
   */
  public void setWindSpeed(BStatusNumeric v) { set(windSpeed, v, null); }

  /**
   * This is the current wind gust measured in miles per hour
   */
  public static final Property windGust = newProperty(3, new BStatusNumeric(0, BStatus.nullStatus), BFacets.make("units", BUnit.getUnit("miles per hour")));
  
   /**
   * Get the {@code windGust} property.
   * This is the current wind gust measured in miles per hour
  * @see javax.baja.weather.BCurrentConditions#windGust
   */
  public BStatusNumeric getWindGust() { return (BStatusNumeric)get(windGust); }

   /**
   * Set the {@code windGust} property.
   * This is the current wind gust measured in miles per hour
  * @see javax.baja.weather.BCurrentConditions#windGust
   */
  public void setWindGust(BStatusNumeric v) { set(windGust, v, null); }

  /**
   * This is the windchill measured in degrees fahrenheit
   */
  public static final Property windChill = newProperty(3, new BStatusNumeric(0, BStatus.nullStatus), BFacets.make("units", BUnit.getUnit("fahrenheit"), "precision", BInteger.make(1)));
  
   /**
   * Get the {@code windChill} property.
   * This is the windchill measured in degrees fahrenheit
  * @see javax.baja.weather.BCurrentConditions#windChill
   */
  public BStatusNumeric getWindChill() { return (BStatusNumeric)get(windChill); }

   /**
   * Set the {@code windChill} property.
   * This is the windchill measured in degrees fahrenheit
  * @see javax.baja.weather.BCurrentConditions#windChill
   */
  public void setWindChill(BStatusNumeric v) { set(windChill, v, null); }

  /**
   * The current measured barometric pressure measured in inches of mercury
   */
  public static final Property pressure = newProperty(3, new BStatusNumeric(0, BStatus.nullStatus), BFacets.make("units", BUnit.getUnit("inches of mercury")));
  
   /**
   * Get the {@code pressure} property.
   * The current measured barometric pressure measured in inches of mercury
  * @see javax.baja.weather.BCurrentConditions#pressure
   */
  public BStatusNumeric getPressure() { return (BStatusNumeric)get(pressure); }

   /**
   * Set the {@code pressure} property.
   * The current measured barometric pressure measured in inches of mercury
  * @see javax.baja.weather.BCurrentConditions#pressure
   */
  public void setPressure(BStatusNumeric v) { set(pressure, v, null); }

  /**
   * The dew point in degrees fahrenheit
   */
  public static final Property dewPoint = newProperty(3, new BStatusNumeric(0, BStatus.nullStatus), BFacets.make("units", BUnit.getUnit("fahrenheit"), "precision", BInteger.make(1)));
  
   /**
   * Get the {@code dewPoint} property.
   * The dew point in degrees fahrenheit
  * @see javax.baja.weather.BCurrentConditions#dewPoint
   */
  public BStatusNumeric getDewPoint() { return (BStatusNumeric)get(dewPoint); }

   /**
   * Set the {@code dewPoint} property.
   * The dew point in degrees fahrenheit
  * @see javax.baja.weather.BCurrentConditions#dewPoint
   */
  public void setDewPoint(BStatusNumeric v) { set(dewPoint, v, null); }

  /**
   * The current heat index in degrees fahrenheit.
   */
  public static final Property heatIndex = newProperty(3, new BStatusNumeric(0, BStatus.nullStatus), BFacets.make("units", BUnit.getUnit("fahrenheit"), "precision", BInteger.make(1)));
  
   /**
   * Get the {@code heatIndex} property.
   * The current heat index in degrees fahrenheit.
  * @see javax.baja.weather.BCurrentConditions#heatIndex
   */
  public BStatusNumeric getHeatIndex() { return (BStatusNumeric)get(heatIndex); }

   /**
   * Set the {@code heatIndex} property.
   * The current heat index in degrees fahrenheit.
  * @see javax.baja.weather.BCurrentConditions#heatIndex
   */
  public void setHeatIndex(BStatusNumeric v) { set(heatIndex, v, null); }

  /**
   * The current observed visibility measured in miles
   */
  public static final Property visibility = newProperty(3, new BStatusNumeric(0, BStatus.nullStatus), BFacets.make("units", BUnit.getUnit("mile")));
  
   /**
   * Get the {@code visibility} property.
   * The current observed visibility measured in miles
  * @see javax.baja.weather.BCurrentConditions#visibility
   */
  public BStatusNumeric getVisibility() { return (BStatusNumeric)get(visibility); }

   /**
   * Set the {@code visibility} property.
   * The current observed visibility measured in miles
  * @see javax.baja.weather.BCurrentConditions#visibility
   */
  public void setVisibility(BStatusNumeric v) { set(visibility, v, null); }

  /**
   * The current observed parts per million ozone
   */
  public static final Property ozone = newProperty(3, new BStatusNumeric(0, BStatus.nullStatus), BFacets.make("units", BUnit.getUnit("parts per million"), "precision", BInteger.make(3)));
  
   /**
   * Get the {@code ozone} property.
   * The current observed parts per million ozone
  * @see javax.baja.weather.BCurrentConditions#ozone
   */
  public BStatusNumeric getOzone() { return (BStatusNumeric)get(ozone); }

   /**
   * Set the {@code ozone} property.
   * The current observed parts per million ozone
  * @see javax.baja.weather.BCurrentConditions#ozone
   */
  public void setOzone(BStatusNumeric v) { set(ozone, v, null); }

  /**
   * The particulate matter in micrograms per cubic meter
   */
  public static final Property particulateMatter = newProperty(3, new BStatusNumeric(0, BStatus.nullStatus), BFacets.make("units", BUnit.getUnit("micrograms per cubic meter"), "precision", BDouble.make(1.0)));
  
   /**
   * Get the {@code particulateMatter} property.
   * The particulate matter in micrograms per cubic meter
  * @see javax.baja.weather.BCurrentConditions#particulateMatter
   */
  public BStatusNumeric getParticulateMatter() { return (BStatusNumeric)get(particulateMatter); }

   /**
   * Set the {@code particulateMatter} property.
   * The particulate matter in micrograms per cubic meter
  * @see javax.baja.weather.BCurrentConditions#particulateMatter
   */
  public void setParticulateMatter(BStatusNumeric v) { set(particulateMatter, v, null); }

   /**
   * The advisories which are currently active for the weather report
   */
  public static final Property advisories = newProperty(0, new BAdvisoryContainer(), null);
  
   /**
   * Get the {@code advisories} property.
   * The advisories which are currently active for the weather report
  * @see javax.baja.weather.BCurrentConditions#advisories
   */
  public BAdvisoryContainer getAdvisories() { return (BAdvisoryContainer)get(advisories); }

   /**
   * Set the {@code advisories} property.
   * The advisories which are currently active for the weather report
  * @see javax.baja.weather.BCurrentConditions#advisories
   */
  public void setAdvisories(BAdvisoryContainer v) { set(advisories, v, null); }

//endregion Properties

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCurrentConditions.class);
  
//endregion Type

//region Constructor
  public BCurrentConditions()
  {
    
  }
//endregion Constructor

//region Methods
/////////////////////////////////////////////////////////////////////
//Methods
/////////////////////////////////////////////////////////////////////

  public final void setSun(double lon, double lat)
  {
    // BSunPosition.make takes latitude first, while this method takes longitude first. Swapping
    // them here would shift sunrise, sunset and elevation.
    BSunPosition sun = BSunPosition.make(lat, lon);
    // Sunrise and sunset are recomputed on every call, so callers must call again to keep them
    // current for the day.
    setSunrise(BTime.make(sun.getSunrise()));
    setSunset(BTime.make(sun.getSunset()));
    // The sun counts as down when its current elevation is negative. Until this runs, sunDown
    // keeps its default null status.
    setSunDown(new BStatusBoolean(sun.getCurrentElevation() < 0, BStatus.ok));
  }
/*
  This method merges the status bits of this component into the statuses of all child status values
   */
  public void changed(Property property, Context context)
  {
    // Only a change to status is pushed down to the children, but every property change still
    // reaches super.changed afterwards.
    if (property.equals(status))
    {
      // This covers every BStatusValue child, including temp, the other readings and sunDown.
      for (BStatusValue value : getChildren(BStatusValue.class))
      {
        // Each child status value keeps only its own bits under mask 72 and takes the bits under
        // mask 22 from this component; all other bits are cleared. The two masks share no bits.
        // For example, child bits 127 with own bits 0 give 72, and child bits 0 with own bits 22
        // give 22.
        value.setStatus(BStatus.make((value.getStatus().getBits() & 72) | (getStatus().getBits() & 22)));
      }
    }
    
    super.changed(property, context);
  }

  /**
   * The text has the form "temp, state status", and each value is formatted with its slot facets.
   * A value whose status is null prints as "-". Since temp defaults to null status, a fresh
   * instance starts with "-".
   */
  public String toString(Context cxt) 
  { 
    // Formatting uses the slot facets, so temp is shown with fahrenheit units and precision 1.
    String stemp = getTemp().getValueValue().toString(getSlotFacets(temp));
    String sstate = getState().getValueValue().toString(getSlotFacets(state));

    if (getTemp().getStatus().isNull()) stemp = "-";
    if (getState().getStatus().isNull()) sstate = "-";

    StringBuffer buf = new StringBuffer();
    buf.append(stemp).append(", ").append(sstate);
    buf.append(' ').append(getStatus().toString(cxt));
    return buf.toString();
  }
  
  // BIComparable
  @Override
  public int compareTo(Object obj)
  {
    // Anything that is not a BCurrentConditions compares as equal, rather than throwing.
    if (!(obj instanceof BCurrentConditions)) return 0;
    BCurrentConditions value = (BCurrentConditions)obj;
    // Ordering uses the temperature value alone and ignores its status, so a null-status temp
    // compares by its stored value, which is 0 by default. Double.compare places NaN above every
    // number.
    return Double.compare(this.getTemp().getValue(), value.getTemp().getValue());
  }

  public BIcon getIcon() { return icon; }

  /**
   * The icon is created once and shared by all instances through getIcon.
   */
  private static final BIcon icon = BIcon.make("module://weather/icons/weather.png");

//endregion Methods

}
