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
  /** The task that runs now, if any, at the head, then those that wait */
  private final Queue<Runnable> tasks = new ArrayDeque<>();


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
      LOG.debug("{}: {} task(s) running or waiting", this, tasks.size());
      // More than one means a runHead is already scheduled or running, and it will reach this
      // task.
      if (tasks.size() > 1)
        return;
    }
    // Outside the lock, so an inline executor does not run the task while holding it.
    executor.execute(this::runHead);
  }

  private void runHead()
  {
    Runnable task;
    synchronized (tasks)
    {
      // Peek, not poll: the running task stays queued so new arrivals see a size above one.
      task = tasks.peek();
    }
    try
    {
      task.run();
    }
    finally
    {
      boolean waiting;
      synchronized (tasks)
      {
        tasks.remove();
        waiting = !tasks.isEmpty();
      }
      if (waiting)
        executor.execute(this::runHead);
    }
  }
}
