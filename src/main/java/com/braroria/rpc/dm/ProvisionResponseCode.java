package com.braroria.rpc.dm;

import org.apache.thrift.TEnum;

/**
 * ProvisionResponse codes. Failures are negative; the app itself answers -4 when the
 * provisioning server cannot be reached.
 */
public enum ProvisionResponseCode implements TEnum {
  SUCCESS(0),
  INVALID_REQUEST(-1),
  DEVICE_ERROR(-2),
  SERVER_ERROR(-3),
  PROVISIONING_SERVER_UNREACHABLE(-4);

  private final int value;

  private ProvisionResponseCode(int value) {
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
  public static ProvisionResponseCode findByValue(int value) { 
    switch (value) {
      case 0:
        return SUCCESS;
      case -1:
        return INVALID_REQUEST;
      case -2:
        return DEVICE_ERROR;
      case -3:
        return SERVER_ERROR;
      case -4:
        return PROVISIONING_SERVER_UNREACHABLE;
      default:
        return null;
    }
  }
}
