package com.braroria.messagequeue;

/**
 * A stream factory wrapping a base factory, which can be swapped, for example after the device
 * was reprovisioned.
 */
public interface IContainerFactory extends IMessageStreamFactory {
  public void setBaseFactory(IMessageStreamFactory baseFactory);
}
