/*
 * Builds a DWML forecast request from a station's coordinates, fetches it through FeedReader and
 * turns the returned data element into one BForecast per day. getForecast calls getFeed, which
 * takes the host and path from the provider, turns an error document into an NwsException and
 * returns the data element for parseDwml. parseDwml collects the maximum and minimum temperature,
 * precipitation probability and weather summary series under parameters, then joins them by index
 * into forecasts dated today, tomorrow and so on. getForecast then calls setSun on each forecast
 * with its date and the station's coordinates.
 */
package com.tridium.weather.nws;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BajaException;
import javax.baja.weather.BForecast;
import javax.baja.weather.BWeatherState;
import javax.baja.xml.XElem;
import javax.baja.xml.XText;

/**
 * Requests forecast data from a remote NWS DWML server.
 */
public class NwsForecastReader
{
  /**
   * The provider is read again on every two-argument getFeed call, so a changed server or path
   * applies to the next request.
   */
  public NwsForecastReader(BNwsWeatherProvider provider) 
  {
    this.provider = provider;
  }

  /**
   * Get the XML forecast feed for the specified station and number of days.
   */
  XElem getFeed(NwsStationList.Station station, int numDays) throws Exception
  {
    return getFeed(station, numDays, provider.getForecastServer(), provider.getForecastPath());
  }

  /**
   * Get the XML forecast feed for the specified station and number of days
   * from the given host and path.
   */
  XElem getFeed(NwsStationList.Station station, int numDays, String host, String path) throws Exception
  {
    // Today's date in YYYY-MM-DD form, so the feed starts on the same day that parseDwml gives to
    // its first forecast.
    String startDate = BAbsTime.now().toString(BFacets.make("timeFormat", "YYYY-MM-DD"));
    StringBuffer uri = new StringBuffer(path);
    // With path "/p", lat 37.616, lon -77.636 and 3 days, the result is
    // "/p?&lat=37.616&lon=-77.636&format=24+hourly&startDate=<today>&numDays=3".
    uri.append('?');
    uri.append("&lat=").append(station.latitude);
    uri.append("&lon=").append(station.longitude);
    uri.append("&format=24+hourly");
    uri.append("&startDate=").append(startDate);
    uri.append("&numDays=").append(numDays);
    
    XElem dwml;
    try
    {
      // Only an IOException is wrapped in a BajaException; any other exception from FeedReader
      // propagates unchanged.
      dwml = FeedReader.getFeed(host, uri.toString(), MAX_REDIRECTS, false);
    }
    catch (IOException e) 
    { 
      throw new BajaException("Unable to get NWS Forecast feed", e); 
    }
    
    // A root element named error is turned into an NwsException. Its message is the text of
    // pre/problem if present, otherwise the text of pre, otherwise no message.
    if (dwml.name().equals("error"))
    {
      XElem err = dwml.elem("pre");
      if (err != null)
      {
        XElem prob = err.elem("problem");
        if (prob != null)
        {
          XText text = prob.text();
          if (text != null) throw new NwsException(text.toString());
        }
      }
      
      if (err != null)
      {
        XText text = err.text();
        if (text != null) throw new NwsException(text.toString());
      }
      
      throw new NwsException();
    }
    else return dwml.elem("data");   
  }
  
  public BForecast[] getForecast(NwsStationList.Station station, int numDays) throws Exception
  {
    XElem dwml = getFeed(station, numDays);
    BForecast[] forecast = parseDwml(dwml);
    
    for(BForecast day : forecast) day.setSun(day.getDate(), station.latitude, station.longitude);
    
    return forecast;
  }
  
  /**
   * Being a non-static inner class, it can only be created with an enclosing reader, as getFeed
   * does.
   */
  public class NwsException extends Exception
  {
    public NwsException(String message) { super(message); } 
    public NwsException() { }
  }
  
  private BForecast[] parseDwml(XElem dwml)
  {
    // Each series starts empty, so a missing element leaves length 0. For example, a feed with no
    // minimum temperatures yields zero forecasts.
    BStatusNumeric[] high = new BStatusNumeric[0];
    BStatusNumeric[] low  = new BStatusNumeric[0];
    BStatusNumeric[] cop  = new BStatusNumeric[0];
    BStatusString[] sum   = new BStatusString[0];
    
    XElem[] elems = null;
    XElem[] children = dwml.elems();
    // If several parameters children exist, the last one supplies the elements.
    for(XElem child : children) if (child.name().equals("parameters")) elems = child.elems();
    for(XElem elem : elems)
    {
      if (elem.name().equals("temperature"))
      {
        // A temperature element with no type, or any type other than maximum or minimum, is
        // ignored.
        String type = elem.get("type", "");
        if (type.equals("maximum")) high = parseTemp(elem);
        else if (type.equals("minimum")) low = parseTemp(elem);
      }
      else if (elem.name().equals("probability-of-precipitation"))
      {
        cop = parseCop(elem);
      }
      else if (elem.name().equals("weather"))
      {
        sum = parseSummary(elem);
      }
    }

    BAbsTime day = BAbsTime.now();
    // The day count is the shorter temperature series. For example, 3 highs and 2 lows give 2
    // forecasts.
    BForecast[] forecast = new BForecast[Math.min(high.length, low.length)];
    for(int i=0; i<forecast.length; ++i)
    {
      BForecast f = forecast[i] = new BForecast();
      f.setLastUpdate(BAbsTime.now());
      f.setDate(day);
      f.setHigh(high[i]);
      f.setLow(low[i]);
      f.setPrecipChance(cop[i]);

      // Without a weather element, every day gets the summary "Unknown" and the unknown state.
      // Otherwise the state comes from BWeatherState.make on that day's summary text.
      if (sum.length > 0)
      {
        BWeatherState state = BWeatherState.make(sum[i].getValue());
        f.setWeatherSummary(sum[i]);
        f.setState(new BStatusEnum(state));
      }
      else
      {
        f.setWeatherSummary(new BStatusString("Unknown"));
        f.setState(new BStatusEnum(BWeatherState.unknown));
      }
      
      // Dates step forward one day from now, so index 0 is today.
      day = day.nextDay();
    }

    return forecast;
  }
  
