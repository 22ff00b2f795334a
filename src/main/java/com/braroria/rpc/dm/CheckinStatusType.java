package com.braroria.rpc.dm;

import org.apache.thrift.TEnum;

/**
 * Outcome carried in a CheckinMessage.
 */
public enum CheckinStatusType implements TEnum {
  CHECKIN_SUCCESS(0),
  CHECKIN_FAILED(1),
  CHECKIN_NOT_AUTHORIZED(2);

  private final int value;

  private CheckinStatusType(int value) {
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
  public static CheckinStatusType findByValue(int value) { 
    switch (value) {
      case 0:
        return CHECKIN_SUCCESS;
      case 1:
        return CHECKIN_FAILED;
      case 2:
        return CHECKIN_NOT_AUTHORIZED;
      default:
        return null;
    }
  }
}
