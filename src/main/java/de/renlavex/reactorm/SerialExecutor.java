package de.renlavex.reactorm;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the tasks handed to it on the wrapped executor one at a time, in the
 * order they were handed in: the next starts when the one before has ended,
 * also when it threw.
 */
class SerialExecutor implements Executor
{
  public final static Logger LOG = LoggerFactory.getLogger(SerialExecutor.class);


  private final Executor executor;
  private final Queue<Runnable> tasks = new ArrayDeque<>();
  private boolean active = false;


  SerialExecutor(Executor executor)
  {
    this.executor = executor;
  }


  @Override
  public void execute(Runnable task)
  {
    synchronized (tasks)
    {
      tasks.add(task);
      LOG.debug("{}: {} task(s) waiting", this, tasks.size());
      if (active)
        return;
      active = true;
    }
    executor.execute(this::next);
  }

  private void next()
  {
    Runnable task;
    synchronized (tasks)
    {
      task = tasks.poll();
      active = task != null;
    }
    if (task == null)
      return;
    try
    {
      task.run();
    }
    finally
    {
      executor.execute(this::next);
    }
  }
}
