/*
 * Passes one subscriber's request and cancel calls to its publisher, which keeps the demand and
 * does all delivery.
 */
package de.renlavex.reactorm;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaginatedSourceSubscription implements Subscription
{
  public final static Logger LOG = LoggerFactory.getLogger(PaginatedSourceSubscription.class);


  private final PaginatedSourcePublisher publisher;
  private final Subscriber subscriber;


  PaginatedSourceSubscription(PaginatedSourcePublisher publisher, Subscriber subscriber)
  {
    this.publisher = publisher;
    this.subscriber = subscriber;
  }


  @Override
  public void request(long request)
  {
    if (LOG.isDebugEnabled())
      LOG.debug(
          "{}: request for {} items from subscriber {}",
          publisher,
          request,
          Integer.toHexString(subscriber.hashCode()));

    // The publisher drops cancelled subscribers and those already terminated, so their requests
    // end here.
    if (!publisher.isSubscribed(subscriber))
      // Request from a not registered subscriber - silently swallow
      return;

    // After completion or an error, the call only triggers delivery of the pending terminal signal
    // and records no demand.
    if (publisher.isCompleted() || publisher.hasError())
    {
      publisher.publish();
    }
    else if (request <= 0)
    {
      // This goes through publish(), which sends onError to every subscriber of the publisher, not
      // only to this one.
      publisher.signalError(new IllegalArgumentException("non-positive request signals are illegal"));
    }
    else
    {
      publisher.addRequest(subscriber, request);
      publisher.publish();
    }
  }

  @Override
  public void cancel()
  {
    if (LOG.isDebugEnabled())
      LOG.debug(
          "{}: subscriber {} canceled its sbscription!",
          publisher,
          Integer.toHexString(subscriber.hashCode()));

    // Removing the entry stops further items and terminal signals to this subscriber.
    publisher.unsubscribe(subscriber);
  }
}
