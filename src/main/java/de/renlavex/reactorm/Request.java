/*
 * Counts one subscriber's outstanding demand, where Long.MAX_VALUE means unbounded.
 */
package de.renlavex.reactorm;

class Request
{
  private long requested = 0;


  protected long get()
  {
    return requested;
  }

  protected void add(long request)
  {
    requested += request;
    // A sum that overflows wraps to a non-positive value and is clamped to unbounded.
    if (requested <= 0)
      requested = Long.MAX_VALUE;
  }

  protected boolean consume()
  {
    if(requested > 0)
    {
      // Unbounded demand is never used up.
      if (requested != Long.MAX_VALUE)
        requested--;
      return true;
    }
    else
      return false;
  }

  @Override
  public String toString()
  {
    return Long.toString(requested);
  }
}
