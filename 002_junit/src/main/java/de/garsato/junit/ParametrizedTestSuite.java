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

import junit.framework.Assert;
import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestFailure;
import junit.framework.TestResult;
import junit.framework.TestSuite;

/**
 * A TestSuite class that allows to run the same TestCase class with several
 * different parameter sets.<p>
 *
 * Only direct numeric (byte, int, float, double, ...), boolean, String, and any
 * other type that provides a String constructor argument can currently be used
 * as parameter of the TestCase.
 *
 * For each parameter set there will be one TestCase instance executed during
 * the test. The test data are defined in a java.util.Properties object, whose
 * format is as follows:<p>
 *
 * <tt>testSet.param = paramValue</tt><p>
 *
 * for each parameter/value pair in the "testSet" for this suite. The testSet
 * names can be arbitrary but should start with some meaningful prefix. The
 * following lines can be used to provide several parameters in one testSet:<p>
 *
 * <tt>
 * setA.param1 = a<br>
 * setA.param2 = b<br>
 * setA.param3 = c<br>
 * setB.param1 = a<br>
 * setB.param2 = b<br>
 * setB.param3 = c
 * </tt><p>
 *
 * These test data can be specified by an Properties instance or via a resource
 * file whose name is the suite name followed by the extension ".properties".<br>
 *
 * Faulty test data will be handled so that the TestSuite instantiation will
 * succeed, but a TestCase will be included in the suite that always fails and
 * contains the error message.<p>
 *
 * Use <code>addTestSuite(TestCase.class)</code> to run the same TestCase for
 * all testSets provided.<p>
 *
 * To run several TestCase classes against the same test data, <code>addTest
 * </code> can be invoked with ParametrizedTestSuite instances that share the
 * Properties instance, e.g.:<p>
 *
 * <pre>
 * ParametrizedTestSuite suite = new ParametrizedTestSuite("myParamSuite", data);
 * suite.addTestSuite(TestCase1.class);
 * testBase.addTest(suite);
 * <p>
 * suite = new ParametrizedTestSuite("myParamSuite", data);
 * suite.addTestSuite(TestCase2.class);
 * testBase.addTest(suite);
 * <p>
 * suite = new ParametrizedTestSuite("myParamSuite", data);
 * suite.addTestSuite(TestCase3.class);
 * testBase.addTest(suite);
 * </pre>
 *
 */
public class ParametrizedTestSuite extends TestSuite {
  /**
   * Properties object that stores the test data.
   */
  private Properties TEST_DATA = null;

  /**
   * An invalid test that contains an error message as warning etc.
   */
  static class Warning extends TestCase {
    /**
     * The warning message.
     */
    private final String MESSAGE;

    /**
     * Create a warning with a message.
     *
     * @param message  The message.
     */
    public Warning(String message){
      super("warning");
      MESSAGE = message;
    }

    protected void runTest(){
      fail(MESSAGE);
    }
  } // class Warning

  /**
   * A Test that wraps another Test and parametrizes it with the parameter set
   * named like the enclosing suite.
   */
  static class ParametrizedTestWrapper extends TestCase {
    /**
     * The wrapped test.
     */
    final Test WRAPPED;

    /**
     * Create a new ParametrizedTestWrapper for the Test.
     *
     * @param owner The enclosing test suite.
     * @param test The Test to be wrapped.
     *
     */
    public ParametrizedTestWrapper(ParametrizedTestSuite owner, Test test) {
      super(null);
      this.owner = owner;
      if (test instanceof TestCase) {
        setName(((TestCase) test).getName());
      }
      WRAPPED = test;
    }

    /**
     * Returns the wrapped Test.
     *
     * @return The wrapped Test
     */
    public Test getTest() {
      return WRAPPED;
    }

