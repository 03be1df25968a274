/*
 * Names sixteen kinds of weather as a frozen enum and maps free summary text to one of them. make
 * turns the text into lowercase words and walks the parallel tables BY and WORDS in order. The
 * first, most severe, state with a word that starts a word of the text wins. It gives unknown when
 * nothing matches.
 */
package javax.baja.weather;

import java.util.Locale;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The kind of weather, as read from a weather or advisory summary text
 * (for example "Partly Cloudy" or "Tornado Warning").
 */
public final class BWeatherState
  extends BFrozenEnum
{
  /**
   * Ordinals 0 to 15 are fixed by the frozen enum. UNKNOWN is last and is not in BY, so make
   * returns it only as the fallback.
   */
  public static final int CLEAR = 0;
  public static final int PARTLY_CLOUDY = 1;
  public static final int CLOUDY = 2;
  public static final int FOG = 3;
  public static final int HAZE = 4;
  public static final int WINDY = 5;
  public static final int RAIN = 6;
  public static final int FREEZING_RAIN = 7;
  public static final int SNOW = 8;
  public static final int THUNDERSTORM = 9;
  public static final int HOT = 10;
  public static final int COLD = 11;
  public static final int FLOOD = 12;
  public static final int HURRICANE = 13;
  public static final int TORNADO = 14;
  public static final int UNKNOWN = 15;

  /**
   * One shared instance per ordinal; the private constructor keeps these the only ones.
   */
  public static final BWeatherState clear = new BWeatherState(CLEAR);
  public static final BWeatherState partlyCloudy = new BWeatherState(PARTLY_CLOUDY);
  public static final BWeatherState cloudy = new BWeatherState(CLOUDY);
  public static final BWeatherState fog = new BWeatherState(FOG);
  public static final BWeatherState haze = new BWeatherState(HAZE);
  public static final BWeatherState windy = new BWeatherState(WINDY);
  public static final BWeatherState rain = new BWeatherState(RAIN);
  public static final BWeatherState freezingRain = new BWeatherState(FREEZING_RAIN);
  public static final BWeatherState snow = new BWeatherState(SNOW);
  public static final BWeatherState thunderstorm = new BWeatherState(THUNDERSTORM);
  public static final BWeatherState hot = new BWeatherState(HOT);
  public static final BWeatherState cold = new BWeatherState(COLD);
  public static final BWeatherState flood = new BWeatherState(FLOOD);
  public static final BWeatherState hurricane = new BWeatherState(HURRICANE);
  public static final BWeatherState tornado = new BWeatherState(TORNADO);
  public static final BWeatherState unknown = new BWeatherState(UNKNOWN);

  /**
   * The state a summary text describes: the first state of BY (most severe first) one of whose
   * WORDS begins a word of the text, ignoring case; unknown for null or unmatched text.
   */
  public static BWeatherState make(String summary)
  {
    if (summary == null) return unknown;
    // Runs of non-letters become one space and a space is put in front, so " " + word matches only
    // at the start of a word, including the first word. For example, "T-Storms Likely" becomes " t
    // storms likely" and matches "t storm".
    String s = " " + summary.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z]+", " ");
    // Order settles text that names several states. "Thunderstorms and Rain" gives thunderstorm,
    // not rain. "Partly Cloudy" matches "partly" before cloudy's "cloud" is tried.
    for (int i = 0; i < BY.length; ++i)
      for (String word : WORDS[i].split("\\|"))
        if (s.contains(" " + word)) return BY[i];
    return unknown;
  }

  /**
   * Index i of BY pairs with index i of WORDS, and each holds fifteen entries. A new state needs
   * an entry in both at the same place.
   */
  private static final BWeatherState[] BY =
  {
    tornado, hurricane, thunderstorm, freezingRain, snow, flood, rain, fog, haze, cold, hot,
    windy, partlyCloudy, cloudy, clear
  };

  /**
   * Each entry is split on "|". Every alternative is a word start, so "flurr" covers "flurries".
   * Phrases such as "air quality" match because the spaces in the text are normalized.
   */
  private static final String[] WORDS =
  {
    "tornado|funnel",
    "hurricane|tropical|typhoon",
    "thunder|t storm|tstm",
    "freezing|sleet|ice|hail",
    "snow|blizzard|flurr|winter",
    "flood",
    "rain|shower|drizzle",
    "fog|mist",
    "haze|smoke|dust|sand|air quality",
    "cold|chill|frost|freeze",
    "heat|hot",
    "wind|breez|gale",
    "partly|mostly sunny|few clouds|scattered clouds",
    "cloud|overcast",
    "clear|fair|sunny"
  };

  private BWeatherState(int ordinal)
  {
    super(ordinal);
  }

  public static final BWeatherState DEFAULT = clear;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeatherState.class);
}
