package com.braroria.messagequeue;

/**
 * Stopwatch over System.nanoTime, started at construction and restarted by reset().
 */
public class Clock {
  private long mStart;

  public Clock() {
    reset();
  }

  public void reset() {
    mStart = System.nanoTime();
  }

  /**
   * Nanoseconds since the last reset.
   */
  public long elapsed() {
    return System.nanoTime() - mStart;
  }

  public long elapsedMillis() {
    return elapsed() / 1000000L;
  }
}
