/*
 * Lists every class file under the base package on each class path root the class loader reports,
 * whether the root is a jar or a directory. Each name is then loaded through that same loader
 * without being initialized, and names that fail to load are skipped. The two finders filter
 * differently: one by type and the other by annotation.
 */
package org.dordetix.jbb.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Finds product classes on the class path, from class directories or jars.
 */
public final class ReflectionUtils {

    /**
     * The scan looks only at resources under this package path, so classes outside it are never
     * found.
     */
    private static final String BASE_PACKAGE = "org.dordetix.jbb";

    private ReflectionUtils() {
    }

    /**
     * Returns the concrete product classes assignable to the given type. Test classes and the
     * classes nested in them are left out, as are anonymous and local classes.
     */
    @SuppressWarnings("rawtypes")
    public static Collection<Class> findAllClassesImplementing(Class<?> type) {
        // Uses the loader that loaded this class both to list the roots and to load the classes,
        // so the names and the classes come from the same place.
        ClassLoader loader = ReflectionUtils.class.getClassLoader();
        // The set drops a class that appears under more than one root; its order is not defined.
        Set<Class> result = new HashSet<>();
        for (String name : findClassNames(loader)) {
            // Takes the outermost simple name. "org.dordetix.jbb.x.FooTest$Inner" gives "FooTest",
            // so classes nested in a skipped class are skipped too.
            String topLevel = name.substring(name.lastIndexOf('.') + 1).split("\\$")[0];
            // This skips any top-level simple name that starts or ends with "Test".
            if (topLevel.startsWith("Test") || topLevel.endsWith("Test")) {
                continue;
            }
            Class<?> klass;
            try {
                // Passing false leaves static initializers unrun while the class is only being
                // inspected.
                klass = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            // Only concrete, named classes of the given type are kept; member classes pass, but
            // anonymous and local ones do not.
            if (type.isAssignableFrom(klass) && !klass.isInterface() && !Modifier.isAbstract(klass.getModifiers())
                    && !klass.isAnonymousClass() && !klass.isLocalClass()) {
                result.add(klass);
            }
        }
        return result;
    }

    /**
     * Returns the concrete product classes, nested ones included, that carry the given annotation,
     * ordered by name.
     */
    @SuppressWarnings("rawtypes")
    public static List<Class> findAllClassesAnnotatedWith(Class<? extends Annotation> annotation) {
        ClassLoader loader = ReflectionUtils.class.getClassLoader();
        List<Class> result = new ArrayList<>();
        // The TreeSet sorts by binary name and drops names listed more than once, which gives the
        // ordered result. Unlike the other finder, this one keeps test, anonymous and local
        // classes as long as they are annotated and not abstract.
        for (String name : new java.util.TreeSet<>(findClassNames(loader))) {
            try {
                Class<?> klass = Class.forName(name, false, loader);
                // Interfaces are abstract by modifier, so an annotated interface is left out here
                // too.
                if (klass.isAnnotationPresent(annotation) && !Modifier.isAbstract(klass.getModifiers())) {
                    result.add(klass);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // not loadable here: not a class this run can use
            }
        }
        return result;
    }

    private static List<String> findClassNames(ClassLoader loader) {
        String basePath = BASE_PACKAGE.replace('.', '/');
        List<String> names = new ArrayList<>();
        try {
            // Each class path root that contains the package directory gives one URL here.
            Enumeration<URL> roots = loader.getResources(basePath);
            for (URL root : Collections.list(roots)) {
                if ("jar".equals(root.getProtocol())) {
                    // For a jar root, the connection gives access to the jar that holds the
                    // package.
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    // An uncached copy, so closing it leaves the class loader's jar open.
                    connection.setUseCaches(false);
                    // Try-with-resources closes the uncached jar after its entries are read.
                    try (JarFile jar = connection.getJarFile()) {
                        // Jar entry names always use '/', so a plain prefix match on the package
                        // path finds the class files.
                        jar.stream().map(e -> e.getName())
                                .filter(n -> n.startsWith(basePath + "/") && n.endsWith(".class"))
                                .forEach(n -> names.add(toClassName(n)));
                    }
                } else {
                    // Any root that is not a jar is read as a file system path.
                    Path dir = Paths.get(root.toURI());
                    Path classRoot = dir;
                    // This climbs one directory per package segment, three for "org.dordetix.jbb".
                    // For example, /build/classes/org/dordetix/jbb becomes /build/classes, so
                    // relative paths begin at the package root.
                    for (int i = BASE_PACKAGE.split("\\.").length; i > 0; i--) {
                        classRoot = classRoot.getParent();
                    }
                    // Files.walk goes through all subdirectories; the stream is closed to release
                    // the directory handles.
                    try (Stream<Path> files = Files.walk(dir)) {
                        // This effectively final copy lets the lambda below use the class root.
                        Path base = classRoot;
                        // Relativizing gives "org/dordetix/jbb/A.class", with backslashes on
                        // Windows.
                        files.filter(p -> p.toString().endsWith(".class"))
                                .forEach(p -> names.add(toClassName(base.relativize(p).toString())));
                    }
                }
            }
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so the public finders declare no checked
            // exception.
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            // A root URL that cannot be turned into a URI ends the scan with an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static String toClassName(String path) {
        // Removes the ".class" suffix and turns either separator into dots:
        // "org/dordetix/jbb/A$B.class" becomes "org.dordetix.jbb.A$B", the binary name that
        // Class.forName expects.
        return path.substring(0, path.length() - ".class".length()).replace('/', '.').replace('\\', '.');
    }
}
