package com.braroria.base.utils;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

  public static final boolean MAKE_DAEMON = true;
  public static final boolean NOT_DAEMON = false;
  
  private ThreadGroup mGroup;

  public NamedThreadFactory(String threadGroupName, boolean shouldBeDaemon) {
    mGroup = new ThreadGroup(threadGroupName);
    // ThreadGroup.setDaemon only controls whether the group is destroyed after its last thread
    // ends. Each thread's own daemon flag comes from the thread calling newThread.
    mGroup.setDaemon(shouldBeDaemon);
  }

  @Override
  public Thread newThread(Runnable runnable) {

    return new Thread(mGroup, runnable);
  }

}
