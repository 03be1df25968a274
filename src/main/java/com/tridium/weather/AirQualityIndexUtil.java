/*
 * Converts between an integer air quality index and an ozone or PM2.5 concentration using one
 * fixed breakpoint table per pollutant. The four public methods each pick a table and pass it to
 * one of two private helpers. A helper finds the row whose closed range holds the input and
 * interpolates linearly into that row's other pair of columns. Input that falls in no row throws
 * InvalidParameterException.
 */
package com.tridium.weather;

import java.security.InvalidParameterException;

/**
 * Converts between air quality index values and pollutant concentrations
 * by linear interpolation within breakpoint tables.
 */
public class AirQualityIndexUtil {

  public static double aqiToOzoneConcentration(int o3Aqi) {
    return aqiToConcentration(O3, o3Aqi);
  }

  public static int ozoneConcentrationToAqi(double O3Concentration) {
    return concentrationToAqi(O3, O3Concentration);
  }

  /**
   * Each row is {concentration low, concentration high, AQI low, AQI high}, and rows run in
   * ascending order. Both helpers read the columns by these fixed indices.
   */
  private static final double[][] O3 = new double[][] {
                              /*   Concentration         AQI         */
                              /*    Low    High   Low   High        */
                              /* */{   0.000, 0.059,   0,  50 },
                              /* */{   0.060, 0.075,  51, 100 },
                              /* */{   0.076, 0.095, 101, 150 },
                              /* */{   0.096, 0.115, 151, 200 },
                              /* */{   0.116, 0.404, 201, 300 },
                              /* */{   0.405, 0.504, 301, 400 },
                              /* */{   0.505, 0.604, 401, 500 },
                     };

  public static double aqiToParticulateConcentration(int pmAqi) {
    return aqiToConcentration(PM25, pmAqi);
  }

  public static int particulateConcentrationToAqi(double pmConcentration) {
    return concentrationToAqi(PM25, pmConcentration);
  }

  private static final double[][] PM25 = new double[][] {
                              /*   Concentration           AQI         */
                              /*    Low    High   Low   High        */
                              /* */{   0.0,   15.4,   0,  50 },
                              /* */{  15.5,   40.4,  51, 100 },
                              /* */{  40.5,   65.4, 101, 150 },
                              /* */{  65.5,  150.4, 151, 200 },
                              /* */{ 150.5,  250.4, 201, 300 },
                              /* */{ 250.5,  350.4, 301, 400 },
                              /* */{ 350.5,  500.4, 401, 500 },
                     };

  private static double aqiToConcentration(double[][]conv, int aqi) {
    for(int i=0; i<conv.length; i++) {
      double aqiLow = conv[i][2];
      double aqiHigh = conv[i][3];
      if (aqi >= aqiLow && aqi <= aqiHigh){
        double concentrationLow = conv[i][0];
        double concentrationHigh = conv[i][1];
        // Example with PM25 and AQI 25: the first row matches, giving 0.0 + 25 * (15.4 / 50) =
        // 7.7.
        return concentrationLow + (aqi - aqiLow) * ((concentrationHigh - concentrationLow) / (aqiHigh - aqiLow));
      }
    }
    // Reached for any AQI below 0 or above 500, since no row covers it.
    throw new InvalidParameterException("Invalid AQI value: "+aqi);
  }

  private static int concentrationToAqi(double[][]conv, double concentration) {
    for(int i=0; i<conv.length; i++) {
      double concentrationLow = conv[i][0];
      double concentrationHigh = conv[i][1];
      // A value between one row's high and the next row's low, such as 15.45 in PM25, matches no
      // row and falls through to the exception.
      if(concentration >= concentrationLow && concentration <= concentrationHigh){
        double aqiLow = conv[i][2];
        double aqiHigh = conv[i][3];
        // Math.ceil rounds any fraction up: ozone 0.0675 gives 49 * (0.0075 / 0.015) + 51 = 75.5,
        // which is returned as 76.
        return (int) Math.ceil((aqiHigh - aqiLow) * ((concentration - concentrationLow) / (concentrationHigh - concentrationLow)) + aqiLow);
      }
    }
    throw new InvalidParameterException("Invalid concentration value: "+concentration);
  }

}
