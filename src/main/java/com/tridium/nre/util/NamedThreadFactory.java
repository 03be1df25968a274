package com.tridium.nre.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * NamedThreadFactory makes daemon threads named after the factory and numbered,
 * such as "Worker-1".
 */
public class NamedThreadFactory
  implements ThreadFactory
{
  /**
   * Make a factory whose threads take the given name.
   */
  public NamedThreadFactory(String name)
  {
    this.name = name;
  }

  /**
   * Make a new daemon thread to run r.
   */
  @Override
  public Thread newThread(Runnable r)
  {
    // Numbers start at 1 and each factory counts on its own, so two factories both named Worker
    // each make a Worker-1.
    Thread t = new Thread(r, name + "-" + count.incrementAndGet());
    // Daemon threads do not keep the VM alive at exit.
    t.setDaemon(true);
    return t;
  }

  private final String name;
  private final AtomicInteger count = new AtomicInteger();
}
