package com.braroria.messagequeue;

/**
 * Opens streams to a message router.
 */
public interface IMessageStreamFactory {
  /**
   * Returns a new open stream, or null on failure. A null config means the factory's default.
   */
  public IMessageQueueStream newMessageStream(RoutingConfig config);

  /**
   * The factory that wraps this one; it is handed to the SSL exception handler.
   */
  public void setContainerFactory(IContainerFactory containerFactory);
}
