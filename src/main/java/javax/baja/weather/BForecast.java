/*
 * Holds one day's current or forecast weather as component properties, most of them wrapped as
 * status values whose units and precision facets control how they display. Setting the forecast's
 * own status copies that status onto each status-valued child. setSun fills sunrise and sunset
 * from a latitude and longitude through BSunPosition. toString reduces the high, low, weather
 * state and precipitation chance to one line, and compareTo orders forecasts by high temperature,
 * warmest first.
 */
package javax.baja.weather;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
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

/**
 * BForecast is a snapshot of the current and/or forecast
 * weather conditions at a particular location.
 *
 */
public class BForecast
  extends BComponent
  implements BIComparable
{

//region  /*+ BForecast +*/
  /**
   * The status of all other properties in a weather result
   * must match the containing result.
   */
  public static final Property status = newProperty(11, BStatus.ok, null);
  /**
   * Changing this property runs changed(), which pushes the new status onto each status-valued
   * child.
   */
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property lastUpdate = newProperty(3, BAbsTime.NULL, null);
  public BAbsTime getLastUpdate() { return (BAbsTime)get(lastUpdate); }
  public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

  /**
   * Local date of the forecast.
   */
  public static final Property date = newProperty(3, BAbsTime.now(),
    BFacets.make("showDate", BBoolean.TRUE, "showTime", BBoolean.FALSE));
  /**
   * The default comes from a single BAbsTime.now() call made when the property is defined at class
   * load, not when each forecast is created; the facets display only the date part.
   */
  public BAbsTime getDate() { return (BAbsTime)get(date); }
  public void setDate(BAbsTime v) { set(date, v, null); }

  public static final Property sunrise = newProperty(3, BTime.DEFAULT, null);
  /**
   * Holds only a time of day; setSun fills this and sunset from the computed sun position.
   */
  public BTime getSunrise() { return (BTime)get(sunrise); }
  public void setSunrise(BTime v) { set(sunrise, v, null); }

  public static final Property sunset = newProperty(3, BTime.DEFAULT, null);
  public BTime getSunset() { return (BTime)get(sunset); }
  public void setSunset(BTime v) { set(sunset, v, null); }

  /**
   * Fahrenheit high temperature.
   */
  public static final Property high = newProperty(3, new BStatusNumeric(0.0, BStatus.nullStatus),
    BFacets.make("units", BUnit.getUnit("fahrenheit"), "precision", BInteger.make(1)));
  /**
   * Starts as 0.0 with null status, so toString prints a dash for it until a non-null status is
   * set; compareTo still reads the raw 0.0.
   */
  public BStatusNumeric getHigh() { return (BStatusNumeric)get(high); }
  public void setHigh(BStatusNumeric v) { set(high, v, null); }

  /**
   * Fahrenheit low temperature.
   */
  public static final Property low = newProperty(3, new BStatusNumeric(0.0, BStatus.nullStatus),
    BFacets.make("units", BUnit.getUnit("fahrenheit"), "precision", BInteger.make(1)));
  public BStatusNumeric getLow() { return (BStatusNumeric)get(low); }
  public void setLow(BStatusNumeric v) { set(low, v, null); }

  /**
   * Probability of precipitation (range 0 - 100).
   */
  public static final Property precipChance = newProperty(3, new BStatusNumeric(0.0, BStatus.nullStatus),
    BFacets.make("units", BUnit.getUnit("percent"), "precision", BInteger.make(0)));
  /**
   * The zero-precision facet formats this with no decimal places.
   */
  public BStatusNumeric getPrecipChance() { return (BStatusNumeric)get(precipChance); }
  public void setPrecipChance(BStatusNumeric v) { set(precipChance, v, null); }

  public static final Property weatherSummary = newProperty(3, new BStatusString("", BStatus.nullStatus), null);
  public BStatusString getWeatherSummary() { return (BStatusString)get(weatherSummary); }
  public void setWeatherSummary(BStatusString v) { set(weatherSummary, v, null); }

  public static final Property state = newProperty(3, new BStatusEnum(BWeatherState.clear), null);
  /**
   * Defaults to the clear weather state; toString prints its value, or a dash when its status is
   * null.
   */
  public BStatusEnum getState() { return (BStatusEnum)get(state); }
  public void setState(BStatusEnum v) { set(state, v, null); }

  public static final Property ozone = newProperty(3, new BStatusNumeric(0.0, BStatus.nullStatus),
    BFacets.make("units", BUnit.getUnit("parts per million"), "precision", BInteger.make(3)));
  public BStatusNumeric getOzone() { return (BStatusNumeric)get(ozone); }
  public void setOzone(BStatusNumeric v) { set(ozone, v, null); }

  public static final Property particulateMatter = newProperty(3, new BStatusNumeric(0.0, BStatus.nullStatus),
    BFacets.make("units", BUnit.getUnit("micrograms per cubic meter"), "precision", BDouble.make(1.0)));
  public BStatusNumeric getParticulateMatter() { return (BStatusNumeric)get(particulateMatter); }
  public void setParticulateMatter(BStatusNumeric v) { set(particulateMatter, v, null); }

  public static final Property humidity = newProperty(3, new BStatusNumeric(0.0, BStatus.nullStatus),
    BFacets.make("units", BUnit.getUnit("percent relative humidity"), "precision", BInteger.make(1)));
  public BStatusNumeric getHumidity() { return (BStatusNumeric)get(humidity); }
  public void setHumidity(BStatusNumeric v) { set(humidity, v, null); }

  /**
   * Wind speed in miles per hour.
   */
  public static final Property windSpeed = newProperty(3, new BStatusNumeric(0.0, BStatus.nullStatus),
    BFacets.make("units", BUnit.getUnit("miles per hour")));
  public BStatusNumeric getWindSpeed() { return (BStatusNumeric)get(windSpeed); }
  public void setWindSpeed(BStatusNumeric v) { set(windSpeed, v, null); }
//endregion  /*+ BForecast +*/

//region  /*+ BForecast Type +*/
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForecast.class);
//endregion  /*+ BForecast Type +*/

  /**
   * Convenience method to set the sunrise/sunset.
   */
  public final void setSun(BAbsTime date, double lat, double lon)
  {
    // The date argument selects the day, not the date property; only the time-of-day parts of the
    // computed sunrise and sunset are kept.
    BSunPosition sun = BSunPosition.make(lat, lon, date);
    setSunrise(BTime.make(sun.getSunrise()));
    setSunset(BTime.make(sun.getSunset()));
  }

  /**
   * Propagate status to all status child values.
   */
  @Override
  public void changed(Property prop, Context cx)
  {
    // Only status changes are acted on here, but every property change still reaches
    // super.changed.
    if (prop.equals(status))
    {
      // Collects the status-valued children, such as high, low, precipChance, weatherSummary,
      // state, ozone, particulateMatter, humidity and windSpeed; sunrise, sunset and the time
      // properties are not status values and get no status.
      BStatusValue[] values = getChildren(BStatusValue.class);
      for (int i=0; i<values.length; ++i)
        values[i].setStatus(getStatus());
    }
    super.changed(prop, cx);
  }

  /**
   * Summary of the forecast.
   */
  @Override
  public String toString(Context cx)
  {
    // Each value is formatted with its own slot's facets, so units and precision come from the
    // property definitions above.
    String max = getHigh().getValueValue().toString(getSlotFacets(high));
    String min = getLow().getValueValue().toString(getSlotFacets(low));
    String pop = getPrecipChance().getValueValue().toString(getSlotFacets(precipChance));
    String sum = getState().getValueValue().toString();

    // A null status replaces the formatted text with a dash, so an unset reading never shows its
    // default 0.0.
    if (getHigh().getStatus().isNull()) max = "-";
    if (getLow().getStatus().isNull()) min  = "-";
    if (getPrecipChance().getStatus().isNull()) pop  = "-";
    if (getState().getStatus().isNull()) sum  = "-";

    // Layout is high/low, then state, then precipitation chance and the forecast status; with
    // high, low and precipitation still null it reads "-/-, " followed by the state, ", - " and
    // the status text.
    StringBuffer buf = new StringBuffer();
    buf.append(max).append('/').append(min);
    buf.append(", ").append(sum).append(", ").append(pop);
    buf.append(' ').append(getStatus().toString(cx));
    return buf.toString();
  }

  /**
   * Compare by largest high.
   */
  public int compareTo(Object obj)
  {
    // Anything that is not a forecast compares as equal.
    if (!(obj instanceof BForecast)) return 0;
    BForecast f = (BForecast)obj;
    // The arguments are reversed to give descending order: a high of 80 against one of 70 gives
    // compare(70, 80) = -1, so the warmer forecast sorts first; statuses are ignored.
    return Double.compare(f.getHigh().getValue(), getHigh().getValue());
  }

  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon =
    BIcon.make("module://weather/icons/weather.png");

}
