/*
 * Stand-in for the AIR runtime's native-extension API (com.adobe.fre), which no registry serves:
 * only the members that this project calls or implements.
 */
package com.adobe.fre;

/**
 * A function that ActionScript calls by the name under which its context maps it.
 */
public interface FREFunction {

    FREObject call(FREContext context, FREObject[] args);
}
