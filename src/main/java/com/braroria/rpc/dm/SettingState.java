package com.braroria.rpc.dm;

import org.apache.thrift.TEnum;

/**
 * State of a Setting. The values are also stored in the settings database, where rows migrated
 * from database version 5 read 0 (RECEIVED) from the empty state columns added later.
 */
public enum SettingState implements TEnum {
  RECEIVED(0),
  SUCCESS(1),
  FAILURE(2),
  NOT_SUPPORTED(3),
  IGNORE(4);

  private final int value;

  private SettingState(int value) {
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
  public static SettingState findByValue(int value) { 
    switch (value) {
      case 0:
        return RECEIVED;
      case 1:
        return SUCCESS;
      case 2:
        return FAILURE;
      case 3:
        return NOT_SUPPORTED;
      case 4:
        return IGNORE;
      default:
        return null;
    }
  }
}
