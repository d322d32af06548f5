/*
 * Wraps a Runnable with a priority and creation time so wrappers can be ordered, then on run()
 * submits the wrapped task to d.a() or d.b() by priority and keeps the returned Future. cancel()
 * only sets a volatile flag, which run() checks before submitting, and forwards to the stored
 * Future if there is one. A rejected submission raises the priority value and hands this wrapper
 * back to c.a with a growing delay.
 */
package anet.channel.a;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class a implements Comparable, Runnable, Future
{
    @Override
    public int compareTo(Object o)
    {
        return a((a)o);
    }

    // wrapped task
    Runnable a = null;
    // priority, lower values are submitted to the first executor
    int b = 0;
    // creation time in milliseconds
    long c_5 = System.currentTimeMillis();
    // cancelled flag
    volatile boolean d_3 = false;
    // future of the submitted task
    volatile Future<?> e = null;

    public a(Runnable runnable, int priority)
    {
        this.a = runnable;
        // Negative priorities are clamped to 0.
        this.b = priority < 0 ? 0 : priority;
        this.c_5 = System.currentTimeMillis();
    }

    public int a(a another)
    {
        // Orders by priority first, then by creation time with the newer task first: with equal
        // priority, this.c_5 = 1200 and another.c_5 = 1000 gives -200, so this sorts before
        // another.
        return this.b != another.b ? (this.b - another.b) : (int) ((another.c_5 - this.c_5));
    }

    @Override
    public void run()
    {
        try {
            if (!d_3) {
                if (b <= 6) {
                    this.e = d.a().submit(a);
                }
                else {
                    this.e = d.b().submit(a);
                }
            }
        }
        catch (RejectedExecutionException e) {
            // rejected: lower the priority and retry later
            b++;
            // Example: rejected at b = 6, b becomes 7, the delay is 4000 ms, and the next run goes
            // to d.b().
            c.a(this, (b + 1) * 500, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        d_3 = true;
        return e != null ? e.cancel(mayInterruptIfRunning) : true;
    }

    @Override
    public boolean isCancelled()
    {
        return d_3;
    }

    @Override
    public boolean isDone()
    {

        return false;
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException
    {
        throw new RuntimeException("NOT SUPPORT!");
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        throw new RuntimeException("NOT SUPPORT!");
    }
}
