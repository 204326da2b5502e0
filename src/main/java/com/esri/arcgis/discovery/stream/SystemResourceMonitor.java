package com.esri.arcgis.discovery.stream;

import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

/**
 * Reads the machine's load: the CPU load averaged over the last samples, taken at most once a
 * second, so one busy moment refuses nobody; and the share of the heap in use.
 */
public class SystemResourceMonitor
{
  private static final int SAMPLES = 10;
  private final OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
  private final double[] samples = new double[SAMPLES];
  private int next;
  private long lastSample;

  public synchronized double getAverageCpuLoad()
  {
    long now = System.currentTimeMillis();
    // lastSample starts at 0, so the first call always takes a sample.
    if( now - lastSample >= 1000 )
    {
      lastSample = now;
      // getCpuLoad returns a negative value when the load is unavailable. Clamping counts that as
      // 0.
      samples[next] = Math.max(0, os.getCpuLoad());
      next = (next + 1) % SAMPLES;
    }
    double sum = 0;
    for( double sample: samples )
      sum += sample;
    // Always divides by SAMPLES, so the first seconds read low. One sample of 0.8 averages 0.08.
    return sum / SAMPLES;
  }

  /**
   * @return The heap in use, from 0 to 1.
   */
  public static double getMemoryUsage()
  {
    Runtime runtime = Runtime.getRuntime();
    // Measured against maxMemory, so 1 means the heap limit is reached. For example, 300 MB used
    // of 1 GB gives about 0.29.
    return (double) (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
  }
}
