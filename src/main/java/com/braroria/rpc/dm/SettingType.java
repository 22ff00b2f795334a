package com.braroria.rpc.dm;

import org.apache.thrift.TEnum;

/**
 * Kind of a Setting. The values are also stored in the settings database.
 */
public enum SettingType implements TEnum {
  DEVICE_STATUS(0),
  DEVICE_ALERT(1),
  POLICY(2),
  POLICY_COMMAND(3);

  private final int value;

  private SettingType(int value) {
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
  public static SettingType findByValue(int value) { 
    switch (value) {
      case 0:
        return DEVICE_STATUS;
      case 1:
        return DEVICE_ALERT;
      case 2:
        return POLICY;
      case 3:
        return POLICY_COMMAND;
      default:
        return null;
    }
  }
}
