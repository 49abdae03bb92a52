/*
 * Runs JUnit 3 test classes once per named data set, setting each test's attributes from
 * Properties entries of the form '<data set>.<attribute>=<value>'. A suite either loads these
 * entries from a class-path .properties resource or takes a caller's Properties. addTestSuite then
 * makes one sub-suite per distinct key prefix, and all of them share the same table. Each
 * non-suite test that is added goes through the overridden addTest into ParametrizedTestWrapper.
 * At run time the wrapper finds the setter or public field for every attribute of its sub-suite,
 * converts the string value, applies it, and then runs the test. Data problems are reported as
 * failing Warning tests or as failures and errors on the wrapper, not thrown.
 */
package de.garsato.junit;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestFailure;
import junit.framework.TestResult;
import junit.framework.TestSuite;

public class ParametrizedTestSuite extends TestSuite {
    
    /**
     * Non-null once a constructor finishes, since prepareTestData never returns null and the
     * private constructor receives the parent's table. Sub-suites share the parent's instance, and
     * wrappers read it only when they run.
     */
    private Properties TEST_DATA = null;
    /**
     * Null becomes an empty table plus a warning test; an empty table gets a warning but is kept.
     * The clone flag decides whether the suite works on a copy. Warnings go through super.addTest
     * directly.
     */
    private Properties prepareTestData(Properties rawTestData, boolean clone) {
        if (rawTestData == null) {
            super.addTest(warning("No test data specified for test suite '" + getName() + "'!"));
            return new Properties();
        }
        if (rawTestData.isEmpty()) {
            super.addTest(warning("Test data definition for test suite '" + getName() + "' is empty!"));
        }
        
        // Cloning a caller's table keeps later changes the caller makes from reaching this suite;
        // a freshly loaded table needs no copy.
        return clone ? (Properties) rawTestData.clone() : rawTestData;
    }
    
    /**
     * Loads '<name>.properties' through getResourceAsStream on the runtime class, so a name
     * without a leading slash is looked up in that class's package. A missing resource yields an
     * empty table, which also triggers the 'empty' warning in prepareTestData, giving two warning
     * tests.
     */
    private Properties findTestData(String name) {
        String resName = name + ".properties";
        InputStream is = getClass().getResourceAsStream(resName);
        Properties prop = new Properties();
        if (is == null) {
            super.addTest(warning("Cannot load test data: Resource '" + resName + "' not found!"));
        } else {
            try {
                prop.load(is);
            } catch (IOException e) {
                super.addTest(warning("Cannot load test data from resource '" + resName + "': " + e.toString()));
            } finally {
                // A failed close is ignored, because the table has already been read or the read
                // failure already reported.
                try { is.close(); } catch (IOException e) { }
            }
        }
        return prepareTestData(prop, false);
    }
    
    /**
     * Maps a class to an absolute resource path. For example, com.x.LoginTest becomes
     * '/com/x/LoginTest' and is loaded as '/com/x/LoginTest.properties'.
     */
    private Properties findTestData(Class testClass) {
        return findTestData("/" + testClass.getName().replace('.', '/'));
    }
    
    /**
     * Adds no tests by itself; call addTestSuite or addTest afterwards.
     */
    public ParametrizedTestSuite(Properties testData) {
        this(null, testData);
    }
    
    public ParametrizedTestSuite(String name, Properties testData) {
        super(name);
        TEST_DATA = prepareTestData(testData, true);
    }
    
    public ParametrizedTestSuite(String name) {
        super(name);
        TEST_DATA = findTestData(name);
    }
    
    public ParametrizedTestSuite(Class testClass) {
        super(testClass.getName());
        TEST_DATA = findTestData(testClass);
        
        // With no data sets the class's tests are not added at all, so the run shows only the
        // warning tests instead of unparametrized runs.
        if (!TEST_DATA.isEmpty()) {
            addTestSuite(testClass);
        }
    }
    
    /**
     * Builds one data-set sub-suite. Tests the superclass constructor adds go through the
     * overridden addTest and are wrapped with a reference to this object. Wrappers read its name
     * and TEST_DATA only at run time, so setting both after super(testClass) still gives them the
     * data-set name and table.
     */
    private ParametrizedTestSuite(Class testClass, String dataSetName, Properties testData) {
        super(testClass);
        TEST_DATA = testData;
        setName(dataSetName);
    }
    
