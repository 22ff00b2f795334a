package com.braroria.rpc.dm;

import org.apache.thrift.TEnum;

/**
 * Which activation an activation ping reports.
 */
public enum ActivationType implements TEnum {
  DEVICE_ACTIVATION(0),
  API_ACTIVATION(1),
  NQ_ACTIVATION(2);

  private final int value;

  private ActivationType(int value) {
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
  public static ActivationType findByValue(int value) { 
    switch (value) {
      case 0:
        return DEVICE_ACTIVATION;
      case 1:
        return API_ACTIVATION;
      case 2:
        return NQ_ACTIVATION;
      default:
        return null;
    }
  }
}
