import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs each test method in a class loader of its own, so that every test starts the MIDlet and
 * MicroEmulator with fresh static state, as a new start of the program would.
 */
public class FreshRunner extends BlockJUnit4ClassRunner {
    public FreshRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Statement methodInvoker(FrameworkMethod method, Object test) {
        // Only the invocation is replaced: JUnit's own instance in the first loader still gets
        // @Before methods and rules, while the method runs on a fresh one.
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                runFresh(method.getDeclaringClass().getName(), method.getName());
            }
        };
    }

    /** Runs the public no-argument method of a new instance of the class, in a new class loader. */
    public static void runFresh(String className, String methodName) throws Throwable {
        // Under Maven Surefire the real test class path is in surefire.test.class.path; otherwise
        // the JVM's own is used.
        String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<URL> urls = new ArrayList<URL>();
        for (String entry : path.split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        ClassLoader saved = Thread.currentThread().getContextClassLoader();
        // Not closed: the emulator's own threads of a finished test may still load classes.
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        try {
            // Set for code that looks classes or resources up through the context loader.
            Thread.currentThread().setContextClassLoader(loader);
            Class<?> fresh = loader.loadClass(className);
            // Needs a public no-argument constructor and a public no-argument method.
            fresh.getMethod(methodName).invoke(fresh.getDeclaredConstructor().newInstance());
        } catch (InvocationTargetException e) {
            // The method's own exception, such as an AssertionError, is rethrown instead of the
            // reflective wrapper.
            throw e.getCause();
        } finally {
            Thread.currentThread().setContextClassLoader(saved);
        }
    }
}
