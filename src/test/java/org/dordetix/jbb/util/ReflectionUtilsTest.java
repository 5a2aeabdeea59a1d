/*
 * Checks ReflectionUtils' class path scans against known classes. Both nested classes here carry
 * ComplianceTest, and only the concrete one should be found, along with annotated classes from
 * other tests. The second test expects a known implementation of ExecutionHandler, but neither the
 * interface itself nor ThreadPoolTest.Target.
 */
package org.dordetix.jbb.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collection;
import java.util.List;

import org.dordetix.jbb.core.ComplianceTest;
import org.dordetix.jbb.core.ExecutionHandler;
import org.dordetix.jbb.core.collections.TestMix;
import org.dordetix.jbb.core.sequencer.SequencerTest;
import org.dordetix.jbb.core.threadpools.ThreadPoolTest;
import org.junit.Test;

/**
 * Class path scanning finds annotated classes, nested ones included, but not abstract ones, and
 * leaves test classes out of the implementations of a type.
 */
public class ReflectionUtilsTest {

    @ComplianceTest
    public static class Nested {
    }

    /**
     * Annotated but abstract, so the scan is expected to skip it.
     */
    @ComplianceTest
    public abstract static class AbstractNested {
    }

    @SuppressWarnings("rawtypes")
    @Test
    public void findsNestedAnnotatedClassesButNotAbstractOnes() {
        List<Class> found = ReflectionUtils.findAllClassesAnnotatedWith(ComplianceTest.class);
        assertTrue(found.contains(Nested.class));
        assertTrue(found.contains(TestMix.class));
        assertTrue(found.contains(SequencerTest.class));
        assertFalse(found.contains(AbstractNested.class));
    }

    @SuppressWarnings("rawtypes")
    @Test
    public void implementationsLeaveOutTestClasses() throws ClassNotFoundException {
        Collection<Class> found = ReflectionUtils.findAllClassesImplementing(ExecutionHandler.class);
        assertTrue(found.contains(Class.forName("org.dordetix.jbb.core.threadpools.DummyExecutionHandler")));
        // ThreadPoolTest.Target is expected to be left out because it belongs to a test class.
        assertFalse(found.contains(ThreadPoolTest.Target.class));
        assertFalse(found.contains(ExecutionHandler.class));
    }
}
