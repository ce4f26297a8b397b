/*
 * Chooses the thread pool that greenrobot EventBus uses and stores it in the static
 * EventBus.executorService field. On Honeycomb and later it reuses AsyncTask's shared pool, and on
 * older versions it builds its own pool. shutdownNow only stops the pool built here.
 */
package de.greenrobot.event;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class EventBusExecutorServiceConfigurer {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventBusExecutorServiceConfigurer.class);

    public static void configureEventBus() {
        ExecutorService executorServiceToUse;

        // Use the new THREAD_POOL_EXECUTOR API of Android 3.0 and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The field is declared as Executor, so a cast is needed to store it as an
            // ExecutorService.
            executorServiceToUse = (ExecutorService) AsyncTask.THREAD_POOL_EXECUTOR;
        } else {
            // One thread per available processor, so a 4-core device gets a 4-thread pool.
            executorServiceToUse = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }

        LOGGER.info("executorService: " + executorServiceToUse);
        EventBus.executorService = executorServiceToUse;
    }

    public static void shutdownNow() {
        // Only the pre-Honeycomb pool created above is stopped; AsyncTask's shared pool is left
        // running.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                && !EventBus.executorService.isShutdown()) {
            LOGGER.info("shutdown");
            EventBus.executorService.shutdownNow();
        }
    }
}