    /**
     * Set the parameters and run the wrapped Test.
     *
     * @param result  A TestResult to store the results of the test in.
     */
    public void run(TestResult result) {
      // startTest and endTest are always called as a pair, even when parametrizing fails and the
      // wrapped test is skipped, so listeners see exactly one test per wrapper.
      result.startTest(this);
      if (parametrizeTest(result)) {
        // Run wrapped test
        TestResult tmp = new TestResult();
        WRAPPED.run(tmp);

        // put results into my result object
        for (Enumeration errors = tmp.errors(); errors.hasMoreElements(); ) {
          Throwable err = ((TestFailure) errors.nextElement()).thrownException();
          result.addError(this, err);
        }
        for (Enumeration failures = tmp.failures(); failures.hasMoreElements(); ) {
          // The cast holds because TestResult records only AssertionFailedError instances as
          // failures.
          AssertionFailedError err =
            (AssertionFailedError) ((TestFailure) failures.nextElement()).thrownException();
          result.addFailure(this, err);
        }
      }
      result.endTest(this);
    }

    /** The enclosing test suite. */
    private final ParametrizedTestSuite owner;

    /**
     * Get the prefix for the parameters I use.
     * @return  Prefix name.
     */
    private String getKeyPrefix() {
      return owner.getName();
    }

    /**
     * Set the parameters of the wrapped test.
     *
     * @param result  A TestResult to store the results of the test in.
     *
     * @return true, if the parameters were successfully set, false otherwise
     */
    private boolean parametrizeTest(TestResult result) {
      boolean success = true;
      final Enumeration keys = owner.TEST_DATA.keys();
      // The trailing dot keeps set "a" from matching keys of set "ab"; the length check skips a
      // bare "a." key that has no attribute name after it.
      final String keyPrefix = getKeyPrefix() + ".";
      final int prefixLen = keyPrefix.length();
      final Test test = WRAPPED;
      final Class testClass = test.getClass();
      while (keys.hasMoreElements()) {
        final String key = keys.nextElement().toString();
        if (!key.startsWith(keyPrefix) || key.length() <= prefixLen)
          continue; // key with irrelevant prefix
        final String attributeName = key.substring(prefixLen);
        try {
          // A setter takes precedence; the public field is looked up only when no method of the
          // setter's name exists at all.
          final Method setterMethod = findSetterMethod(testClass, attributeName);
          final Field field;
          if (setterMethod == null)
            field = findPublicField(testClass, attributeName);
          else
            field = null;
          // fail throws AssertionFailedError, which the catch below turns into a recorded failure
          // for this key; the loop then goes on with the remaining keys, so every bad key is
          // reported.
          if (setterMethod == null && field == null)
            fail("Cannot set value for attribute '" + attributeName + "': " +
                 "No setter method or public member field found with that name.");
  
          final Object value;
          if (setterMethod != null) {
            value = parseAttributeValue(attributeName,
                                        owner.TEST_DATA.getProperty(key),
                                        setterMethod.getParameterTypes()[0]);
            final Object[] args = new Object[]{ value };
            try {
              setterMethod.invoke(test, args);
            }
            catch (InvocationTargetException e) {
              // Unchecked exceptions from the setter pass through unchanged to the catch below,
              // which records them as an error instead of a parameter failure.
              final Throwable cause = e.getTargetException();
              if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
              if (cause instanceof Error)
                throw (Error) cause;
              fail("Exception in " + setterMethod.getName() + ": " +
                   cause.toString());
            }
            catch (IllegalAccessException e) {
              fail("Cannot set value for attribute '" + attributeName +
                   "': " + e.toString());
            }
          } else {
            value = parseAttributeValue(attributeName, owner.TEST_DATA.getProperty(key),
                                        field.getType());
            try {
              field.set(test, value);
            }
            catch (IllegalAccessException e) {
              fail("Cannot set value for attribute '" + attributeName +
                   "': " + e.toString());
            }
          }
        } catch (AssertionFailedError e) {
          result.addFailure(this, e);
          success = false;
        } catch (Throwable t) {
          result.addError(this, t);
          success = false;
        }
      }
      return success;
    }

