/*
 * Checks ParametrizedTestSuite by building suites from inline Properties, class-named resources or
 * a named resource, running them, and comparing what came back. Each run goes into a fresh
 * TestResult whose listener records the names of started tests. The checks then compare, after
 * sorting, those names, the lines Sample's testValues adds to the static RECEIVED list, and the
 * failures and errors formatted by problems. Because RECEIVED is static and shared across runs,
 * setUp must empty it before every test.
 */
package de.garsato.junit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestFailure;
import junit.framework.TestListener;
import junit.framework.TestResult;

/**
 * Runs each suite into a TestResult and checks what came back. The same tests run against every
 * part's ParametrizedTestSuite.
 */
public class ParametrizedTestSuiteTest extends TestCase {

    /**
     * Data problems come back as failures of a test whose toString is this prefix, so expected
     * warnings are written as this prefix plus the message.
     */
    private static final String WARNING = "warning(de.garsato.junit.ParametrizedTestSuite$Warning): ";

    /**
     * An instance field, so each test method starts with an empty list, because JUnit 3 makes a
     * new instance per test method.
     */
    private final List<String> started = new ArrayList<String>();

    protected void setUp() {
        // Without this, lines from earlier tests would stay in the static list and break the exact
        // list comparisons.
        Sample.RECEIVED.clear();
    }

    /**
     * Takes alternating keys and values; an odd count of arguments throws
     * ArrayIndexOutOfBoundsException at entries[i + 1].
     */
    private static Properties data(String... entries) {
        Properties data = new Properties();
        for (int i = 0; i < entries.length; i += 2) {
            data.setProperty(entries[i], entries[i + 1]);
        }
        return data;
    }

    private TestResult run(Test suite) {
        TestResult result = new TestResult();
        // The listener only records starts; failures and errors are read from the TestResult
        // afterwards.
        result.addListener(new TestListener() {
            public void startTest(Test test) {
                started.add(test.toString());
            }
            public void endTest(Test test) {
            }
            public void addError(Test test, Throwable t) {
            }
            public void addFailure(Test test, AssertionFailedError t) {
            }
        });
        suite.run(result);
        return result;
    }

    /** Every failure and error as "test: message", sorted. */
    private static List<String> problems(TestResult result) {
        List<String> problems = new ArrayList<String>();
        for (Enumeration e = result.failures(); e.hasMoreElements(); ) {
            TestFailure failure = (TestFailure) e.nextElement();
            problems.add(failure.failedTest() + ": " + failure.thrownException().getMessage());
        }
        for (Enumeration e = result.errors(); e.hasMoreElements(); ) {
            TestFailure error = (TestFailure) e.nextElement();
            // Errors use the exception's toString, so the class name is included, as in
            // "java.lang.IllegalArgumentException: refused 1".
            problems.add(error.failedTest() + ": " + error.thrownException());
        }
        // Properties is a Hashtable with no fixed order, so sorting makes the comparison
        // independent of run order.
        Collections.sort(problems);
        return problems;
    }

    /**
     * Copies first so that the caller's list is left unsorted.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<String>(list);
        Collections.sort(copy);
        return copy;
    }

    /**
     * Sets a and b each run both Sample tests, and each name is suffixed "#" plus the set name.
     * Set b sets no letter, amount or flag, so they keep null, null and false, and label gains
     * brackets from its setter. Only b fails, because 12 is not below ten.
     */
    public void testDataSetsFromProperties() {
        ParametrizedTestSuite suite = new ParametrizedTestSuite("sets", data(
            "a.label", "one", "a.count", "3", "a.letter", "x", "a.amount", "1.50", "a.flag", "true",
            "b.label", "two", "b.count", "12"));
        suite.addTestSuite(Sample.class);
        TestResult result = run(suite);

        assertEquals(Arrays.asList(
            "testCountBelowTen(de.garsato.junit.Sample)#a", "testCountBelowTen(de.garsato.junit.Sample)#b",
            "testValues(de.garsato.junit.Sample)#a", "testValues(de.garsato.junit.Sample)#b"), sorted(started));
        assertEquals(Arrays.asList("[one],3,x,1.50,true", "[two],12,null,null,false"), sorted(Sample.RECEIVED));
        assertEquals(Arrays.asList("testCountBelowTen(de.garsato.junit.Sample)#b: count 12 is not below ten"),
                     problems(result));
    }

    public void testDataFromResourceNamedLikeTheClass() {
        // The data read here has two sets, and Sample has two test methods, so there are 4 runs.
        TestResult result = run(new ParametrizedTestSuite(Sample.class));

        assertEquals(4, result.runCount());
        assertEquals(Arrays.asList("[one],1,null,null,false", "null,2,null,null,true"), sorted(Sample.RECEIVED));
        assertEquals(Collections.EMPTY_LIST, problems(result));
    }

    public void testDataFromNamedResource() {
        // The given path names the resource directly; its one set runs both methods, so there are
        // 2 runs.
        ParametrizedTestSuite suite = new ParametrizedTestSuite("/de/garsato/junit/named");
        suite.addTestSuite(Sample.class);
        TestResult result = run(suite);

        assertEquals(2, result.runCount());
        assertEquals(Arrays.asList("null,7,null,null,false"), Sample.RECEIVED);
        assertEquals(Collections.EMPTY_LIST, problems(result));
    }