  /**
   * Parse the temperature data for the forecast. 
   */
  private static BStatusNumeric[] parseTemp(XElem elem)
  {
    // Value children are read in document order. A value that fails to parse, such as an empty
    // one, becomes 0 with null status, so positions stay aligned with the other series.
    ArrayList<String> vals = new ArrayList<String>();
    
    XElem[] children = elem.elems();
    for(XElem child : children)
    {
      if (child.name().equals("value")) vals.add(child.string());
    }

    BStatusNumeric[] temps = new BStatusNumeric[vals.size()];
    for(int i=0; i<temps.length; ++i) 
    {
      try { temps[i] = new BStatusNumeric(Float.parseFloat(vals.get(i)));  }
      catch (Exception e) { temps[i] = new BStatusNumeric(0, BStatus.nullStatus); } 
    }
    
    return temps;
  }

  /**
   * Parse the probability of precipitation data for the forecast. The NWS data returns 24 hours worth of data in 12-hour segments 
   * which need to be averaged together. 
   */
  private static BStatusNumeric[] parseCop(XElem elem)
  {
    ArrayList<String> vals = new ArrayList<String>();
    
    XElem[] children = elem.elems();
    for(XElem child : children)
    {
      if (child.name().equals("value")) vals.add(child.string());
    }

    BStatusNumeric[] cop = new BStatusNumeric[vals.size()];
    int i = 0;
    // Values are read in pairs because j advances twice per pass. Values 20, 40, 15, 20 give
    // cop[0]=30 and cop[1]=17, since the int cast truncates 17.5. With an odd count, the last
    // lookup fails and gives 0 with null status.
    for(int j=0; j<cop.length; ++j) 
    {
      try
      {
        int day   = Integer.parseInt(vals.get(j++));
        int night = Integer.parseInt(vals.get(j));
        cop[i] = new BStatusNumeric((int)(((double)day + night) / 2.0));
      }
      catch (Exception e) { cop[i] = new BStatusNumeric(0, BStatus.nullStatus); } 
      ++i;
    }
    
    return cop;
  }

  /**
   * Parse the weather summary data for the forecast. 
   */
  private static BStatusString[] parseSummary(XElem elem)
  {
    ArrayList<BStatusString> vals = new ArrayList<BStatusString>();
    
    XElem[] children = elem.elems();
    for(XElem child : children)
    {
      // One entry per weather-conditions element, in order. A missing weather-summary attribute
      // gives an empty string with null status.
      if (child.name().equals("weather-conditions")) 
      {
        String summary = child.get("weather-summary", null);
        if (summary != null) vals.add(new BStatusString(summary));
        else vals.add(new BStatusString("", BStatus.nullStatus));
      }
    }

    return vals.toArray(new BStatusString[vals.size()]);
  }

  /**
   * Test driver
   */
  public static void main(String[] args) throws Exception
  {
    NwsStationList.Station station = new NwsStationList.Station();
    station.latitude = 37.616;
    station.longitude = -77.636;
    int days = 3;
    
    // Exactly three arguments override latitude, longitude and day count; any other count keeps
    // the defaults.
    if (args.length == 3)
    {
      station.latitude  = Double.parseDouble(args[0]);
      station.longitude = Double.parseDouble(args[1]);
      days = Integer.parseInt(args[2]);
    }
    
    // A fresh provider is used, so the request goes to its default server and path.
    NwsForecastReader reader = new NwsForecastReader(new BNwsWeatherProvider());
    BForecast[] f = reader.getForecast(station, days);
    for(BForecast forecast : f)
    {
      System.out.println("");
      System.out.println(forecast.getDate());
      System.out.println("  high: " + forecast.getHigh());
      System.out.println("   low: " + forecast.getLow());
      System.out.println("   cop: " + forecast.getPrecipChance());
      System.out.println("   sum: " + forecast.getWeatherSummary());
    }
  }

  private static final Logger log = Logger.getLogger("weather");
  private static final int MAX_REDIRECTS = 5; 
  BNwsWeatherProvider provider;
}
