/*
 * Lets the AIR runtime create the SDK's context: every createContext call returns a fresh
 * SdkExtensionContext whatever the type, and the lifecycle hooks do nothing.
 */
package com.qihoo.paysdk.flash.extension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The extension class that the AIR runtime creates. Its one context holds the SDK functions.
 */
public class SdkExtension implements FREExtension {

    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String contextType) {
        return new SdkExtensionContext();
    }

    @Override
    public void dispose() {
    }
}