    /**
     * Find a setter method for an attribute in a TestCase class.
     *
     * The setter method must be named "set<attribute_name>" and must have only
     * one parameter of a valid parameter type.
     *
     * @param testClass  Class of the TestCase to parametrize.
     * @param attrName   Name of the attribute to be set.
     *
     * @return  The matching setter Method, or null if no method with that name
     *          exists. If no or more than one method with a compatible
     *          parameter type was found, the test fails.
     */
    private Method findSetterMethod(Class testClass, String attrName) {
      // The first letter of the attribute is upper-cased, e.g. "maxSize" gives "setMaxSize";
      // charAt(0) is safe because the caller never passes an empty name.
      final String methodName = "set" +
                                Character.toUpperCase(attrName.charAt(0)) +
                                attrName.substring(1);
      boolean foundMatchingName = false;
      int matchingMethodCount = 0;
      Method candidate = null;
      final Method[] allMethods = testClass.getMethods();
      for (int i = 0; i < allMethods.length; i++) {
        if (!allMethods[i].getName().equals(methodName)) // check only name
          continue;
        foundMatchingName = true;
        final Class[] params = allMethods[i].getParameterTypes();
        // Overloads with an unsupported parameter type are ignored; only setters taking one value
        // that parseAttributeValue can build count towards the match.
        if (params.length == 1 && isValidAttributeType(params[0])) {
          candidate = allMethods[i];
          matchingMethodCount++;
        }
      }
      if (!foundMatchingName) // no such method at all?
        return null; // nope, we're okay with that
      // Reaching here means the name exists, so zero or several usable overloads make the test
      // fail rather than silently using none or an arbitrary one.
      if (matchingMethodCount != 1) // must have exactly one such method
        fail("Cannot set value for attribute '" + attrName + "': " +
             (matchingMethodCount == 0 ? "No" : "More than one") +
             " setter method with compatible parameter types found.");
      return candidate;
    }

    /**
     * Find a public field for an attribute in a TestCase class.
     *
     * The field must be of a valid attribute type.
     *
     * @param testClass  Class of the TestCase to parametrize.
     * @param fieldName  Name of the field to be set.
     *
     * @return  The Field found or null if no such public field found. If the
     *          field exists but has an invalid type, the test fails.
     */
    private Field findPublicField(Class testClass, String fieldName) {
      try {
        final Field field = testClass.getField(fieldName);
        if (!isValidAttributeType(field.getType())) {
          fail("Cannot set value for attribute '" + fieldName + "': Public " +
               "member field has incompatible type '" + field.getType().getName() + "'");
        }
        return field;
      }
      catch (NoSuchFieldException e) {
        return null;
      }
    }

    /**
     * Check whether the parameter type is valid.
     *
     * Parameter types are valid if they are non-void primitive types, their
     * wrapper types, String, or can be created from a string by a String
     * constructor.
     *
     * @param type  The parameter type to be checked.
     *
     * @return  true iff valid
     */
    private boolean isValidAttributeType(Class type) {
      if (type.isPrimitive() && !type.equals(Void.TYPE))
        return true;
      // Wrapper types, Character and String are accepted directly, before the general check for a
      // public constructor taking one String.
      if (Boolean.class.equals(type) ||
          Character.class.equals(type) ||
          Byte.class.equals(type) ||
          Short.class.equals(type) ||
          Integer.class.equals(type) ||
          Long.class.equals(type) ||
          Float.class.equals(type) ||
          Double.class.equals(type) ||
          String.class.equals(type)
         )
        return true;
      // now it's getting harder
      final Class[] ARG_TYPES = new Class[]{ String.class };
      try {
        type.getConstructor(ARG_TYPES);
        return true;
      }
      catch (NoSuchMethodException e) {
        // ignore
      }
      return false;
    }

