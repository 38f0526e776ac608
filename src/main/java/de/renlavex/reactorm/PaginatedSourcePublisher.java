/*
 * Publishes items from a paging source function to any number of subscribers, and fetches pages
 * through the executor as demand grows. The function gets an offset and a page length and returns
 * a list. A list shorter than asked for marks the source as exhausted. Fetched items wait in a
 * shared queue, and publish() hands them out one at a time to the subscribers that still have
 * demand, so each item reaches only one subscriber. Once the queue is drained, publish() completes
 * every subscriber, schedules the next fetch or does nothing. Each fetch calls publish() again
 * when it ends, and an error ends every subscription with onError.
 */
package de.renlavex.reactorm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiFunction;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaginatedSourcePublisher<T> implements Publisher<T>
{
  public final static Logger LOG = LoggerFactory.getLogger(PaginatedSourcePublisher.class);

  public final static int DEFAULT_MAX = 100;
  public final static int DEFAULT_MIN = 100;
  public final static int DEFAULT_FILL = 20;


  private final Executor executor;
  private final BiFunction<Long, Long, List<T>> function;
  /**
   * Smallest page length to fetch: a fetch asks for at least this many items even when less demand
   * is outstanding.
   */
  private final int min;
  /**
   * Upper bound on the summed demand that sizes one fetch.
   */
  private final int max;
  /**
   * Backlog margin: a new fetch is scheduled only when delivered plus requested items come within
   * this many of the items already asked of the source.
   */
  private final int fill;

  private volatile boolean completed = false;
  private volatile Throwable error = null;
  /**
   * Count of items handed to onNext so far, across all subscribers.
   */
  private long current = 0;
  /**
   * Offset of the next page to fetch; it advances by the page length when a fetch is scheduled,
   * before the fetch runs.
   */
  private long start = 0;
  /**
   * Set while the delivery loop runs, so a publish() reached from inside onNext on the same thread
   * returns at once instead of nesting.
   */
  private boolean publishing;
  /**
   * Outstanding demand per subscriber, guarded by its own monitor; its key set is also the set of
   * active subscribers.
   */
  private final Map<Subscriber<? super T>, Request> requests = new HashMap<>();
  /**
   * Items fetched but not yet delivered: the fetch task adds to it and publish() takes from it.
   */
  private final Queue<T> unpublished = new LinkedBlockingQueue<>();


  public PaginatedSourcePublisher(BiFunction<Long, Long, List<T>> function)
  {
    this(function, DEFAULT_MIN, DEFAULT_MAX, DEFAULT_FILL);
  }

  public PaginatedSourcePublisher(
      Executor executor,
      BiFunction<Long, Long, List<T>> function)
  {
    this(executor, function, DEFAULT_MIN, DEFAULT_MAX, DEFAULT_FILL);
  }

  public PaginatedSourcePublisher(BiFunction<Long, Long, List<T>> function, int min, int max, int fill)
  {
    // Without a given executor, each publisher gets its own single-thread executor.
    this(Executors.newSingleThreadExecutor(), function, min, max, fill);
  }

  public PaginatedSourcePublisher(
      Executor executor,
      BiFunction<Long, Long, List<T>> function,
      int min,
      int max,
      int fill)
  {
    this.executor = new SerialExecutor(executor);
    this.function = function;
    if (min < 1)
      throw new IllegalArgumentException("Minimum chunk size must be at least one!");
    this.min = min;
    if (max < 1)
      throw new IllegalArgumentException("Maximum chunk size must be at least one!");
    this.max = max;
    if (fill < 0)
      throw new IllegalArgumentException("Minimum queue length must be at least zero!");
    // Example: with max 100, fill can be at most 50.
    if (fill > max/2)
      throw new IllegalArgumentException("Minimum queue length can be at most the half of the maximum chunk size!");
    this.fill = fill;
  }


  @Override
  public void subscribe(Subscriber<? super T> subscriber)
  {
    if (LOG.isDebugEnabled())
      LOG.debug("{}: subscription from {}", this, Integer.toHexString(subscriber.hashCode()));

    Subscription subscription = new PaginatedSourceSubscription(this, subscriber);

    try
    {
      // Registered before onSubscribe, so a request() made inside onSubscribe passes the
      // isSubscribed check.
      synchronized(requests)
      {
        requests.put(subscriber, new Request());
      }
      subscriber.onSubscribe(subscription);
      publish();
    }
    catch (NullPointerException e)
    {
      // A NullPointerException goes to the caller instead of becoming an error signal.
      throw e;
    }
    catch (Exception e)
    {
      LOG.debug("{}: unexpected error {}", this, e);
      // Any other exception becomes the shared error, and publish() then sends onError to every
      // registered subscriber and removes them.
      error = e;
      publish();
    }

    if (LOG.isDebugEnabled())
      LOG.debug("{}: subscription from {} done!", this, Integer.toHexString(subscriber.hashCode()));
  }

  protected void unsubscribe(Subscriber subscriber)
  {
    synchronized(requests)
    {
      requests.remove(subscriber);
    }
  }

  public boolean isSubscribed(Subscriber subscriber)
  {
    synchronized(requests)
    {
      return requests.containsKey(subscriber);
    }
  }

  protected void addRequest(Subscriber subscriber, long request)
  {
    synchronized (requests)
    {
      // If the subscriber is not registered, the demand goes to a fresh Request that is never
      // stored, so it has no effect.
      requests.getOrDefault(subscriber, new Request()).add(request);
    }
  }

  public boolean isCompleted()
  {
    // Counts as completed only after the source is exhausted and every fetched item has been
    // delivered.
    return completed && unpublished.isEmpty();
  }

  public boolean hasError()
  {
    return error != null;
  }

  protected void signalError(Throwable error)
  {
    this.error = error;
    publish();
  }

  /**
   * Runs under the publisher's monitor, so deliveries started from subscriber threads and from the
   * fetch task never overlap.
   */
  protected synchronized void publish()
  {
    // An error takes precedence over queued items: all subscribers get onError and are dropped,
    // and the queued items stay undelivered.
    if (error != null)
    {
      synchronized (requests)
      {
        requests.keySet().forEach(subscriber -> subscriber.onError(error));
        requests.clear();
      }
      return;
    }

    if (publishing)
      return;

    publishing = true;

    // Starts at MAX_VALUE so the loop runs at least once when items are queued.
    int published = Integer.MAX_VALUE;

    // Each pass gives at most one item to each subscriber with demand, and passes repeat until the
    // queue is empty or a pass delivers nothing. Example: 3 queued items, A wants 2 and B wants 1:
    // the first pass serves A and B, the second gives A the third.
    while (published > 0 && !unpublished.isEmpty())
    {
      published = 0;
      synchronized(requests)
      {
        iterate_subscribers:
        for (Map.Entry<Subscriber<? super T>, Request> request : List.copyOf(requests.entrySet()))
        {
          if (unpublished.isEmpty())
          {
            LOG.debug("{}: no more itemes available for publication", this);
            break iterate_subscribers;
          }
          else if (!request.getValue().consume())
          {
            if (LOG.isDebugEnabled())
              LOG.debug(
                  "{}: request from subscriber {} is satisfied!",
                  this,
                  Integer.toHexString(request.getKey().hashCode()));
            continue iterate_subscribers;
          }
          T item = unpublished.remove();
          if (LOG.isDebugEnabled())
            LOG.debug(
                "{}: calling {}.onNext({}), remaining requested items for this subscriber: {}, available: {}",
                this,
                Integer.toHexString(request.getKey().hashCode()),
                item,
                request.getValue(),
                unpublished.size());
          current++;
          published++;
          try
          {
            request.getKey().onNext(item);
          }
          catch(Throwable t)
          {
            LOG.error(
                "unallowed error while signalling onNext({}) to subscriber {}",
                item,
                Integer.toHexString(request.getKey().hashCode()));
            // Re-enters publish() with the error set; that call notifies every subscriber, this
            // one included, and clears the map.
            signalError(t);
            break iterate_subscribers;
          }
        }
      }
    }

    publishing = false;

    // Read before the queue: a fetch adds its items before it marks the source as completed
    boolean ended = completed;
    if (!unpublished.isEmpty())
      return;

    // The queue is empty here, so an exhausted source completes every remaining subscriber.
    if (ended)
    {
      synchronized (requests)
      {
        requests.keySet().forEach(subscriber -> subscriber.onComplete());
        requests.clear();
      }
      return;
    }

    long requested;

    synchronized(requests)
    {
      // Sums outstanding demand, capped at max. A sum that overflows turns negative and is capped
      // as well. Example with max 100: demands 30 and 90 give 100, and a single unbounded demand
      // also gives 100.
      requested = requests
          .values()
          .stream()
          .map(req -> req.get())
          .reduce(
              0l,
              (acc, val) ->
              {
                long sum = acc + val;
                return sum <= max && (sum > 0 || val <= 0)
                    ? sum
                    : max;
              });
    }

    if (requested == 0)
      // No one cares, no items need to be fetched
      return;

    final long first = start;
    // Example with the defaults: a demand of 20 still fetches 100 items.
    final long limit = requested < min ? min : requested;

    // start counts every item already asked of the source, including a fetch still running.
    // Example: start 100, current 50, fill 20, requested 20 gives 70 < 80, so no second fetch is
    // scheduled.
    if (current + requested < start - fill)
    {
      // Some items remainin in the backlog - no need to request more data
      LOG.debug(
          "{}: no need to request more items (published={}, requested={}, fetched={}, minfill={})",
          this,
          current,
          requested,
          first,
          fill);
      return;
    }

    LOG.debug(
        "{}: scheduling new fetch {} -> {} (published={}, requested={}, fetched={}, minfill={})",
        this,
        first + 1,
        first + limit,
        current,
        requested,
        first,
        fill);
    // start advances now, so a publish() that runs before this fetch ends takes its items into
    // account in the check above.
    start += limit;
    executor.execute(new Runnable() {
      @Override
      public void run()
      {
        try
        {
          LOG.debug("{}: fetching {} -> {}", PaginatedSourcePublisher.this, first + 1, first + limit);
          // Called with the zero-based offset and the page length; the log lines show the range
          // counting from one.
          List<T> found = function.apply(first, limit);
          LOG.debug("{}: fetched {}", PaginatedSourcePublisher.this, found.size());
          // Items are queued before completed is set, which matches the read order in publish().
          unpublished.addAll(found);
          // A short page, an empty one included, marks the source as exhausted.
          if (found.size() < limit)
          {
            LOG.debug("{}: DONE (no more events available)!", PaginatedSourcePublisher.this);
            completed = true;
          }
        }
        catch (Exception e)
        {
          // The stored error is delivered by the publish() in the finally block.
          error = e;
        }
        finally
        {
          // Runs on every path, so fetched items, completion or the error are delivered from the
          // executor thread.
          publish();
        }
      }
    });
  }

  @Override
  public String toString()
  {
    return Integer.toHexString(hashCode());
  }
}
