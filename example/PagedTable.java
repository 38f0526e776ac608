/*
 * Streams 25 string rows page by page to one subscriber that asks for 4 rows at a time and asks
 * again after every fourth row. The page function slices the in-memory list by offset and limit,
 * printing each page it is asked for. The single-thread executor is shut down when the stream
 * completes or fails.
 */
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import de.renlavex.reactorm.PaginatedSourcePublisher;

/** Streams a table of 25 rows, page by page, to a subscriber that asks for 4 rows at a time. */
public class PagedTable
{
  public static void main(String[] args)
  {
    List<String> table = IntStream.rangeClosed(1, 25).mapToObj(id -> "row " + id).toList();
    ExecutorService executor = Executors.newSingleThreadExecutor();
    PaginatedSourcePublisher<String> publisher = new PaginatedSourcePublisher<>(
        executor,
        (offset, limit) ->
        {
          System.out.println("page asked: offset " + offset + ", limit " + limit);
          // Both bounds are clamped to the list size. For example, offset 20 with limit 10 gives
          // rows 20 to 24, five rows, and offset 30 gives an empty list instead of an exception.
          return table.subList((int)Math.min(offset, table.size()), (int)Math.min(offset + limit, table.size()));
        },
        5,
        10,
        2);

    publisher.subscribe(new Subscriber<String>()
    {
      private Subscription subscription;
      private int received;

      @Override
      public void onSubscribe(Subscription subscription)
      {
        this.subscription = subscription;
        subscription.request(4);
      }

      @Override
      public void onNext(String row)
      {
        System.out.println("  " + row);
        // Counts the row before testing it, so more rows are asked for after rows 4, 8, 12 and so
        // on; demand never runs dry before row 25.
        if (++received % 4 == 0)
          subscription.request(4);
      }

      @Override
      public void onError(Throwable error)
      {
        System.out.println("error: " + error);
        // The executor's thread is not a daemon, so without this shutdown the program would not
        // exit.
        executor.shutdown();
      }

      @Override
      public void onComplete()
      {
        System.out.println("completed after " + received + " rows");
        executor.shutdown();
      }
    });
  }
}
