package com.braroria.rpc.dm;

import org.apache.thrift.TEnum;

/**
 * Outcome of a streaming request.
 */
public enum StreamingDataState implements TEnum {
  OK(0),
  ERR_INVALID_APK(1);

  private final int value;

  private StreamingDataState(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value.
   */
  @Override
  public int getValue() {
    return value;
  }

  /**
   * Find the enum type by its integer value.
   * @return null if the value is not found.
   */
  public static StreamingDataState findByValue(int value) { 
    switch (value) {
      case 0:
        return OK;
      case 1:
        return ERR_INVALID_APK;
      default:
        return null;
    }
  }
}