    /**
     * A single added TestCase runs only with the set whose name matches the suite's name, so set a
     * is skipped and there is 1 run.
     */
    public void testSingleTestTakesTheSetNamedLikeTheSuite() {
        ParametrizedTestSuite suite = new ParametrizedTestSuite("b", data("a.count", "3", "b.count", "12"));
        suite.addTest(new Sample("testCountBelowTen"));
        TestResult result = run(suite);

        assertEquals(1, result.runCount());
        assertEquals(Arrays.asList("testCountBelowTen(de.garsato.junit.Sample)#b: count 12 is not below ten"),
                     problems(result));
    }

    public void testDataProblemsShowAsWarnings() {
        assertEquals(Arrays.asList(WARNING + "No test data specified for test suite 'null'!"),
                     problems(run(new ParametrizedTestSuite((Properties) null))));
        assertEquals(Arrays.asList(WARNING + "Test data definition for test suite 'empty' is empty!"),
                     problems(run(new ParametrizedTestSuite("empty", new Properties()))));
        // A missing resource gives two warnings, a load warning and an empty-data warning, and
        // each counts as a run.
        TestResult result = run(new ParametrizedTestSuite(ParametrizedTestSuiteTest.class));
        assertEquals(2, result.runCount());
        assertEquals(Arrays.asList(
            WARNING + "Cannot load test data: Resource '/de/garsato/junit/ParametrizedTestSuiteTest.properties' not found!",
            WARNING + "Test data definition for test suite 'de.garsato.junit.ParametrizedTestSuiteTest' is empty!"),
            problems(result));
    }

    /**
     * Each bad attribute is reported on its own, with three problems from one run. Since RECEIVED
     * stays empty, testValues itself never runs.
     */
    public void testAttributeProblemsFailTheRunAndKeepItsTestFromRunning() {
        ParametrizedTestSuite suite = new ParametrizedTestSuite("bad", data(
            "bad.label", "fine", "bad.nothing", "1", "bad.count", "abc", "bad.letter", "xy"));
        suite.addTest(new Sample("testValues"));
        TestResult result = run(suite);

        assertEquals(1, result.runCount());
        assertEquals(Collections.EMPTY_LIST, Sample.RECEIVED);
        String test = "testValues(de.garsato.junit.Sample)#bad: ";
        assertEquals(Arrays.asList(
            test + "Cannot set attribute 'count' to value 'abc': java.lang.NumberFormatException: For input string: \"abc\"",
            test + "Cannot set attribute 'letter' to value 'xy': Value too long.",
            test + "Cannot set value for attribute 'nothing': No setter method or public member field found with that name."),
            problems(result));
    }

    /**
     * setOdd(Object) and the Object field do not count as compatible, and the int and String
     * overloads of setTwice are ambiguous. A checked exception from a setter is wrapped with the
     * setter's name, while the unchecked one shows up as an error.
     */
    public void testSetterAndFieldRules() {
        ParametrizedTestSuite suite = new ParametrizedTestSuite("odd", data(
            "odd.odd", "1", "odd.twice", "1", "odd.thing", "1", "odd.checked", "1", "odd.amount", "x",
            "odd.refused", "1"));
        suite.addTest(new Sample("testValues"));
        String test = "testValues(de.garsato.junit.Sample)#odd: ";
        List<String> problems = problems(run(suite));
        // The amount message is checked by prefix only, and it sorts first because "Cannot set
        // attribute" comes before "Cannot set value", "Exception" and lowercase "java".
        assertTrue(problems.get(0),
                   problems.get(0).startsWith(test + "Cannot set attribute 'amount' to value 'x': java.lang.NumberFormatException"));
        assertEquals(Arrays.asList(
            test + "Cannot set value for attribute 'odd': No setter method with compatible parameter types found.",
            test + "Cannot set value for attribute 'thing': Public member field has incompatible type 'java.lang.Object'",
            test + "Cannot set value for attribute 'twice': More than one setter method with compatible parameter types found.",
            test + "Exception in setChecked: java.lang.Exception: refused 1",
            test + "java.lang.IllegalArgumentException: refused 1"),
            problems.subList(1, problems.size()));
    }

    /**
     * Keys split at their last dot, giving sets a, ab and x.y; "plain" still forms a fourth set
     * that sets nothing, so its count stays 0. Four sets times two methods gives 8 runs.
     */
    public void testSetNameIsTheKeyUpToItsLastDot() {
        ParametrizedTestSuite suite = new ParametrizedTestSuite("keys", data(
            "a.count", "1", "ab.count", "2", "x.y.count", "3", "plain", "v"));
        suite.addTestSuite(Sample.class);
        TestResult result = run(suite);

        assertEquals(8, result.runCount());
        assertEquals(Arrays.asList("null,0,null,null,false", "null,1,null,null,false",
                                   "null,2,null,null,false", "null,3,null,null,false"), sorted(Sample.RECEIVED));
        assertEquals(Collections.EMPTY_LIST, problems(result));
    }

    public void testLaterChangesToTheCallersDataDoNotReachTheSuite() {
        Properties data = data("a.count", "1");
        ParametrizedTestSuite suite = new ParametrizedTestSuite("a", data);
        // The suite does not see this change, so the run still receives count 1.
        data.setProperty("a.count", "5");
        suite.addTest(new Sample("testValues"));
        run(suite);

        assertEquals(Arrays.asList("null,1,null,null,false"), Sample.RECEIVED);
    }
}
