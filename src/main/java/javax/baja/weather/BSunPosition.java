/*
 * Models the sun's position for one latitude and longitude and publishes the results as read-only
 * component properties. doRecalculate(BAbsTime) reads the location, works through an orbital and
 * coordinate-rotation chain in UTC, and writes sunrise, sunset, noon and midnight as local times
 * via convertTime, plus day length, elevations, azimuth, declination and right ascension. When the
 * component runs in a started station, a periodic Clock ticket fires the recalculate action every
 * updatePeriod. started, stationStarted, changed and stopped share the single updateTicket field,
 * and each cancels or replaces it so at most one ticket is kept. The static make methods compute
 * once without the clock.
 */
package javax.baja.weather;

import java.util.logging.Level;

import javax.baja.data.BIDataValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BMonth;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

public class BSunPosition extends BComponent
{

////////////////////////////////////////////////////////////////
// Enabled
////////////////////////////////////////////////////////////////

  public static final Property enabled = newProperty( 0, true, null );
  
  public boolean getEnabled() { return getBoolean( enabled ); }
  
  public void setEnabled( boolean v ) { setBoolean( enabled, v, null ); }
  
////////////////////////////////////////////////////////////////
// updatePeriod
////////////////////////////////////////////////////////////////

  public static final Property updatePeriod = newProperty( 0, BRelTime.makeMinutes( 1 ),
  BFacets.make( "min", BRelTime.makeSeconds( 0 ) ) );
  
  public BRelTime getUpdatePeriod() { return (BRelTime)get( updatePeriod ); }
	
	public void setUpdatePeriod( BRelTime v ) { set( updatePeriod, v, null ); }
	
////////////////////////////////////////////////////////////////
// Longitude
////////////////////////////////////////////////////////////////

  public static final Property longitude = newProperty( 8, -77.4605636597, BFacets.make( new String[]{ "units", "precision", "max", "min" }, new BIDataValue[] { BUnit.getUnit( "degrees angular" ), BInteger.make( 5 ), BDouble.make( 180 ), BDouble.make( -180 ) } ) );
  
  public double getLongitude() { return getDouble( longitude ); }
  
  public void setLongitude( double v ) { setDouble( longitude, v, null ); }
  
////////////////////////////////////////////////////////////////
// Latitude
////////////////////////////////////////////////////////////////

  public static final Property latitude = newProperty( 8, 37.5536117554, BFacets.make( new String[]{ "units", "precision", "max", "min" }, new BIDataValue[] { BUnit.getUnit( "degrees angular" ), BInteger.make( 5 ), BDouble.make( 180 ), BDouble.make( -180 ) } ) );
  
  public double getLatitude() { return getDouble( latitude ); }
  
  public void setLatitude( double v ) { setDouble( latitude, v, null ); }
  
////////////////////////////////////////////////////////////////
// DayLength
////////////////////////////////////////////////////////////////

  public static final Property dayLength = newProperty( 11, 0, BFacets.make( "units", BUnit.getUnit( "hour" ) ) );
  
  public double getDayLength() { return getDouble( dayLength ); }
  
  public void setDayLength( double v ) { setDouble( dayLength, v, null ); }
  
////////////////////////////////////////////////////////////////
// Sunrise
////////////////////////////////////////////////////////////////

  public static final Property sunrise = newProperty( 11, BAbsTime.NULL, null );
  
  public BAbsTime getSunrise() { return (BAbsTime)get( sunrise ); }
  
  public void setSunrise( BAbsTime v ) { set( sunrise, v, null ); }
  
////////////////////////////////////////////////////////////////
// Sunset
////////////////////////////////////////////////////////////////

  public static final Property sunset = newProperty( 11, BAbsTime.NULL, null );
  
  public BAbsTime getSunset() { return (BAbsTime)get( sunset ); }
  
  public void setSunset( BAbsTime v ) { set( sunset, v, null ); }
  
////////////////////////////////////////////////////////////////
// Noon
////////////////////////////////////////////////////////////////

  public static final Property noon = newProperty( 11, BAbsTime.NULL, null );
  
  public BAbsTime getNoon() { return (BAbsTime)get( noon ); }
  
  public void setNoon( BAbsTime v ) { set( noon, v, null ); }
  
////////////////////////////////////////////////////////////////
// Midnight
////////////////////////////////////////////////////////////////

  public static final Property midnight = newProperty( 11, BAbsTime.NULL, null );
  
  public BAbsTime getMidnight() { return (BAbsTime)get( midnight ); }
  
