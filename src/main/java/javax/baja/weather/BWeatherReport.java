/*
 * Holds the weather for one location: a provider child, the current conditions and forecast
 * children named day0, day1 and so on. Requests to update the report never run inline: post sends
 * them to the weather service's queue, and doUpdateWeatherReport then asks the provider to refresh
 * the report and re-derive the sunDown status. Starting the component or replacing the provider
 * triggers such an update. Forecast children get display names of today, tomorrow or a weekday
 * from their index.
 */
package javax.baja.weather;

import com.tridium.weather.nws.BNwsWeatherProvider;

import java.util.logging.Level;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Lexicon;

public class BWeatherReport 
  extends BComponent
  implements BIStatus
{
//////////////////////////////////////////////////////////////////
// Status
//////////////////////////////////////////////////////////////////
  public static final Property status = newProperty( 75, BStatus.ok, null );

  public BStatus getStatus() { return (BStatus)get( status ); }
  
  public void setStatus( BStatus v ) { set( status, v, null ); }
  
  /**
   * Provider property
   */
//////////////////////////////////////////////////////////////////
// Provider
//////////////////////////////////////////////////////////////////
  public static final Property provider = newProperty( 0, new BNwsWeatherProvider(), null ); 

  /**
   * Defaults to a BNwsWeatherProvider instance.
   */
  public BWeatherProvider getProvider() { return (BWeatherProvider)get( provider ); }
  public void setProvider(BWeatherProvider v) { set( provider, v, null ); }
  
  /**
	 * Current property 
	 */

//////////////////////////////////////////////////////////////////
// Current
//////////////////////////////////////////////////////////////////
  public static final Property current = newProperty( 0, new BCurrentConditions(), null ); 

  public BCurrentConditions getCurrent() { return (BCurrentConditions)get( current ); }
  public void setCurrent(BCurrentConditions v) { set( current, v, null ); }


//////////////////////////////////////////////////////////////////
// Actions
//////////////////////////////////////////////////////////////////

	public static final Action updateWeatherReport = newAction( 16, null );

public void updateWeatherReport() { invoke(updateWeatherReport, null, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BWeatherReport.class);
	 
  /**
   * BComponent methods
	 */
	 
  public void started()
  {
    // Queues the first update through post rather than running it directly.
    updateWeatherReport();
  }
  
////////////////////////////////////////////////////////////////
// Forecast
//  Special method since forecast property kids have
//  custom names (day0, day1 ... ) 
////////////////////////////////////////////////////////////////
	public BForecast[] getForecast()
  {
    return getChildren( BForecast.class );
  }
  /*+ Special setter to handle copying the attributes, not kids. +*/
  public void setForecast(BForecast[] forecast)
  {
    // Slot names follow the array index, so the element at index 2 maps to "day2"; existing slots
    // beyond the array length are left as they are.
    for(int i=0;i<forecast.length;i++) {
      String name = "day"+i;
      BForecast f = (BForecast)this.get( name );
      
      if(f != null) {
        SlotCursor c = f.getProperties();
        while( c.next() ) {
          Property p = c.property();
          // An existing slot keeps its identity and receives a copy of each property value from
          // the new forecast.
          f.set( p, forecast[i].get(p).newCopy(true));
        }
      }
      else {
        // A missing slot takes the given forecast object itself.
        this.add(name, forecast[i]); 
      }
    }
  }
  
  /**
   * Get a custome display name for the slot which will be the weekday after today.
   */
  /*+ override BComponent method +*/
	public String getDisplayName( Slot slot, Context cx )
	{
	   if ( slot.isProperty() && slot.asProperty().getType().is( BForecast.TYPE )) {
		
	     // first strip the name of anything but the number
			 String name = slot.getName();
			 
			 // Everything after "day" is parsed as the index; a name without a number there makes
			 // Integer.parseInt throw NumberFormatException.
			 int index = Integer.parseInt( name.substring( "day".length() ) );
			 
			 if ( index == 0 )  // today
				   return lexToday;
		   else if (index == 1)
  				 return lexTomorrow;
  			else // a real weekday name then
  			{
  			  // advance one day for each index step
  			  BAbsTime day = BAbsTime.now();
  	      
  	      // Steps forward one day per index from now, so day3 names the weekday three days ahead.
  	      for ( int i = 0; i < index; ++i )
  	    	{
  		    	day = day.nextDay();
          }
  	      
  	      return day.getWeekday().toString();
  	
        }
   	}
    return super.getDisplayName( slot, cx );
  }
	 /**
	  * @override BComponent method
		*/
	public void changed(Property property, Context cx)
  {
    if (!isRunning()) return;
    
    // Replacing the provider triggers a fresh update so the new provider fills the report.
    if( property.equals(provider) ) {
      updateWeatherReport();
    }
    super.changed(property,cx);
  }
	
	/**
   * @override BComponent method
   */
  public IFuture post(Action a, BValue arg, Context cx)
  {
    // The update is queued on the weather service so it runs on that queue's thread; while the
    // component is not running, the request is dropped.
    if( a.equals(updateWeatherReport) )
    { 
      if(this.isRunning()) {
        BWeatherService ws = (BWeatherService)Sys.getService(BWeatherService.TYPE);
        ws.getQueue().enqueue(new Invocation(this,a,arg,cx));
      }
      
      // Returns null for this action, so callers get no future to wait on.
      return null; 
    }
    else {
      return super.post(a,arg,cx); 
    }
  }
  
	public void doUpdateWeatherReport() 
  {  	
    if(!this.isRunning()) return;
    
    try {
    	BWeatherService ws = (BWeatherService)Sys.getService(BWeatherService.TYPE);
    	// Only perform this action if the service is enabled.
    	if( ws.getEnabled() ) {
        BWeatherProvider provider = this.getProvider();
    	  // The report is updated before the sun status, because doUpdateSunStatus reads the
    	  // sunrise and sunset that the update writes.
    	  provider.updateReport();      // update the current conditions & forecast
  	    provider.updateSunStatus();   // start the sunDown tracking
      }
    }
    catch(Exception e) {
      // Any failure, including a missing service or a provider error, is logged, and the report
      // keeps its previous values.
      BWeatherService.log.log(Level.SEVERE,"Unable to update",e);
    }
  }

  /**
   * Get icon for BComponent.
  */
  /*+ override BComponent method +*/
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make("module://weather/icons/weatherReport.png");
  
  /**
   * Text for today and tomorrow is read once from the weather lexicon when the class loads.
   */
  static Lexicon lex = Lexicon.make("weather");
	static final String lexToday = lex.getText("today");
	static final String lexTomorrow = lex.getText("tomorrow");
}
