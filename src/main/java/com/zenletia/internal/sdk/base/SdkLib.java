package com.zenletia.internal.sdk.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * An optional SDK module that SdkManager loads by class name, orders by its dependencies and
 * starts: initModules in preInit, onInit once the server config is in.
 */
public abstract class SdkLib {
    private final String version;
    private final List<LibDependency> dependencies = new ArrayList<>();

    public SdkLib(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Requires the named lib at this lib's version or newer.
     */
    protected void dependsOn(String name) {
        // The minimum version is this lib's own version, not one given by the caller.
        dependencies.add(new LibDependency(name, version));
    }

    public int getDependencyCount() {
        return dependencies.size();
    }

    public LibDependency getDependency(int i) {
        // i runs from 0 to getDependencyCount() - 1.
        return dependencies.get(i);
    }

    public abstract String getName();

    public void initModules(Context context) {
    }

    public void onInit(Context context) {
        // Subclasses that override onInit must call super, or their providers are not registered.
        registerUserProviders(context);
    }

    /**
     * Registers this lib's AppInfo setting providers.
     */
    public void registerUserProviders(Context context) {
    }

    public static class LibDependency {
        public final String name;
        public final String version;

        public LibDependency(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }
}