  public void setMidnight( BAbsTime v ) { set( midnight, v, null ); }
  
////////////////////////////////////////////////////////////////
// MaxElevation
////////////////////////////////////////////////////////////////

  public static final Property maxElevation = newProperty( 11, 0, BFacets.make( "units", BUnit.getUnit( "degrees angular" ), "precision", BInteger.make( 3 ) ) );
  
  public double getMaxElevation() { return getDouble( maxElevation ); }
  
  public void setMaxElevation( double v ) { setDouble( maxElevation, v, null ); }
  
////////////////////////////////////////////////////////////////
// MinElevation
////////////////////////////////////////////////////////////////

  public static final Property minElevation = newProperty( 11, 0, BFacets.make( "units", BUnit.getUnit( "degrees angular" ), "precision", BInteger.make( 3 ) ) );
  
  public double getMinElevation() { return getDouble( minElevation ); }
  
  public void setMinElevation( double v ) { setDouble( minElevation, v, null ); }
  
////////////////////////////////////////////////////////////////
// CurrentElevation
////////////////////////////////////////////////////////////////

  public static final Property currentElevation = newProperty( 11, 0, BFacets.make( "units", BUnit.getUnit( "degrees angular" ), "precision", BInteger.make( 3 ) ) );
  
  public double getCurrentElevation() { return getDouble( currentElevation ); }
  
  public void setCurrentElevation( double v ) { setDouble( currentElevation, v, null ); }
  
////////////////////////////////////////////////////////////////
// CurrentAzimuth
////////////////////////////////////////////////////////////////

  public static final Property currentAzimuth = newProperty( 11, 0, BFacets.make( "units", BUnit.getUnit( "degrees angular" ), "precision", BInteger.make( 3 ) ) );
  
  public double getCurrentAzimuth() { return getDouble( currentAzimuth ); }
  
  public void setCurrentAzimuth( double v ) { setDouble( currentAzimuth, v, null ); }
  
////////////////////////////////////////////////////////////////
// CurrentDeclination
////////////////////////////////////////////////////////////////

  public static final Property currentDeclination = newProperty( 11, 0, BFacets.make( "units", BUnit.getUnit( "degrees angular" ), "precision", BInteger.make( 3 ) ) );
  
  public double getCurrentDeclination() { return getDouble( currentDeclination ); }
  
  public void setCurrentDeclination( double v ) { setDouble( currentDeclination, v, null ); }
  
////////////////////////////////////////////////////////////////
// CurrentRightAscension
////////////////////////////////////////////////////////////////

  public static final Property currentRightAscension = newProperty( 11, 0, BFacets.make( "units", BUnit.getUnit( "degrees angular" ), "precision", BInteger.make( 3 ) ) );
  
  public double getCurrentRightAscension() { return getDouble( currentRightAscension ); }
  
  public void setCurrentRightAscension( double v ) { setDouble( currentRightAscension, v, null ); }
  
////////////////////////////////////////////////////////////////
// Recalculate
////////////////////////////////////////////////////////////////

  public static final Action recalculate = newAction( 0, null );
  
  /**
   * Invoking the action dispatches to the no-argument doRecalculate(), so the result is always for
   * the current time.
   */
  public void recalculate() { invoke( recalculate, null, null ); }
  
 //////////////////////////////////////////////////////////////// 
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSunPosition.class);

 /**
   * @hidden
   */
  public static void main(String[] args)
  {
  }
  
  /**
   * Computes the position for this moment at the given location.
   */
  public static BSunPosition make( double latitude, double longitude )   
  {
	  return make(latitude, longitude, BAbsTime.now());
  }

  /**
   * Sets the location and calls doRecalculate directly rather than through the action, so the
   * outputs are filled even though the new component is not running and has no update ticket.
   */
  public static BSunPosition make( double latitude, double longitude, BAbsTime date )   
  {
    BSunPosition sun = new BSunPosition();
    sun.setLongitude(longitude);
    sun.setLatitude(latitude);
    sun.doRecalculate(date);
    return sun;
  }
