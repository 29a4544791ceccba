package de.vellenia.heally.morecare;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric as the app's host. Android loads the app's javax.microedition.io classes with the
 * rest of the app; Robolectric leaves every javax. class to the JVM, where Connector would reach a
 * second, unprepared copy of ConnectionFactory. This runner has the sandbox load them with the app.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new AppConfiguration(super.createClassLoaderConfig(method));
    }

    static class AppConfiguration extends InstrumentationConfiguration {
        AppConfiguration(InstrumentationConfiguration c) {
            super(ReflectionHelpers.getField(c, "classNameTranslations"),
                    ReflectionHelpers.getField(c, "interceptedMethods"),
                    ReflectionHelpers.getField(c, "instrumentedPackages"),
                    ReflectionHelpers.getField(c, "instrumentedClasses"),
                    ReflectionHelpers.getField(c, "classesToNotAcquire"),
                    ReflectionHelpers.getField(c, "packagesToNotAcquire"),
                    ReflectionHelpers.getField(c, "classesToNotInstrument"),
                    ReflectionHelpers.getField(c, "packagesToNotInstrument"),
                    ReflectionHelpers.getField(c, "classesToNotInstrumentRegex"));
        }

        @Override
        public boolean shouldAcquire(String name) {
            return name.startsWith("javax.microedition.io.") || super.shouldAcquire(name);
        }
    }
}