    /**
     * Parse the attribute value and create an Object of the parameter type.
     *
     * @param name   Name of the attribute, used for error messages.
     * @param value  String value to be parsed.
     * @param type   valid parameter type as determined by the findSetterMethod method.
     *
     * @return  The parsed value with the right type.
     */
    private Object parseAttributeValue(
      String name, String value,
      Class type
    ) {
      try {
        // A null value is passed on as is; this path is not taken for keys obtained from the data
        // itself, since each key has a value.
        if (value == null)
          return value;
        if (Boolean.TYPE.equals(type) ||
            Boolean.class.equals(type))
          return Boolean.valueOf(value);
        if (Character.TYPE.equals(type) ||
            Character.class.equals(type)) {
          // Only exactly one character is accepted; an empty value fails as well, with the same
          // message.
          if (value.length() != 1) {
            fail("Cannot set attribute '" + name +
                 "' to value '" + value + "': Value too long.");
          }
          return new Character(value.charAt(0));
        }
        if (Byte.TYPE.equals(type) ||
            Byte.class.equals(type))
          return Byte.valueOf(value);
        if (Short.TYPE.equals(type) ||
            Short.class.equals(type))
          return Short.valueOf(value);
        if (Integer.TYPE.equals(type) ||
            Integer.class.equals(type))
          return Integer.valueOf(value);
        if (Long.TYPE.equals(type) ||
            Long.class.equals(type))
          return Long.valueOf(value);
        if (Float.TYPE.equals(type) ||
            Float.class.equals(type))
          return Float.valueOf(value);
        if (Double.TYPE.equals(type) ||
            Double.class.equals(type))
          return Double.valueOf(value);
        if (String.class.equals(type))
          return value;

        final Class[] ARG_TYPES = new Class[]{ String.class };
        final Constructor c = type.getConstructor(ARG_TYPES);
        try {
          final Object[] ARG = new Object[]{ value };
          return c.newInstance(ARG);
        }
        catch (InvocationTargetException e) {
          // The constructor's own exception is rethrown so the catch-all below reports the real
          // cause, not the reflection wrapper.
          throw e.getTargetException();
        }
      }
      catch (AssertionFailedError e) {
        throw e;
      }
      catch (Throwable t) {
        fail("Cannot set attribute '" + name + "' to value '" + value +
             "': " + t.toString());
        // fail always throws, so this return only satisfies the compiler.
        return null; // unreachable
      }
    }

    /**
     * Convert to a string.
     */
    public String toString() {
      // Appending the set name tells apart the runs of the same test method for different
      // parameter sets.
      return WRAPPED.toString() + "#" + getKeyPrefix();
    }
  } // class ParametrizedTestWrapper

  /**
   * Prepare or clone the test data Properties.
   *
   * @param rawData  The Properties passed to the constructor.
   * @param clone    Whether to clone them before use.
   * @return  The Properties to be used in the test.
   */
  private Properties prepareTestData(Properties rawData, boolean clone) {
    // A null data set becomes an empty Properties plus a failing warning test, so construction
    // never throws and the problem is visible in the results.
    if (rawData == null) {
      super.addTest(warning("No test data specified for test suite '" +
                            getName() + "'!"));
      return new Properties();
    }
    if (rawData.isEmpty()) {
      super.addTest(warning("Test data definition for test suite '" +
                            getName() + "' is empty!"));
    }
    // Data passed in by the caller is cloned so changes the caller makes afterwards do not reach
    // the suite; data loaded from a resource is already private and is not cloned.
    return clone ? (Properties) rawData.clone()
                 : rawData;
  }

  /**
   * Find the test data in a resource.
   *
   * @param name  The name used to find the resource.
   * @return  The test data Properties.
   */
  private Properties findTestData(String name) {
    final String resourceName = name + ".properties";
    InputStream res = getClass().getResourceAsStream(resourceName);
    final Properties prop = new Properties();
    // A missing or unreadable resource still yields empty Properties; prepareTestData then adds a
    // second warning about the empty data.
    if (res == null) {
      super.addTest(warning("Cannot load test data: Resource '" +
                            resourceName + "' not found!"));
    } else
      try {
        prop.load(res);
      }
      catch (IOException e) {
        super.addTest(warning("Cannot load test data from resource '" +
                              resourceName + "': " + e.toString()));
      }
      finally {
        try { res.close(); } catch (IOException e) { }
      }
    return prepareTestData(prop, false);
  }

  /**
   * Find the test data in the resource named like the class, with "."
   * replaced by "/" and prepended with "/".
   *
   * @param testClass  The class used to find the resource.
   * @return  The test data Properties.
   */
  private Properties findTestData(Class testClass) {
    // The leading "/" makes getResourceAsStream look the path up from the classpath root instead
    // of relative to this class's package, e.g. a.b.MyTest gives "/a/b/MyTest.properties".
    return findTestData("/" + testClass.getName().replace('.', '/'));
  }

  /**
   * Create an unnamed ParametrizedTestSuite with the testData Properties.
   *
   * @param testData Properties object with the test data.
   */
  public ParametrizedTestSuite(Properties testData) {
    this(null, testData);
  }

