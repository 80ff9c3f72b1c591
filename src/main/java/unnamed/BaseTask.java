/*
 * Runs work on EventManager's background pool and posts its result back to the main thread.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * execute() runs doInBackground off the main thread and hands its result to onPostExecute on the
 * main thread, unless the task has been cancelled by then.
 */
public abstract class BaseTask<T> {
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public abstract T doInBackground();

    public abstract void onPostExecute(T result);

    public void execute() {
        EventManager.getInstance().runInBackground(() -> {
            T result = doInBackground();
            EventManager.getInstance().runOnMainThread(() -> {
                // Cancellation is checked only here: doInBackground still runs to the end unless
                // it polls isCancelled itself, and its result is then dropped.
                if (!isCancelled()) onPostExecute(result);
            });
        });
    }

    public void cancel() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }
}
