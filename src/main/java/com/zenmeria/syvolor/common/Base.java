package com.zenmeria.syvolor.common;

import registry.Registry;
import registry.RegistryEntry;

import android.content.Context;

import java.util.ArrayList;

public class Base {
    
    static  {
        RegistryEntry entry = new RegistryEntry();
        ((ArrayList<RegistryEntry>) Registry.instance.entries).add(entry);
    }

    public Base(Context context) {
    }




}
