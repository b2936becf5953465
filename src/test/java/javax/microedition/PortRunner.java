/*
 * Wraps every test that Robolectric runs. The test's statement stops the threads it started, and
 * the sandbox is built from a Config. That Config copies Robolectric's own configuration but also
 * acquires the javax.microedition classes, and it never equals another Config. methodBlock is
 * called once per test, and createClassLoaderConfig supplies that test's Config.
 */
package javax.microedition;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, except that its sandbox also loads the javax.microedition classes (Robolectric
 * leaves every javax.* class to the JVM's loader, where they would see the plain android classes), and
 * that every test runs in a sandbox of its own. The game's loop threads that a test started end with it.
 */
public class PortRunner extends RobolectricTestRunner {
   public PortRunner(Class<?> test) throws InitializationError {
      super(test);
   }

   @Override
   protected Statement methodBlock(FrameworkMethod method) {
      Statement test = super.methodBlock(method);
      return new Statement() {
         @Override
         @SuppressWarnings({"deprecation", "removal"})
         public void evaluate() throws Throwable {
            // Threads that were alive before the test are left alone; only threads started during
            // the test can be stopped.
            Set<Thread> before = Set.copyOf(Thread.getAllStackTraces().keySet());
            try {
               test.evaluate();
            } finally {
               // The game's loop never ends by itself (a J2ME MIDlet ends with its VM).
               for(Thread thread : Thread.getAllStackTraces().keySet()) {
                  // Only threads with the default "Thread-N" name are stopped, so threads that
                  // Robolectric or the JVM name themselves keep running.
                  if(!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                     thread.stop();
                  }
               }
            }
         }
      };
   }

   @Override
   protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
      return new Config(super.createClassLoaderConfig(method));
   }

   private static final class Config extends InstrumentationConfiguration {
      Config(InstrumentationConfiguration c) {
         // The superclass has no copy constructor, so every list the parent built is read through
         // reflection and passed on in the constructor's order.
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
            // If a field name no longer matches Robolectric's class, every test fails here rather
            // than running in a wrong sandbox.
            throw new IllegalStateException(e);
         }
      }

      @Override
      public boolean shouldAcquire(String name) {
         // Classes in javax.microedition load inside the sandbox, so they link against its
         // instrumented android classes; every other name follows Robolectric's own rule.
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