////////////////////////////////////////////////////////////////
// BComponent methods
////////////////////////////////////////////////////////////////

  public void started()
  {
    // Scheduling waits for the station to be started; if it is not yet started, stationStarted()
    // does the same work later.
    if(Sys.isStationStarted() && getEnabled())
    {
      // The ticket is kept so that stopped() and changed() can cancel it.
      updateTicket = Clock.schedulePeriodically( this, getUpdatePeriod(), recalculate, null );
			// Runs one calculation right away so the outputs do not wait a full update period.
			invoke( recalculate, null );    
    }
  }
  
  public void stopped() throws Exception
	{  
		// Clearing the field after cancelling lets started() or changed() later tell that no
		// ticket is active.
		if(updateTicket != null)
		{
			updateTicket.cancel();
			updateTicket = null;
		}

	}
	
	public void stationStarted()
	{
		if( getEnabled() )
		{
			// started() may already have scheduled a ticket; cancelling it first keeps a single
			// periodic schedule.
			if( updateTicket != null )
			{
				updateTicket.cancel();
			}
			updateTicket = Clock.schedulePeriodically( this, getUpdatePeriod(), recalculate, null );
			invoke( recalculate, null );    
		}
	}

  /**
   * Get icon for BComponent.
   */
  /*+ override BComponent method +*/
  public BIcon getIcon() { return icon; }  
  private static final BIcon icon = BIcon.make("module://weather/icons/weather.png");
  
 //////////////////////////////////////////////////////////////////
 // Private 
 //////////////////////////////////////////////////////////////////  
 
 // for the fast trig calculations
 private static final double toDegrees = 180.0 / Math.PI ;
  
 private static final double toRadians = Math.PI / 180.0 ;
  
 /**
  * Dividing an angle by this (about 0.2618) gives hours, for example π radians gives 12 hours.
  */
 private static final double radiansPerHour = 2.0 * Math.PI / 24.0 ;
  
 /**
  * The only handle on the periodic recalculation; it is null when no schedule is active.
  */
 private Clock.Ticket updateTicket;
 
 ////////////////////////////////////////////////////////////////////////
 // Callback on a change
 ///////////////////////////////////////////////////////////////////////

  public void changed( Property property, Context context )
  {
    // Changes made before the component runs, such as the setters called in make(), trigger
    // nothing here.
    if ( !this.isRunning() ) return;
    
    // A new location is recalculated at once through the action, rather than waiting for the next
    // tick.
    if( property.equals( latitude ) || property.equals( longitude ) )
    {
      recalculate();
    }
  
    // Any change to enabled or the period drops the old ticket; a new one is made only while
    // enabled, so disabling stops the updates and leaves the last outputs in place.
    if( property.equals( enabled ) || property.equals( updatePeriod ) )
    {
  		if( updateTicket != null )
  		{
  			updateTicket.cancel();
  			updateTicket = null;
  		}
      if( getEnabled() && this.isRunning() )
      {
  			updateTicket = Clock.schedulePeriodically( this, getUpdatePeriod(), recalculate, null );
      }
    }
    return;
		
  }
	
  /**
   * A helper method to bring radians into the range 0 to 2 * PI
   */
  private double normalizeRadians( double a )  
	{
	  // Loops by whole turns, so the result lies in [0, 2π]; an input of exactly 2π is kept, 7.0
	  // becomes about 0.717 and -1.0 becomes about 5.283.
	  double twopi = 2.0 * Math.PI;
	   
	  while( a > twopi ) a -= twopi;
	  while( a < 0 ) a += twopi;
	   
	  return a;
  }
  
  /**
   * Convert the decimal time into local time 
   * by adding in the time zone offset for the year, month, and day.
   * Then put into an BAbsTime object and return.
   * Keep in mind the day could have decreased.
   */
  private BAbsTime convertTime( int year, int month, int day, double time )       
  {
    // First break the time (a decimal hour) into hours and minutes
    int local_hours = Math.abs( (int) time % 24);
    // The cast binds before %, so for time 11.75 the hour is 11 and the minutes are (int)(0.75 *
    // 60) % 60 = 45.
    int minutes = Math.abs( (int) ( ( time - local_hours ) * 60.0 ) % 60 );
    
    // find out if 0:00 and 2:00am are in DST separately.
    BAbsTime temp_local_early = BAbsTime.make( year, 
                                          BMonth.make(month - 1), 
                                          day, 
                                          0, // hours 
                                          0 ); //minutes
    // Probing local 0:00 and 2:00 on the same date shows whether the daylight-time state changes
    // between them on that day.
    BAbsTime temp_local_late = BAbsTime.make( year,
                                         BMonth.make( month - 1 ),
                                         day,
                                         2, // hours
                                         0 ); // minutes
    
    // find out if 12 am and 2 am are on different sides of DST
    // a true day when this occurs in the spring forward scenario
    boolean is_dst_day = temp_local_early.inDaylightTime() ^ temp_local_late.inDaylightTime();
    // use offset at 12 a.m. unless the calculated time is in DST
    long tz_offset = temp_local_early.getTimeZoneOffset();
    // Converts the millisecond offset to whole hours with integer division, truncating toward
    // zero; -18000000 ms gives -5.
    int local_offset = (int)(tz_offset / 1000 / 3600 );
    
    int temp_day = day;
    
    // The incoming hour is a UTC hour, so adding the offset gives the local hour, which may fall
    // outside 0 to 23.
    int temp_local = local_hours + local_offset;
    
    // On a transition day, local hours from 2:00 onward use the offset in force after the change.
    if ((is_dst_day) && (temp_local >= 2 ))
    {
      tz_offset = temp_local_late.getTimeZoneOffset();
      local_offset = (int)(tz_offset / 1000 / 3600 );
  	}
  	
    // shift the UTC day when the local hour falls on a neighbouring day
    if ( ( local_hours + local_offset ) < 0 ) temp_day = day + 1;
    else if ( ( local_hours + local_offset ) >= 24 ) temp_day = day - 1;
    
    // use a UTC time to initialize the time since we don't need a local time
    BAbsTime utcAbsTime = BAbsTime.make( year, 
                                         BMonth.make( month -1), 
                                         temp_day, 
                                         local_hours,         // hour
                                         minutes,             // minute
                                         0,                   // second
                                         0,                   // millis
                                         BTimeZone.UTC ); // time zone   
    
    // convert from UTC to local
    BAbsTime localAbsTime = BAbsTime.make( utcAbsTime, BTimeZone.getLocal() );
    // The instant is built in UTC and then re-expressed in the local zone, so the returned clock
    // time carries the local offset and daylight rules.
    return localAbsTime;
  
  }
  
  /**
   * Uses the current moment.
   */
  public void doRecalculate()
  {
    doRecalculate( BAbsTime.now() );
  }
  
  public void doRecalculate(BAbsTime time)
  {

    // When disabled, every output keeps its previous value; this also holds for make() if enabled
    // were false.
    if (!getEnabled()) return;
    
    // The local calendar date chosen here is used only to place sunrise, sunset, noon and midnight
    // on the local day.
    BAbsTime targetTime = BAbsTime.make(time,BTimeZone.getLocal()); // target time in local
    int targetYear = targetTime.getYear();
    // BMonth ordinals start at 0, so adding 1 gives a month in 1..12; convertTime subtracts it
    // again.
    int targetMonth = targetTime.getMonth().getOrdinal() + 1;
    int targetDay = targetTime.getDay();
    
    
    // All astronomy uses the UTC date and hour, which can fall on a different day from the local
    // date above.
    BAbsTime utcTime = time.toUtcTime();

    int year = utcTime.getYear();
    int month = utcTime.getMonth().getOrdinal() + 1;
    int day = utcTime.getDay();
    // For 14:30:36 UTC this gives 14 + 0.5 + 0.01 = 14.51.
    double hour = utcTime.getHour() + utcTime.getMinute() / 60.0 + utcTime.getSecond() / 3600.0;      // simple decimal hour in UTC
    
    double longitude;
    double latitude;

    // elevation - result angle above horizon, apparent solar
    double elevation;
    
  	double max_elevation; 
  	double min_elevation;
  	
  	double meanAnomaly;    // mean anomaly angle, solar
  	double meanLongitude;       // mean longitude angle, solar
  	double eccentricity;    // orbital eccentricity

  	double eccentricAnomaly;         // eccentric anomaly
  	           
  	double local_mean_time;   // result solar mean time (longitude corrected) for latitude
  	double sunriseHours;                // result sunrise time in decimal hours
  	double sunsetHours;    // result sunset time in decimal hours
  	double GST;
  	
  	// at this point, the time in hours should be set to UTC
    double jd = Math.floor( 275 * month / 9 
                            - 7 * ( year + ( month + 9 ) / 12 ) / 4
                            + day + 367L * year 
                            - 730530
                          ) + hour / 24.0;
    
    // jd, computed just above with Java integer division, counts days plus the UTC fraction: for 1
    // January 2000 the bracket is 30 - 3500 + 1 + 734000 - 730530 = 1, so 12:00 UTC gives jd 1.5.
    if( BWeatherService.log.isLoggable(Level.FINE) )
      BWeatherService.log.log( Level.FINE, "Calculating sun position at " + day + "/" + month + "/" + year );

    latitude = getLatitude() * toRadians;
    longitude = getLongitude() * toRadians;

    // Mean anomaly and mean longitude grow linearly with jd, so they are normalized before use;
    // this keeps the trigonometry and the later sums within a few turns.
    meanAnomaly = ( 356.0470 + 0.9856002585 * jd ) * toRadians;
    
    meanAnomaly = normalizeRadians( meanAnomaly );
    meanLongitude = ( 282.9404 + 0.0000470935 * jd ) * toRadians;
    meanLongitude = normalizeRadians( meanLongitude );
    eccentricity = 0.016709 - 0.000000001151 * jd;

    // The eccentric anomaly is derived from the mean anomaly and eccentricity in one closed-form
    // step, without iteration.
    eccentricAnomaly = meanAnomaly + eccentricity * Math.sin( meanAnomaly ) 
                                  * ( 1.0 + eccentricity * Math.cos( meanAnomaly ) );
    eccentricAnomaly = normalizeRadians( eccentricAnomaly );
    
    double eccentricAnV_X = ( Math.cos( eccentricAnomaly ) - eccentricity );
    double eccentricAnV_Y = ( Math.sin( eccentricAnomaly ) * ( Math.sqrt( 1.0 - eccentricity * eccentricity ) ) );

    // atan2 of the orbit-plane coordinates gives the true anomaly over the full circle, and their
    // length gives the distance used to scale the sun's coordinates.
    double trueAnomaly = Math.atan2( eccentricAnV_Y, eccentricAnV_X );
    
    double earth_dist = Math.sqrt( eccentricAnV_X * eccentricAnV_X
                                 + eccentricAnV_Y * eccentricAnV_Y );
    double sunLongitude = trueAnomaly + meanLongitude;
    
    sunLongitude = normalizeRadians( sunLongitude );
    // obliquity of the ecliptic, in radians
    double obliquity = 0.4090929593627069 - 6.218608124855796E-9 * jd;
    // X stays on the ecliptic axis, while the ecliptic Y is split by the obliquity into equatorial
    // Y and Z, turning ecliptic coordinates into equatorial ones.
    double sunCoord_X = earth_dist * Math.cos( sunLongitude );
    double sunCoord_Y = earth_dist * Math.sin( sunLongitude ) * Math.cos( obliquity );
    // The ecliptic Y (not yet scaled by cos(tilt)) times sin(tilt).
    double sunCoord_Z = earth_dist * Math.sin( sunLongitude ) * Math.sin( obliquity );

    // Right ascension comes from atan2, so it lies in (-π, π]; declination is the angle of Z above
    // the equatorial plane.
    double sun_RA = Math.atan2( sunCoord_Y, sunCoord_X );
    double sun_dec = Math.atan2( sunCoord_Z, Math.sqrt( sunCoord_X * sunCoord_X
                                                      + sunCoord_Y * sunCoord_Y ) );
    // GST is in hours: 12 plus the normalized sum of mean longitude and mean anomaly converted to
    // hours, so it lies between 12 and 36.
    GST = 12.0;
    GST += normalizeRadians( meanLongitude + meanAnomaly ) / radiansPerHour;

    // Local sidereal time from the Greenwich sidereal time, the UTC hour and the longitude.
    double localSiderealTime = GST + hour + longitude / radiansPerHour;
    // The sidereal time in hours is turned back into radians before the right ascension is
    // subtracted; the result is normalized to one turn.
    double hr_angle = radiansPerHour * localSiderealTime - sun_RA;	// in radians 

    hr_angle = normalizeRadians( hr_angle );
    // Unit vector of the sun relative to the local meridian, built from the hour angle and
    // declination.
    double localCoord_X = Math.cos( hr_angle ) * Math.cos( sun_dec );
    double localCoord_Y = Math.sin( hr_angle ) * Math.cos( sun_dec );
    double localCoord_Z = Math.sin( sun_dec );

    // This is for the horizontal coordinate system for an observer at Latitude
    double horizontal_local_X = localCoord_X * Math.sin( latitude )
                              - localCoord_Z * Math.cos( latitude );

    double horizontal_local_Y = localCoord_Y;
    double horizontal_local_Z = localCoord_X * Math.cos( latitude )
                              + localCoord_Z * Math.sin( latitude );
    // atan2 returns (-π, π], so adding π moves the azimuth into (0, 2π].
    double azimuth = Math.PI + Math.atan2( horizontal_local_Y, horizontal_local_X );	// convert from -180 to 180 to a full 360 degree system
    
  	azimuth = normalizeRadians( azimuth );
    // Math.asin returns a value in [-π/2, π/2], so the elevation is already in that range.
    elevation = Math.asin( horizontal_local_Z );
    
    if( elevation > Math.PI ) elevation = Math.PI - elevation;
    if( elevation < -Math.PI ) elevation = -( elevation + Math.PI );

    // The rise/set angle changes sign for southern latitudes. When |tan(dec + angle) *
    // tan(latitude)| exceeds 1, Math.asin yields NaN for theta, and NaN then flows into day
    // length, sunrise, sunset, noon and midnight.
    double riseSetAngle = 0.004625;
    
  	//For sun rise and set times, set the desired angle above horizon
  	if ( latitude < 0 ) riseSetAngle = - riseSetAngle;
    
    // Half of the day arc, in radians
    double theta = Math.asin( Math.tan( sun_dec + riseSetAngle) * Math.tan( latitude ) ) + Math.PI / 2.0;

    // Calculate local_mean_time
    local_mean_time = 24.0 - ( normalizeRadians( meanLongitude + meanAnomaly ) - sun_RA ) * 3.819718634;

    // Calculate sunrise and sunset times in decimal hours
    // Need to know actual day in the local time zone to properly account for Daylight Savings Time
    sunriseHours = 12.0 - 12.0 * theta / Math.PI - longitude / radiansPerHour + local_mean_time;
    // Sunrise and sunset sit symmetrically about 12 - longitude/radiansPerHour + local_mean_time;
    // a longitude of -77.46° adds about 5.16 hours.
    sunsetHours = 12.0 + 12.0 * theta / Math.PI - longitude / radiansPerHour + local_mean_time;

    // This is the day length
    double dayLengthHours = theta / ( radiansPerHour / 2.0 );

    // At latitude 37.55° and declination 0, the maximum is 90 - 37.55 = 52.45° and the minimum is
    // 52.45 + 75.10 - 180 = -52.45°.
    max_elevation = Math.PI / 2.0 + sun_dec - latitude;
    min_elevation = max_elevation + 2.0 * latitude - Math.PI;
    // Values past 90° are folded back, for example 100° becomes 80°.
    if( max_elevation > ( Math.PI / 2.0 ) ) max_elevation = Math.PI - max_elevation;
    if( min_elevation < -( Math.PI / 2.0 ) ) min_elevation = -( min_elevation + Math.PI );

    // Half the day arc in hours, equal to half of dayLengthHours; theta = π/2 gives 6 hours.
    double halfDayHours = 12.0 * theta / Math.PI;
    
    // Adding half the day arc to sunrise puts noon at 12 - longitude/radiansPerHour +
    // local_mean_time, and midnight 12 hours later.
    double noon = sunriseHours + halfDayHours;


    double midnight = noon + 12.0 ;


    // A single add or subtract of 24 is applied, so each value is expected within one day of the
    // range.
    if ( noon > 24.0 ) noon -= 24.0;

    if ( noon < 0.0 ) noon += 24.0;
    if ( midnight > 24.0 ) midnight -= 24.0;

    if ( midnight < 0.0 ) midnight += 24.0;

    if ( sunriseHours > 24.0 ) sunriseHours -= 24.0;

    if ( sunriseHours < 0.0 ) sunriseHours += 24.0;

    if ( sunsetHours > 24.0 ) sunsetHours -= 24.0;

    if ( sunsetHours < 0.0 ) sunsetHours += 24.0;	

  	// All outputs are written only after the whole calculation. Their changes do not trigger
  	// another recalculation, because changed() reacts only to latitude, longitude, enabled and
  	// updatePeriod.
  	setCurrentDeclination( sun_dec * toDegrees );
  	setDayLength( dayLengthHours );
  	// The UTC decimal hours are placed on the local target date from the start of the method.
  	setSunrise( convertTime( targetYear, targetMonth, targetDay, sunriseHours ) );
  	setSunset( convertTime( targetYear, targetMonth, targetDay, sunsetHours ) );
  	setMaxElevation( max_elevation * toDegrees );
  	setMinElevation( min_elevation * toDegrees );
  	setNoon( convertTime( targetYear, targetMonth, targetDay, noon ) );
  	setMidnight( convertTime( targetYear, targetMonth, targetDay, midnight ) );
  	setCurrentAzimuth( azimuth * toDegrees );
  	setCurrentElevation( elevation * toDegrees );
  	setCurrentRightAscension( sun_RA * toDegrees );
  }


}
