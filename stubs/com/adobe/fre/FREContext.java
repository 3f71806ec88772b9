// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves.
// The host (the example, a test) hands the context its Activity and reads the status events it queued.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public abstract class FREContext {
    private Activity activity;
    private final List<String[]> events = new ArrayList<>();
    private BiConsumer<String, String> handler;

    public abstract Map<String, FREFunction> getFunctions();

    /** The runtime calls this when the AS3 side disposes the context. */
    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    /** Host side: the AIR app's activity. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /** Queues a StatusEvent for the AS3 side; safe from any thread. */
    public void dispatchStatusEventAsync(String code, String level) {
        System.out.println(code + " " + level);
        synchronized (events) {
            events.add(new String[] {code, level});
        }
        if (handler != null) handler.accept(code, level);
    }

    /**
     * Host side: the AS3 side's listener for status events. AIR runs it later on its own thread;
     * this one runs at once, on the thread that dispatched the event.
     */
    public void setStatusEventHandler(BiConsumer<String, String> handler) {
        this.handler = handler;
    }

    /** Host side: a copy of the events queued so far, in order, each {code, level}. */
    public List<String[]> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
