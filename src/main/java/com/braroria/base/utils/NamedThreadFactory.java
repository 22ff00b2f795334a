package com.braroria.base.utils;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

  public static final boolean MAKE_DAEMON = true;
  public static final boolean NOT_DAEMON = false;
  
  private ThreadGroup mGroup;
  private boolean mShouldBeDaemon;

  public NamedThreadFactory(String threadGroupName, boolean shouldBeDaemon) {
    mGroup = new ThreadGroup(threadGroupName);
    // ThreadGroup.setDaemon only controls whether the group is destroyed after its last thread
    // ends, so the group is kept alive. Each thread's own daemon flag is set in newThread.
    mGroup.setDaemon(false);
    mShouldBeDaemon = shouldBeDaemon;
  }

  @Override
  public Thread newThread(Runnable runnable) {

    Thread thread = new Thread(mGroup, runnable);
    thread.setDaemon(mShouldBeDaemon);
    return thread;
  }

}
