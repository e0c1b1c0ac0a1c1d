/*
 * Background thread that ranks API bases by latency. It reloads ServerCache's entries, starts one
 * ServerLatencyTask thread per entry and waits for all of them. It then resets currentIndex so
 * that the first entry in the list is used.
 */
package app.base.ping;

import android.content.Context;

import app.server.cache.ServerCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The API speed test: (re)loads ServerCache's list of API bases (the default and the api_2..api_4
 * settings), times hello.txt on each at once (ServerLatencyTask) and makes the fastest reachable
 * one the base every buildUrl uses.
 */
public class SpeedTester extends Thread {
    public Context context;

    public SpeedTester(Context context) {
        super("SpeedTester");
        this.context = context;
    }

    @Override
    public void run() {
        ServerCache.loadServers(context);
        List<Thread> tasks = new ArrayList<>();
        // The list is read under the ServerCache class lock, the same lock that guards the index
        // reset.
        synchronized (ServerCache.class) {
            for (ServerCache.ServerEntry entry : ServerCache.servers) {
                tasks.add(new Thread(new ServerCache.ServerLatencyTask(entry.url), "ServerLatencyTask"));
            }
        }
        // All tasks start before any join, so they run in parallel and the total wait is that of
        // the slowest task.
        for (Thread t : tasks) t.start();
        for (Thread t : tasks) {
            try {
                t.join();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the index is left unchanged.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Each task sorts the list fastest first; the index is a list position, so point it at the top.
        synchronized (ServerCache.class) {
            ServerCache.currentIndex = 0;
        }
    }
}
