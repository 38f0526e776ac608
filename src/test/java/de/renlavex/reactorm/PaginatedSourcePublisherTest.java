/*
 * Checks PaginatedSourcePublisher against a page source that serves the integers 0 to size-1 and
 * records each offset and limit it is asked for. A Recorder subscriber collects items and terminal
 * signals. Passing Runnable::run as the executor makes delivery finish before subscribe returns,
 * so the test can assert at once. Passing tasks::add defers every task until the test drains the
 * queue, which fixes how several subscribers interleave. A real pool checks ordering across
 * threads.
 */
package de.renlavex.reactorm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiFunction;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public class PaginatedSourcePublisherTest
{
  /**
   * Thread-safe lists, because the pooled test fetches pages on other threads; JUnit makes a fresh
   * test instance for each test method, so each test starts with empty lists.
   */
  private final List<Long> offsets = new CopyOnWriteArrayList<>();
  private final List<Long> limits = new CopyOnWriteArrayList<>();


  /** Serves the items 0 .. size-1 page by page and records each page asked. */
  private BiFunction<Long, Long, List<Integer>> source(int size)
  {
    return (offset, limit) ->
    {
      offsets.add(offset);
      limits.add(limit);
      // Clamped like the example: with size 57, offset 50 and limit 10 give 50 to 56, seven items,
      // and offset 60 gives an empty list.
      return IntStream.range((int)Math.min(offset, size), (int)Math.min(offset + limit, size)).boxed().toList();
    };
  }

  private static List<Integer> range(int size)
  {
    return IntStream.range(0, size).boxed().toList();
  }

  /** Requests batch items on subscription and again after each batch received (none if batch is 0). */
  static class Recorder implements Subscriber<Integer>
  {
    /**
     * Read by the test thread while onNext may run on pool threads.
     */
    final List<Integer> items = new CopyOnWriteArrayList<>();
    final CountDownLatch done = new CountDownLatch(1);
    final long batch;
    Subscription subscription;
    /**
     * Counted rather than flagged, so tests can check that onComplete came exactly once.
     */
    volatile int completions;
    volatile Throwable error;

    Recorder(long batch)
    {
      this.batch = batch;
    }

    @Override
    public void onSubscribe(Subscription subscription)
    {
      this.subscription = subscription;
      if (batch > 0)
        subscription.request(batch);
    }

    @Override
    public void onNext(Integer item)
    {
      items.add(item);
      // With batch 30, the recorder asks for 30 on subscribe and again after items 30, 60 and so
      // on.
      if (batch > 0 && items.size() % batch == 0)
        subscription.request(batch);
    }

    @Override
    public void onError(Throwable error)
    {
      this.error = error;
      done.countDown();
    }

    @Override
    public void onComplete()
    {
      completions++;
      done.countDown();
    }

    void await() throws InterruptedException
    {
      // Fails the test if neither terminal signal arrives within 10 seconds.
      assertTrue(done.await(10, TimeUnit.SECONDS), "no onComplete or onError in time");
    }
  }


  @Test
  public void deliversEveryPageInOrderThenCompletes()
  {
    Recorder recorder = new Recorder(30);
    new PaginatedSourcePublisher<>(Runnable::run, source(250)).subscribe(recorder);

    assertEquals(range(250), recorder.items);
    assertEquals(1, recorder.completions);
    assertEquals(null, recorder.error);
    // Three fetches for 250 items at 0, 100 and 200: the test expects pages of 100 by default and
    // no fetch after the short last page.
    assertEquals(List.of(0L, 100L, 200L), offsets);
  }

  @Test
  public void deliversOnlyWhatWasRequested()
  {
    // Batch 0 asks for nothing on subscribe, so the only demand comes from the calls below.
    Recorder recorder = new Recorder(0);
    new PaginatedSourcePublisher<>(Runnable::run, source(250)).subscribe(recorder);

    recorder.subscription.request(5);
    assertEquals(range(5), recorder.items);
    recorder.subscription.request(7);
    // Demand adds up: 5 then 7 more gives items 0 to 11.
    assertEquals(range(12), recorder.items);
    assertEquals(0, recorder.completions);
  }

  @Test
  public void asksPagesBetweenMinAndMax() throws InterruptedException
  {
    Recorder recorder = new Recorder(0);
    // This constructor takes no executor, so the test waits for the terminal signal instead of
    // asserting at once.
    new PaginatedSourcePublisher<>(source(57), 5, 10, 2).subscribe(recorder);

    recorder.subscription.request(3);
    recorder.subscription.request(Long.MAX_VALUE);
    recorder.await();

    assertEquals(range(57), recorder.items);
    // Every page asked for must lie between the two bounds given, 5 and 10.
    assertTrue(limits.stream().allMatch(limit -> limit >= 5 && limit <= 10), "limits: " + limits);
  }

  @Test
  public void refusesBadPageSizes()
  {
    // Refused in turn: a minimum of 0, a maximum of 0, a third argument of -1, and a third
    // argument of 6, which exceeds the minimum of 5.
    assertThrows(IllegalArgumentException.class, () -> new PaginatedSourcePublisher<>(source(1), 0, 10, 2));
    assertThrows(IllegalArgumentException.class, () -> new PaginatedSourcePublisher<>(source(1), 5, 0, 0));
    assertThrows(IllegalArgumentException.class, () -> new PaginatedSourcePublisher<>(source(1), 5, 10, -1));
    assertThrows(IllegalArgumentException.class, () -> new PaginatedSourcePublisher<>(source(1), 5, 10, 6));
  }

  @Test
  public void signalsErrors()
  {
    RuntimeException failure = new IllegalStateException("source down");
    Recorder broken = new Recorder(10);
    // The source fails on its first fetch, and the very same exception object must reach onError.
    new PaginatedSourcePublisher<Integer>(Runnable::run, (offset, limit) -> { throw failure; }).subscribe(broken);
    assertSame(failure, broken.error);

    Recorder zero = new Recorder(0);
    new PaginatedSourcePublisher<>(Runnable::run, source(250)).subscribe(zero);
    // A request of 0 must not throw to the caller; it must be reported through onError as
    // IllegalArgumentException.
    zero.subscription.request(0);
    assertInstanceOf(IllegalArgumentException.class, zero.error);

    Recorder throwing = new Recorder(10)
    {
      @Override
      public void onNext(Integer item)
      {
        throw new UnsupportedOperationException("subscriber broken");
      }
    };
    new PaginatedSourcePublisher<>(Runnable::run, source(250)).subscribe(throwing);
    // An exception thrown by onNext must come back to that subscriber's onError.
    assertInstanceOf(UnsupportedOperationException.class, throwing.error);

    // Two subscribers whose onNext throws: the first error ends the stream for both
    Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    // Nothing runs until the loop below drains the queue, so both subscribers are attached before
    // any item is sent.
    PaginatedSourcePublisher<Integer> shared = new PaginatedSourcePublisher<>(tasks::add, source(250));
    List<Recorder> failing = Stream.<Recorder>generate(() -> new Recorder(10)
    {
      @Override
      public void onNext(Integer item)
      {
        items.add(item);
        throw new UnsupportedOperationException("subscriber broken");
      }
    }).limit(2).toList();
    failing.forEach(shared::subscribe);
    // Keeps polling until the queue is empty, so tasks queued while draining also run.
    for (Runnable task = tasks.poll(); task != null; task = tasks.poll())
      task.run();
    assertInstanceOf(UnsupportedOperationException.class, failing.get(0).error);
    assertSame(failing.get(0).error, failing.get(1).error);
    // Only item 0 was sent in all, because the first exception ended the stream for both
    // subscribers.
    assertEquals(List.of(0), Stream.concat(failing.get(0).items.stream(), failing.get(1).items.stream()).toList());
  }

  @Test
  public void ignoresRequestsAfterCancel()
  {
    Recorder recorder = new Recorder(0);
    PaginatedSourcePublisher<Integer> publisher = new PaginatedSourcePublisher<>(Runnable::run, source(250));
    publisher.subscribe(recorder);
    // Delivered inline, so items 0 and 1 are already recorded here.
    recorder.subscription.request(2);

    recorder.subscription.cancel();
    recorder.subscription.request(5);

    // After cancel the subscriber must be gone and the later request(5) must deliver nothing.
    assertFalse(publisher.isSubscribed(recorder));
    assertEquals(range(2), recorder.items);

    // Two subscribers cancel from within onNext, a third one goes on
    Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    PaginatedSourcePublisher<Integer> shared = new PaginatedSourcePublisher<>(tasks::add, source(250));
    List<Recorder> leaving = Stream.<Recorder>generate(() -> new Recorder(10)
    {
      @Override
      public void onNext(Integer item)
      {
        items.add(item);
        // Cancels from inside onNext, after its third item.
        if (items.size() == 3)
          subscription.cancel();
      }
    }).limit(2).toList();
    leaving.forEach(shared::subscribe);
    Recorder staying = new Recorder(5);
    shared.subscribe(staying);
    for (Runnable task = tasks.poll(); task != null; task = tasks.poll())
      task.run();
    // 250 - 3 - 3 = 244: items go to one subscriber each, so the one that stays gets everything
    // the leaving two did not.
    assertEquals(List.of(3, 3, 244), Stream.of(leaving.get(0), leaving.get(1), staying).map(r -> r.items.size()).toList());
    assertEquals(1, staying.completions);
  }

  @Test
  public void sharesItemsAmongSubscribers()
  {
    Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    PaginatedSourcePublisher<Integer> publisher = new PaginatedSourcePublisher<>(tasks::add, source(250));
    Recorder first = new Recorder(1);
    Recorder second = new Recorder(1);
    publisher.subscribe(first);
    publisher.subscribe(second);
    for (Runnable task = tasks.poll(); task != null; task = tasks.poll())
      task.run();

    // Each item goes to exactly one subscriber, so the two lists together hold 0 to 249 with none
    // repeated.
    assertEquals(range(250), Stream.concat(first.items.stream(), second.items.stream()).sorted().toList());
    // With demand of one at a time, neither subscriber may be starved.
    assertFalse(first.items.isEmpty() || second.items.isEmpty());
    assertEquals(1, first.completions);
    assertEquals(1, second.completions);
  }

  @Test
  public void keepsOrderOnAnyExecutor() throws InterruptedException
  {
    // Daemon threads: a page fetched ahead may still be on its way when the test ends
    ExecutorService pool = Executors.newWorkStealingPool(4);
    BiFunction<Long, Long, List<Integer>> items = source(500);
    // The first page is slow: a later page would overtake it if fetches ran side by side
    BiFunction<Long, Long, List<Integer>> slowStart = (offset, limit) ->
    {
      // Only the first page waits, for 100 ms.
      if (offset == 0)
        LockSupport.parkNanos(100_000_000);
      return items.apply(offset, limit);
    };
    Recorder pooled = new Recorder(7);
    // The pool may run tasks on any of its threads, yet items must still arrive in order.
    new PaginatedSourcePublisher<>(pool, slowStart, 5, 10, 2).subscribe(pooled);
    Recorder single = new Recorder(30);
    // Uses the constructor without an executor, alongside the pooled stream.
    new PaginatedSourcePublisher<>(source(250)).subscribe(single);

    pooled.await();
    single.await();
    // The slow first page still comes before all later pages.
    assertEquals(range(500), pooled.items);
    assertEquals(range(250), single.items);
  }
}
