/*
 * Checks conversions between air quality index values and particulate and ozone concentrations,
 * both ways, and rejection of out-of-range input.
 */
package com.tridium.weather;

import static org.junit.jupiter.api.Assertions.*;

import java.security.InvalidParameterException;

import org.junit.jupiter.api.Test;

/**
 * J38: air-quality conversions between AQI and concentrations.
 */
public class AirQualityIndexUtilTest
{
  @Test
  public void convertsBothWays()
  {
    assertEquals(80, AirQualityIndexUtil.particulateConcentrationToAqi(30.0));
    assertEquals(27.70, AirQualityIndexUtil.aqiToParticulateConcentration(75), 0.01);
    assertEquals(0.06, AirQualityIndexUtil.aqiToOzoneConcentration(51), 1e-9);
    // Inputs the conversions refuse throw InvalidParameterException: an index of 501 for ozone,
    // and a particulate concentration of 15.45.
    assertThrows(InvalidParameterException.class, () -> AirQualityIndexUtil.aqiToOzoneConcentration(501));
    assertThrows(InvalidParameterException.class, () -> AirQualityIndexUtil.particulateConcentrationToAqi(15.45));
  }
}
