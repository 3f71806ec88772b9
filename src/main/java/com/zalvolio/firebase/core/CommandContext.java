package com.zalvolio.firebase.core;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.Collections;
import java.util.Map;

/**
 * An extension's context: its one function, "command", and what to do when AIR disposes it.
 */
public class CommandContext extends FREContext {
    private final Map<String, FREFunction> functions;
    private final Runnable onDispose;

    public CommandContext(FREFunction command, Runnable onDispose) {
        this.functions = Collections.singletonMap("command", command);
        this.onDispose = onDispose;
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        return functions;
    }

    @Override
    public void dispose() {
        onDispose.run();
    }
}
