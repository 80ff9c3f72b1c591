/*
 * Keeps one lazily created instance holding a Gson, a cached thread pool, a main-thread poster and
 * a reflection-based event bus. BaseTask pairs runInBackground with runOnMainThread, AdManager
 * uses the Gson for its history files, and BannerEvent reaches subscribers through the bus.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared helpers: the event bus, the Gson that barcodes are written and read with, and the
 * background and main-thread runners.
 */
public class EventManager {
    public static EventManager instance;

    public final Bus bus = new Bus();
    public final Gson serializer = new Gson();
    /**
     * A cached pool starts a new thread when none is idle, so tasks never queue behind each other.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Synchronized so that threads calling it first all get the same instance.
     */
    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    public Bus getBus() {
        return bus;
    }

    public Gson getSerializer() {
        return serializer;
    }

    public void runInBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    public void runOnMainThread(Runnable runnable) {
        // Posting defers the runnable to a later message even when called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * dispatch calls, on each registered object, every public method marked @OnBannerEvent whose
     * one parameter takes the event. It runs on the caller's thread.
     */
    public static class Bus {
        /**
         * Copy-on-write, so register and unregister during a dispatch do not disturb the loop,
         * which sees the list as it was when it began.
         */
        public final List<Object> subscribers = new CopyOnWriteArrayList<>();

        public void register(Object subscriber) {
            subscribers.add(subscriber);
        }

        public void unregister(Object subscriber) {
            subscribers.remove(subscriber);
        }

        public void dispatch(Object event) {
            for (Object subscriber : subscribers) {
                for (Method method : subscriber.getClass().getMethods()) {
                    if (method.isAnnotationPresent(OnBannerEvent.class) && method.getParameterTypes().length == 1 && method.getParameterTypes()[0].isInstance(event)) {
                        try {
                            method.invoke(subscriber, event);
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
