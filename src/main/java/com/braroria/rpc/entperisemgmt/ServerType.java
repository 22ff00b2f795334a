package com.braroria.rpc.entperisemgmt;

import org.apache.thrift.TEnum;

/**
 * The numbers 0 to 2 are what goes on the wire, so existing values must keep their numbers.
 */
public enum ServerType implements TEnum {
  NORMAL(0),
  MULTI_TENANT(1),
  CONSUMER(2);

  private final int value;

  private ServerType(int value) {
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
  public static ServerType findByValue(int value) { 
    // Returns null for values outside 0 to 2, so callers must handle null.
    switch (value) {
      case 0:
        return NORMAL;
      case 1:
        return MULTI_TENANT;
      case 2:
        return CONSUMER;
      default:
        return null;
    }
  }
}
