/*
 * Adds one RegistryEntry to the shared Registry when the class is first initialized; the
 * constructor ignores its Context.
 */
package com.zenmeria.syvolor.common;

import registry.Registry;
import registry.RegistryEntry;

import android.content.Context;

public class Base {
    
    static  {
        Registry.instance.entries.add(new RegistryEntry());
    }

    public Base(Context context) {
    }




}
