// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves.
package com.adobe.fre;

/** The runtime creates the initializer class, calls initialize(), then createContext for each AS3 context. */
public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
