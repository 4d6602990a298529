package com.veltadex.juvenile.client.model;

/**
 * Reply to data/statistics. The caller only waits for it to arrive and reads no keys from it.
 */
public class StatisticsResult {
}
