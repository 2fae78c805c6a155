package com.soldalio.ctv.player;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the middleware's Java side (Cipl and the tuner stand-in) left to the test's own
 * class loader: a JNI library loads into one class loader only, so every test shares that one.
 */
public class TunerTestRunner extends RobolectricTestRunner {

    public TunerTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.soldalio.cipl.")
                .doNotAcquirePackage("tunerstandin.")
                .build();
    }
}
