package javax.microedition;

import java.lang.reflect.Field;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, except that its sandbox also loads the javax.microedition classes (Robolectric
 * leaves every javax.* class to the JVM's loader, where they would see the plain android classes), and
 * that every test runs in a sandbox of its own.
 */
public class PortRunner extends RobolectricTestRunner {
   public PortRunner(Class<?> test) throws InitializationError {
      super(test);
   }

   @Override
   protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
      return new Config(super.createClassLoaderConfig(method));
   }

   private static final class Config extends InstrumentationConfiguration {
      Config(InstrumentationConfiguration c) {
         super(c.classNameTranslations(), get(c, "interceptedMethods"), get(c, "instrumentedPackages"),
               get(c, "instrumentedClasses"), get(c, "classesToNotAcquire"), get(c, "packagesToNotAcquire"),
               get(c, "classesToNotInstrument"), get(c, "packagesToNotInstrument"), get(c, "classesToNotInstrumentRegex"));
      }

      @SuppressWarnings("unchecked")
      private static <T> T get(InstrumentationConfiguration c, String name) {
         try {
            Field field = InstrumentationConfiguration.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T)field.get(c);
         } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
         }
      }

      @Override
      public boolean shouldAcquire(String name) {
         return name.startsWith("javax.microedition.") || super.shouldAcquire(name);
      }

      // Sandboxes are cached by configuration: each test gets a new one, so that the game's static
      // state and its loop thread from an earlier test don't reach it.
      @Override
      public boolean equals(Object other) {
         return this == other;
      }

      @Override
      public int hashCode() {
         return System.identityHashCode(this);
      }
   }
}
