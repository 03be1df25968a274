/*
 * Abstract base for components that fill in a weather report: subclasses implement updateReport to
 * fetch conditions. The provider must be a child of a BWeatherReport, whose current conditions
 * supply the sunrise and sunset times. doUpdateSunStatus derives the sunDown flag from them and
 * keeps one one-shot Clock ticket that fires the updateSunStatus action again at the next sunrise
 * or sunset. clockChanged and stopped cancel that ticket.
 */
package javax.baja.weather;

import java.util.logging.Level;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/* Base class for all weather providers.
 */
public abstract class BWeatherProvider
  extends BComponent
{
  
////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  public static final Action updateSunStatus = newAction( 4, null );

  /**
   * Runs doUpdateSunStatus through the action.
   */
  public void updateSunStatus() { invoke(updateSunStatus, null, null); }
  
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BWeatherProvider.class);

	/* updateReport is the method that subclasses need to implement to get current weather conditions etc... */
  public abstract void updateReport();
	
  /**
   * Cancel any pending sun status update and recalculate after a clock change.
   */
  public void clockChanged(BRelTime shift)
  {
     // A pending ticket was timed for the old clock, so it is cancelled before recomputing.
     if ( updateSun != null ) {
        if ( !updateSun.isExpired() ) updateSun.cancel();
     }
     updateSunStatus();
  }

   /* 1) calculate whether it is sun down 2) schedule an update of sunDown status */
   public void doUpdateSunStatus() {
     BAbsTime now = BAbsTime.now();
     // Casts the parent, so the provider must sit directly under a BWeatherReport.
     BWeatherReport report = (BWeatherReport)this.getParent();
     BCurrentConditions current = report.getCurrent();
        
     // Equal sunrise and sunset mean the location has no sunrise or sunset, and sunDown is left
     // unchanged.
     if ( !current.getSunrise().equals(current.getSunset()) ) {
       // Sunrise and sunset are placed on today's date; sunDown is true before sunrise or after
       // sunset.
       boolean earlyMorning = now.isBefore( BAbsTime.make(now, current.getSunrise()) ); 
       boolean lateEvening = now.isAfter( BAbsTime.make(now, current.getSunset()) );    
       boolean newSunDown = earlyMorning || lateEvening;
       if ( current.getSunDown().getValue() != newSunDown ) {
          current.setSunDown( new BStatusBoolean(newSunDown) );
       }
     }
     else {
       if (BWeatherService.log.isLoggable(Level.FINE))
          BWeatherService.log.log(Level.FINE, "Location " + report.getName() + " has no sunrise or sunset.");
     }
        
     // A new ticket is made only when none is pending, which avoids duplicate schedules.
     if ( updateSun == null || updateSun.isExpired() ) {
       boolean sunset = false;
       boolean sunrise = false;
    
       if (BAbsTime.make(now, current.getSunset()).isAfter(now))
          sunset = true;

       if (BAbsTime.make(now, current.getSunrise()).isAfter(now))
          sunrise = true;

       // With both still ahead today, the earlier time of day is chosen. When both have passed, no
       // ticket is made, and the next update waits for another updateSunStatus call.
       if ( sunrise && sunset) {
          BTime time = BTime.make(BRelTime.make(Math.min(current.getSunset().getTimeOfDayMillis(), current.getSunrise().getTimeOfDayMillis())));
          updateSun = Clock.schedule(this, BAbsTime.make(now,time), updateSunStatus, null);
          if (BWeatherService.log.isLoggable(Level.FINE))
             BWeatherService.log.log(Level.FINE, "Scheduled sun status update for " + report.getName() + " at " + time);
       }
       else if ( sunrise ) 
       {
          updateSun = Clock.schedule(this, BAbsTime.make(now, current.getSunrise()),updateSunStatus, null);
          if (BWeatherService.log.isLoggable(Level.FINE))
             BWeatherService.log.log(Level.FINE, "Scheduled sun status update for " + report.getName() + " at " + current.getSunrise());
       }
       else if ( sunset ) {
          updateSun = Clock.schedule(this, BAbsTime.make(now, current.getSunset()),updateSunStatus, null);
          if (BWeatherService.log.isLoggable(Level.FINE))
             BWeatherService.log.log(Level.FINE, "Scheduled sun status update for " + report.getName() + " at " + current.getSunset());
       }
    }

    if (BWeatherService.log.isLoggable(Level.FINE))
       BWeatherService.log.log(Level.FINE, "Updated sun status for " + report.getName());
  }
  	
  public void stopped()
    throws Exception
  {
     // Cancels the pending sun ticket so it cannot fire after the component stops.
     if ( updateSun != null ) {  
        updateSun.cancel();
     }
    
     super.stopped();
  }	
	
  /**
   * Get icon for BComponent.
  */
  /*+ override BComponent method +*/
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make("module://weather/icons/weatherProvider.png");

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Clock.Ticket updateSun = null;
}