  /**
   * Create an named ParametrizedTestSuite with the testData Properties.
   *
   * @param name     Name of the suite.
   * @param testData Properties object with the test data.
   */
  public ParametrizedTestSuite(String name, Properties testData) {
    super(name);
    TEST_DATA = prepareTestData(testData, true);
  }

  /**
   * Create an named ParametrizedTestSuite with the test data from the resource
   * named like the suite followed by ".properties".
   *
   * @param name     Name of the suite.
   */
  public ParametrizedTestSuite(String name) {
    super(name);
    TEST_DATA = findTestData(name);
  }

  /**
   * Create a ParametrizedTestSuite for the test data in the resource with the
   * same name as the testClass.
   *
   * @param testClass  Class of the TestCase to be run with the parameter sets.
   */
  public ParametrizedTestSuite(Class testClass) {
    super(testClass.getName());
    TEST_DATA = findTestData(testClass);
    // With no data, no test methods are added, leaving only the warnings to report the problem.
    if (!TEST_DATA.isEmpty())
      addTestSuite(testClass);
  }

  /**
   * Create an named ParametrizedTestSuite for the tests of testClass with the
   * testData Properties.
   *
   * @param testClass  Class of the TestCase to be run.
   * @param name     Name of the suite.
   * @param testData Properties object with the test data.
   */
  private ParametrizedTestSuite(Class testClass, String name, Properties testData) {
    // The superclass constructor adds the test methods through the overridden addTest before
    // TEST_DATA is assigned below; this works only because the wrappers read owner.TEST_DATA
    // later, at run time, not during construction.
    super(testClass);
    TEST_DATA = testData;
    setName(name);
  }

  /**
   * Return a warning message wrapped in a TestCase whose runTest() method fails
   * and prints the warning, so that JUnit will show and report it.
   *
   * @param message  The warning message.
   * @return  The Warning wrapped in a TestCase.
   */
  public static Test warning(String message) {
    return new Warning(message);
  }

  /**
   * Return the keys for the test data Properties. One parameter set name can
   * contain several key-value pairs. In that case, only one key is returned, and
   * the extension is left off.
   */
  private Set getTestDataKeys() {
    // A TreeSet both removes duplicate set names (setA.param1 and setA.param2 both give setA) and
    // fixes the run order alphabetically, whatever the Properties hash order is.
    final Set keys = new TreeSet();
    Enumeration allKeys = TEST_DATA.keys();
    while (allKeys.hasMoreElements()) {
      String rawKey = allKeys.nextElement().toString();
      // The set name is cut at the last dot, so "a.b.param" belongs to set "a.b"; a key without
      // any dot becomes a set name of its own, with no parameters matching it.
      final int endIdx = rawKey.lastIndexOf('.');
      keys.add(endIdx != -1 ? rawKey.substring(0, endIdx)
                            : rawKey);
    }
    return keys;
  } 

  /**
   * Add all test cases defined with an Properties object specified in the
   * constructor.
   *
   * @param testClass  A TestCase class to be invoked with the test data.
   */
  public void addTestSuite(Class testClass) {
    final Iterator keys = getTestDataKeys().iterator();
    while (keys.hasNext()) {
      // Each child suite is built with TestSuite(Class), which calls this class's overridden
      // addTest for every test method, so every method gets wrapped in a ParametrizedTestWrapper;
      // the child's name is the set name, which the wrapper then uses as its key prefix.
      super.addTest(new ParametrizedTestSuite(testClass, keys.next().toString(),
                                              TEST_DATA));
    }
  }

  /**
   * Overwrite TestSuite.addTest() so that each added test will be parametrized.
   * Tests that are already TestSuites will be added without parametrization.
   *
   * @param test  the test to be included in the suite
   */
  public void addTest(Test test) {
    // Warnings and nested suites go in unwrapped: wrapping a Warning would try to set parameters
    // on it, and a nested ParametrizedTestSuite already wraps its own tests under its own name.
    if (test instanceof Warning ||
        test instanceof TestSuite) {
      super.addTest(test);
      return;
    }

    super.addTest(new ParametrizedTestWrapper(this, test));
  }

} // class ParametrizedTestSuite
