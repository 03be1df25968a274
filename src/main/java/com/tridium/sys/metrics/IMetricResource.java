package com.tridium.sys.metrics;

/**
 * IMetricResource is a marker interface for metric resources.
 *
 */
public interface IMetricResource
{
}
