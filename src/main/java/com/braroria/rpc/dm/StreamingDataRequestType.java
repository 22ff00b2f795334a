package com.braroria.rpc.dm;

import org.apache.thrift.TEnum;

/**
 * What a streaming request asks for.
 */
public enum StreamingDataRequestType implements TEnum {
  GET_APK(0);

  private final int value;

  private StreamingDataRequestType(int value) {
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
  public static StreamingDataRequestType findByValue(int value) { 
    switch (value) {
      case 0:
        return GET_APK;
      default:
        return null;
    }
  }
}