    /**
     * Adds one sub-suite of testClass per data-set name, in sorted order, each sharing this
     * suite's table. Keys login.user, login.pass and admin.user give sub-suites 'admin' and
     * 'login'. An empty table adds nothing.
     */
    public void addTestSuite(Class testClass) {
        for (Iterator i = getTestDataKeys().iterator(); i.hasNext(); ) {
            String dataSetName = i.next().toString();
            ParametrizedTestSuite subSuite = new ParametrizedTestSuite(testClass, dataSetName, TEST_DATA);
            super.addTest(subSuite);
        }
    }
    
    /**
     * The default is a test that always fails with the message; subclasses may override this.
     */
    protected Test warning(String message) {
        return new Warning(message);
    }
    
    private Set<String> getTestDataKeys() {
        // Collect the distinct key prefixes (everything before the last dot), sorted.
        Set<String> result = new TreeSet<String>();
        Enumeration<?> e = TEST_DATA.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement().toString();
            int index = key.lastIndexOf('.');
            // For example, 'login.user' gives 'login', 'a.b.c' gives 'a.b', and 'plain' gives
            // 'plain'. A dotless key makes a data set whose prefix 'plain.' matches no key, so its
            // tests run with nothing set.
            result.add(index == -1 ? key : key.substring(0, index));
        }
        return result;
    }
    
    /**
     * Plain tests are wrapped so this suite's data parametrizes them. Warning tests and nested
     * suites, including data-set sub-suites, are added unchanged, so each sub-suite keeps
     * parametrizing its own tests.
     */
    public void addTest(Test test) {
        if (!((test instanceof Warning) || (test instanceof TestSuite))) {
            test = new ParametrizedTestWrapper(this, test);
        }
        super.addTest(test);
    }
    
    /**
     * Runs one test with the attributes of its owning data-set suite applied, and reports every
     * outcome against itself.
     */
    static class ParametrizedTestWrapper extends TestCase {
        final Test WRAPPED;
        private final ParametrizedTestSuite suite;
        public ParametrizedTestWrapper(ParametrizedTestSuite suite, Test test) {
            super(null);
            this.suite = suite;
            if (test instanceof TestCase) {
                setName(((TestCase) test).getName());
            }
            WRAPPED = test;
        }
        
        public Test getTest() {
            return WRAPPED;
        }
        
        public void run(TestResult result) {
            // startTest and endTest always pair up, even when parametrizing fails and the wrapped
            // test is skipped.
            result.startTest(this);
            if (parametrizeTest(result)) {
                // Only run the test if setting the attributes succeeded -- if it fails, this is
                // reported against the attributes, not as an error in the test (i.e. whatever is
                // done with the attributes).
                TestResult tmp = new TestResult();
                // A private result keeps the wrapped test's own start and end events away from
                // listeners. Its errors, then its failures, are re-added against the wrapper,
                // whose toString names the data set.
                WRAPPED.run(tmp);
                
                for (Enumeration errors = tmp.errors(); errors.hasMoreElements(); ) {
                    Throwable err = ((TestFailure) errors.nextElement()).thrownException();
                    result.addError(this, err);
                }
                for (Enumeration failures = tmp.failures(); failures.hasMoreElements(); ) {
                    // TestResult.addFailure only accepts AssertionFailedError, so this cast holds
                    // for entries in failures().
                    AssertionFailedError err = (AssertionFailedError) ((TestFailure) failures.nextElement()).thrownException();
                    result.addFailure(this, err);
                }
            }
            result.endTest(this);
        }
        
        /**
         * Keys are matched against the owning suite's current name, which is the data-set name.
         */
        private String getKeyPrefix() {
            return suite.getName();
        }
        
        /**
         * Applies every property "<suite name>.<attr>" to the wrapped test. Each attribute that
         * cannot be set is reported as its own failure or error, and the loop keeps going so that
         * all bad attributes show up in one run. Returns false if any of them failed.
         */
        private boolean parametrizeTest(TestResult result) {
            boolean success = true;
            // keys() follows hash-table order, so attributes are applied in no defined order and
            // setters must not depend on each other's order.
            Enumeration<?> keys = suite.TEST_DATA.keys();
            String prefix = getKeyPrefix() + ".";
            final int prefixLen = prefix.length();
            final Test test = WRAPPED;
            final Class testClass = test.getClass();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement().toString();
                // The length check skips a bare 'login.' key, whose empty attribute name would
                // break charAt(0) in findSetterMethod. Any longer match counts, so with data sets
                // 'a' and 'a.b', the key 'a.b.c' also gives suite 'a' the attribute 'b.c'.
                if (key.startsWith(prefix) && (key.length() > prefixLen)) {
                    String attrName = key.substring(prefixLen);
                    try {
                        final Method setterMethod = findSetterMethod(testClass, attrName);
                        final Field field;
                        // A public field is looked up only when no public method has the setter
                        // name at all. A setter name whose overloads are unusable has already
                        // failed in findSetterMethod.
                        field = setterMethod == null ? findPublicField(testClass, attrName) : null;
                        if ((setterMethod == null) && (field == null)) {
                            // fail throws, so past this point exactly one of setterMethod and
                            // field is non-null.
                            fail("Cannot set value for attribute '" + attrName + "': No setter method or public member field found with that name.");
                        }
                        if (setterMethod != null) {
                            Object value = parseAttributeValue(attrName, suite.TEST_DATA.getProperty(key), setterMethod.getParameterTypes()[0]);
                            Object[] params = { value };
                            try {
                                setterMethod.invoke(test, params);
                            }
                            catch (InvocationTargetException e) {
                                // Unchecked exceptions thrown by the setter propagate as they are
                                // and are recorded below as an error, while checked ones are
                                // turned into a test failure.
                                Throwable t = e.getTargetException();
                                if (t instanceof RuntimeException) {
                                    throw (RuntimeException) t;
                                }
                                if (t instanceof Error) {
                                    throw (Error) t;
                                }
                                fail("Exception in " + setterMethod.getName() + ": " + t.toString());
                            }
                            catch (IllegalAccessException e2) {
                                fail("Cannot set value for attribute '" + attrName + "': " + e2.toString());
                            }
                        } else {
                            Object value = parseAttributeValue(attrName, suite.TEST_DATA.getProperty(key), field.getType());
                            try {
                                field.set(test, value);
                            }
                            catch (IllegalAccessException e) {
                                // Also reached for a public final field, which Field.set refuses
                                // without setAccessible.
                                fail("Cannot set value for attribute '" + attrName + "': " + e.toString());
                            }
                        }
                    }
                    catch (AssertionFailedError e) {
                        // Failures from fail in this block and in the lookup and parse helpers
                        // land here. Anything else, such as a setter's runtime exception, is
                        // recorded as an error. In every case the loop goes on with the next key.
                        result.addFailure(this, e);
                        success = false;
                    }
                    catch (Throwable t) {
                        result.addError(this, t);
                        success = false;
                    }
                }
            }
            return success;
        }
        
        /**
         * Upper-cases the first letter, so 'userName' gives 'setUserName', and searches public
         * methods including inherited ones. Returns null only when no method has that name. If
         * names match but not exactly one takes a single parameter of a valid type, it fails;
         * setCount(int) together with setCount(String) is one such case.
         */
        private Method findSetterMethod(Class testClass, String attrName) {
            final String mname = "set" + Character.toUpperCase(attrName.charAt(0)) + attrName.substring(1);
            Method[] methods = testClass.getMethods();
            Method m = null;
            int numMeths = 0;
            boolean found = false;
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(mname)) {
                    found = true;
                    Class[] params = methods[i].getParameterTypes();
                    if ((params.length == 1) && isValidAttributeType(params[0])) {
                        m = methods[i];
                        numMeths++;
                    }
                }
            }
            if (!found) {
                return null;
            }
            if (numMeths != 1) {
                fail("Cannot set value for attribute '" + attrName + "': " + (numMeths == 0 ? "No" : "More than one") + " setter method with compatible parameter types found.");
            }
            return m;
        }
        
        /**
         * Finds a public field, declared or inherited, by exact name. Returns null if none exists,
         * and fails if its type cannot be built from a string.
         */
        private Field findPublicField(Class testClass, String attrName) {
            Field f;
            try {
                f = testClass.getField(attrName);
            }
            catch (NoSuchFieldException e) {
                f = null;
            }
            if ((f != null) && !isValidAttributeType(f.getType())) {
                fail("Cannot set value for attribute '" + attrName + "': Public member field has incompatible type '" + f.getType().getName() + "'");
            }
            return f;
        }
        
        /**
         * Accepts non-void primitives, the eight wrappers, String, and any type with a public
         * constructor taking one String.
         */
        private boolean isValidAttributeType(Class type) {
            if (type.isPrimitive() && !type.equals(void.class)) {
                return true;
            }
            if (!Boolean.class.equals(type)) {
                if (!Character.class.equals(type)) {
                    if (!Byte.class.equals(type)) {
                        if (!Short.class.equals(type)) {
                            if (!Integer.class.equals(type)) {
                                if (!Long.class.equals(type)) {
                                    if (!Float.class.equals(type)) {
                                        if (!Double.class.equals(type)) {
                                            if (!String.class.equals(type)) {
                                                // Only public constructors are found; for example,
                                                // java.math.BigDecimal qualifies through
                                                // BigDecimal(String).
                                                Class[] params = { String.class };
                                                try {
                                                    type.getConstructor(params);
                                                    return true;
                                                }
                                                catch (NoSuchMethodException e) {
                                                    return false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // the type is a primitive wrapper type or a string
            return true;
        }
        
        /**
         * Converts the property string to a type that isValidAttributeType has accepted. Every
         * parse problem becomes a failure naming the attribute and value. For example, '200' for a
         * byte makes Byte.valueOf throw NumberFormatException, which ends as "Cannot set attribute
         * ... to value '200': ...".
         */
        private Object parseAttributeValue(String key, String stringValue, Class type) {
            try {
                // getProperty returns null when the stored value is not a String. Null is passed
                // on unchanged, and a primitive setter parameter or field then rejects it, which
                // is recorded as an error.
                if (stringValue == null) {
                    return stringValue;
                }
                if (boolean.class.equals(type)) {
                    // Any text other than 'true', in any letter case, gives false, so 'yes'
                    // becomes false without a failure.
                    return Boolean.valueOf(stringValue);
                }
                if (Boolean.class.equals(type)) {
                    return Boolean.valueOf(stringValue);
                }
                if (char.class.equals(type)) {
                    // Exactly one character is required, so both '' and 'ab' fail.
                    if (stringValue.length() != 1) {
                        fail("Cannot set attribute '" + key + "' to value '" + stringValue + "': Value too long.");
                    }
                    return new Character(stringValue.charAt(0));
                }
                if (Character.class.equals(type)) {
                    if (stringValue.length() != 1) {
                        fail("Cannot set attribute '" + key + "' to value '" + stringValue + "': Value too long.");
                    }
                    return new Character(stringValue.charAt(0));
                }
                if (byte.class.equals(type)) {
                    return Byte.valueOf(stringValue);
                }
                if (Byte.class.equals(type)) {
                    return Byte.valueOf(stringValue);
                }
                if (short.class.equals(type)) {
                    return Short.valueOf(stringValue);
                }
                if (Short.class.equals(type)) {
                    return Short.valueOf(stringValue);
                }
                if (int.class.equals(type)) {
                    return Integer.valueOf(stringValue);
                }
                if (Integer.class.equals(type)) {
                    return Integer.valueOf(stringValue);
                }
                if (long.class.equals(type)) {
                    return Long.valueOf(stringValue);
                }
                if (Long.class.equals(type)) {
                    return Long.valueOf(stringValue);
                }
                if (float.class.equals(type)) {
                    return Float.valueOf(stringValue);
                }
                if (Float.class.equals(type)) {
                    return Float.valueOf(stringValue);
                }
                if (double.class.equals(type)) {
                    return Double.valueOf(stringValue);
                }
                if (Double.class.equals(type)) {
                    return Double.valueOf(stringValue);
                }
                if (String.class.equals(type)) {
                    return stringValue;
                }
                Class[] ctorSignature = { String.class };
                Constructor ctor = type.getConstructor(ctorSignature);
                try {
                    Object[] params = { stringValue };
                    return ctor.newInstance(params);
                }
                catch (InvocationTargetException e) {
                    // Unwrapped so the failure message shows the constructor's own exception, not
                    // the reflection wrapper.
                    throw e.getTargetException();
                }
            }
            catch (AssertionFailedError e) {
                // AssertionFailedError is a Throwable, so without this the character-length
                // failure would be caught below and wrapped in a second message.
                throw e;
            }
            catch (Throwable t) {
                fail("Cannot set attribute '" + key + "' to value '" + stringValue + "': " + t.toString());
                // Never reached because fail throws, but Java still requires a return on this
                // path.
                return null;
            }
        }
        
        /**
         * For a TestCase this reads like 'testLogin(com.x.LoginTest)#admin', naming the data set
         * in reports.
         */
        public String toString() {
            return WRAPPED.toString() + "#" + getKeyPrefix();
        }
    }
    
    /**
     * A placeholder test whose run always fails with its message, so data problems found while
     * building a suite appear in the results instead of as exceptions.
     */
    static class Warning extends TestCase {
        private final String MESSAGE;
        
        public Warning(String message) {
            super("warning");
            MESSAGE = message;
        }
        
        protected void runTest() {
            fail(MESSAGE);
        }
    }
    
}
