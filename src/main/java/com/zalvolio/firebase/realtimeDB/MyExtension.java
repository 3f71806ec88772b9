package com.zalvolio.firebase.realtimeDB;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;

import java.util.Collections;
import java.util.Map;

/**
 * The extension's initializer, which AIR loads. Its context maps the function "command" to
 * AirCommand, and AS3_CONTEXT is that context while it lives.
 */
public class MyExtension implements FREExtension {
    public static FREContext AS3_CONTEXT;

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String contextType) {
        AS3_CONTEXT = new FREContext() {
            private final Map<String, FREFunction> functions = Collections.<String, FREFunction>singletonMap("command", new AirCommand());

            @Override
            public Map<String, FREFunction> getFunctions() {
                return functions;
            }

            @Override
            public void dispose() {
                AS3_CONTEXT = null;
            }
        };
        return AS3_CONTEXT;
    }

    @Override
    public void dispose() {
    }
}
