/*
 * Stand-in for the AIR runtime's native-extension API (com.adobe.fre), which no registry serves:
 * only the members that this project calls or implements.
 */
package com.adobe.fre;

/**
 * The class that the runtime creates from the extension descriptor.
 */
public interface FREExtension {

    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
