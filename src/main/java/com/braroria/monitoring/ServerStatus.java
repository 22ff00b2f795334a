package com.braroria.monitoring;

import org.apache.thrift.TEnum;

/**
 * These numbers are the wire values. Changing one changes how stored or peer-sent statuses are
 * read, and unknown numbers map to null.
 */
public enum ServerStatus implements TEnum {
  OK(0),
  DOWN(1),
  LAMEDUCK(2),
  STOPPED(3),
  WARNING(4);

  private final int value;

  private ServerStatus(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  @Override
  public int getValue() {
    return value;
  }

  /**
   * Find the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static ServerStatus findByValue(int value) { 
    switch (value) {
      case 0:
        return OK;
      case 1:
        return DOWN;
      case 2:
        return LAMEDUCK;
      case 3:
        return STOPPED;
      case 4:
        return WARNING;
      default:
        return null;
    }
  }
}
