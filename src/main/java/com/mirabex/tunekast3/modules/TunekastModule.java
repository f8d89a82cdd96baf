/*
 * Guice module with one binding: every injection of AtlasCache qualified by the name
 * current_master gets the single instance built in configure from the stored context.
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

/**
 * The app's Guice bindings; RoboGuice creates it from res/values/roboguice.xml with the
 * application context.
 */
public class TunekastModule extends AbstractModule {

    private final Context context;

    public TunekastModule(Context context) {
        this.context = context;
    }

    @Override
    protected void configure() {
        // toInstance creates one cache when the injector configures the module and shares it
        // across all such injections; unnamed AtlasCache injections are not covered.
        bind(AtlasCache.class).annotatedWith(Names.named("current_master"))
                .toInstance(new AtlasCache(context));
    }
}
