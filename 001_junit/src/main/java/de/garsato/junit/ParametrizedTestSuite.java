/*
 * Runs JUnit 3 tests once per named data set, where the data sets come from a Properties table
 * that is usually loaded from a classpath resource named after the test class. Keys of the form
 * set.attribute are grouped by the part before the last dot, and each group becomes a child suite
 * built from the test class and named after the group. Each plain test added to a suite is
 * wrapped. When run, the wrapper writes every attribute of its suite's group into the test through
 * a public setter or public field, converting the text to that member's type, and only then runs
 * the test. Parent and child suites share one table, and wrappers read both the table and their
 * suite's name only at run time.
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
	 * Shared by reference with every child suite; once a constructor has finished it is never
	 * null, though it may be empty.
	 */
	private Properties TEST_DATA;
	
	/**
	 * A missing or empty table is reported by adding a failing warning test rather than by
	 * throwing, so the problem shows up when the suite runs. With clone set, the suite keeps its
	 * own table, so later changes by the caller don't reach it.
	 */
	private final Properties prepareTestData(Properties testData, 
	                                         boolean    clone)
	{
		if (testData == null) {
			super.addTest(
				warning(
					"No test data specified for test suite '" +
					this.getName() +
					"'!"
				)
			);
			
			return new Properties();
		}
		
		if (testData.isEmpty())
			super.addTest(
				warning(
					"Test data definition for test suite '" +
					this.getName() +
					"' is empty!"
				)
			);

		return ((clone) ? ((Properties)testData.clone()) : testData);
	}
	
	/**
	 * The resource is looked up through the runtime class, so a path without a leading slash
	 * resolves against that class's package. A missing resource adds a warning and leaves the
	 * table empty, and prepareTestData then adds a second warning about the empty table.
	 */
	private final Properties findTestData(String resourcePath) {
		String path = resourcePath + ".properties";
		InputStream is = this.getClass().getResourceAsStream(path);
		Properties  prop = new Properties();
		
		if (is == null)
			super.addTest(
				this.warning(
					"Cannot load test data: Resource '" +
					path +
					"' not found!"
				)
			);
		else
			try {
				prop.load(is);
			}
			catch (final IOException iex) {
				super.addTest(
					this.warning(
						"Cannot load test data from resource '" +
						path +
						"': " +
						iex.toString()
					)
				);
			}
			finally {
				try { is.close(); } catch (final IOException iex) { }
			}
			
		return this.prepareTestData(prop, false);
	}
	
	/**
	 * A class a.b.MyTest maps to the absolute path /a/b/MyTest, so the data file is
	 * a/b/MyTest.properties on the classpath.
	 */
	private final Properties findTestData(Class testClass) {
		return this.findTestData(
			   "/" +
	           testClass
	           .getName()
	           .replace('.', '/')
	    );
	}
	
	protected Test warning(String message) {
		return new Warning(message);
	}
	
	/**
	 * For keys a.x, a.y and b.c.z the result is [a, b.c], sorted by the TreeSet. A key without a
	 * dot, such as x, is taken whole as a set name.
	 */
	private final Set getTestDataKeys() {
		Set  keys = new TreeSet();
		Enumeration keyEnum = this.TEST_DATA.keys();
		
		while (keyEnum.hasMoreElements()) {
			String key = keyEnum.nextElement().toString();
			int    pos = key.lastIndexOf('.');
			
			keys.add((pos == -1) ? key : key.substring(0, pos));
		}
		
		return keys;
	}
	
	/**
	 * Adds one child suite per data-set name, in sorted order, each built from testClass and named
	 * after its set, all sharing this suite's table.
	 */
	public void addTestSuite(Class testClass) {
		Iterator keys = this.getTestDataKeys().iterator();
		
		while (keys.hasNext())
			super.addTest(
				new ParametrizedTestSuite(
					testClass,
					keys.next().toString(),
					this.TEST_DATA
				)
			);
	}
	
	/**
	 * Every test reaches a suite through here, including those that the inherited TestSuite(Class)
	 * constructor creates for each test method. Anything that is not a suite or a warning is bound
	 * to this suite, whose name later selects the keys applied to it.
	 */
	public void addTest(Test test) {
		if ((test instanceof Warning) || (test instanceof TestSuite))

			// We do not parametrize these tests.
			super.addTest(test);
			
		else
		
			super.addTest(
				new ParametrizedTestWrapper(this, test)
			);
	}
	
	private final void resetTestData() {
		this.TEST_DATA = null;
	}
	
	public ParametrizedTestSuite(Properties testData) {
		this(null, testData);
	}
	
	/**
	 * Tests added later read keys prefixed with name and a dot: with name x, the key x.count sets
	 * their count attribute. No child suites are made here.
	 */
	public ParametrizedTestSuite(String name, Properties testData) {
		super(name);
		this.resetTestData();
		this.TEST_DATA = this.prepareTestData(testData, true);
	}
	
	/**
	 * The resource path is also the suite name, so added tests read keys that begin with that path
	 * and a dot.
	 */
	public ParametrizedTestSuite(String resourcePath) {
		super(resourcePath);
		this.resetTestData();
		this.TEST_DATA = this.findTestData(resourcePath);
	}
	
	/**
	 * With an empty or missing data file no child suite is added, and the suite holds only
	 * warnings.
	 */
	public ParametrizedTestSuite(Class testClass) {
		super(testClass.getName());
		this.resetTestData();
		this.TEST_DATA = this.findTestData(testClass);
		
		if (!this.TEST_DATA.isEmpty())
			this.addTestSuite(testClass);
	}
	
	private ParametrizedTestSuite(Class      testClass,
								  String     setupKey,
								  Properties testData) 
	{
		// TestSuite(Class) adds one test per test method through the overridden addTest, so each
		// method becomes a wrapper bound to this suite. TEST_DATA is still unset then; wrappers
		// read it only at run time, after the assignment below has set the shared data.
		super(testClass);
		this.resetTestData();
		this.TEST_DATA = testData;
		// Wrappers created during super read the suite name only when they run, so renaming here
		// makes the set key their prefix.
		this.setName(setupKey);
	}
	
	/**
	 * Fails with the stored message, so a data problem appears as a failure in the run's results.
	 */
	static class Warning extends TestCase {
		private final String MESSAGE;
		
		protected void runTest() {
			this.fail(MESSAGE);
		}
		
		public Warning(String message) {
			super("warning");
			this.MESSAGE = message;
		}
	}
	
	static class ParametrizedTestWrapper extends TestCase {
	
		final Test                  WRAPPED;
		final ParametrizedTestSuite suite;
	
		public Test getTest() {
			return this.WRAPPED;
		}
		
		/**
		 * Events for the wrapped test go to a private TestResult, so listeners of result see only
		 * the wrapper start and end. The test's errors, then its failures, are re-reported against
		 * the wrapper. If any attribute could not be set, the test never runs.
		 */
		public void run(TestResult result) {
			result.startTest(this);

			if (this.parametrizeTest(result)) {
				TestResult tmp = new TestResult();
				this.WRAPPED.run(tmp);
				Enumeration errors = tmp.errors();
				
				while (errors.hasMoreElements()) {
					Throwable err = ((TestFailure)errors.nextElement()).thrownException();
					result.addError(this, err);
				}
				
				Enumeration failures = tmp.failures();
				
				while (failures.hasMoreElements()) {
					// The cast holds because TestResult stores failures only through addFailure,
					// which takes an AssertionFailedError.
					AssertionFailedError err = 
						(AssertionFailedError)
						((TestFailure)failures.nextElement()).thrownException();
					result.addFailure(this, err);
				}
			}
			
			result.endTest(this);
		}
		
		private final String getKeyPrefix() {
			// Read on each call, so the suite's current name selects the keys, not the name it had
			// when the wrapper was built.
			return suite.getName();
		}
		
		/**
		 * Sets every attribute of this data set on the wrapped test before it runs. Each attribute
		 * that cannot be set is reported as a failure or error of the wrapper, and the rest are
		 * still tried. Only a false result keeps the test from running.
		 */
		private final boolean parametrizeTest(TestResult result) {
			boolean		success = true;
			Enumeration keys = suite.TEST_DATA.keys();
			String      keyPrefix = this.getKeyPrefix() + '.';
			int         prefLen = keyPrefix.length();
			Test        test = this.WRAPPED;
			Class       testClass = test.getClass();
			
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				
				// Keys must be strictly longer than the prefix: for suite a, a.count gives
				// attribute count, while a. and ab.x are skipped. Hashtable order is undefined, so
				// attributes are set in no fixed order.
				if (key.startsWith(keyPrefix) && 
					(key.length() > prefLen))
				{
					String attributeName = key.substring(prefLen);
					
					try {
						Method setterMethod = this.findSetterMethod(testClass, attributeName);
						Field  field = null;
						
						// A field is tried only when no public method with the setter's name
						// exists at all. A name match without a usable overload has already failed
						// inside findSetterMethod.
						if (setterMethod == null)
							field = this.findPublicField(testClass, attributeName);
							
						if ((setterMethod == null) && (field == null))
							this.fail(
								"Cannot set value for attribute '" +
								attributeName +
								"': No setter method or public member "+
								"field found with that name."
							);
						
						Object value;
						
						if (setterMethod != null) {
							value = this.parseAttributeValue(
								attributeName,
								suite.TEST_DATA.getProperty(key),
								setterMethod.getParameterTypes()[0]
							);
							
							Object[] args = { value };
							
							try {
								setterMethod.invoke(
									test, 
									args
								);
							}
							catch (InvocationTargetException itex) {
								Throwable cause = itex.getTargetException();
								
								// Unchecked exceptions from the setter propagate unchanged to the
								// catch below, which records them as an error, not a failure.
								if (cause instanceof RuntimeException)
									throw (RuntimeException)cause;
									
								// An AssertionFailedError from the setter is also an Error, so it
								// lands in the failure catch, not the error catch.
								if (cause instanceof Error)
									throw (Error)cause;
									
								this.fail(
									"Exception in "+
									setterMethod.getName()+
									": " +
									cause.toString()
								);
							}
							catch (IllegalAccessException iaex) {

								this.fail(
									"Cannot set value for attribute '" +
									attributeName +
									"': " +
									iaex.toString()
								);
							}
						} else {
							value = this.parseAttributeValue(
								attributeName,
								suite.TEST_DATA.getProperty(key),
								field.getType()
							);
						
							try {
								field.set(test, value);
							}
							catch (IllegalAccessException iaex) {
								this.fail(
									"Cannot set value for attribute '" +
									attributeName +
									"': " +
									iaex.toString()
								);
							}
						}
					}
					catch (AssertionFailedError afex) {
						// The loop goes on after a bad attribute, so a single run reports every
						// attribute that could not be set.
						result.addFailure(this, afex);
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
		 * Looks for set followed by the attribute name with its first letter upper-cased (count
		 * gives setCount) among public methods, inherited ones included. It returns null only when
		 * no method has that name. It fails unless exactly one overload takes a single supported
		 * type: setCount(int) with setCount(String) counts 2, and setCount(Object) alone counts 0.
		 */
		private final Method findSetterMethod(Class   testClass,
											  String  attributeName) 
		{
			String methodName = 
			    "set"+
			    Character.toUpperCase(attributeName.charAt(0))+
			    attributeName.substring(1);
			Method   methods[] = testClass.getMethods();
			Method   matched = null;
			boolean  nameFound = false;
			int      foundCount = 0;
			
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(methodName)) {
					nameFound = true;
					
					Class params[] = methods[i].getParameterTypes();
					
					if ((params.length == 1) &&
						this.isValidAttributeType(params[0]))
					{
						foundCount++;
						matched = methods[i];
					}
				}
			}
			
			if (!nameFound)
				return null;
			
			if (foundCount != 1)
				this.fail(
					"Cannot set value for attribute '" +
					attributeName +
					"': " +
					((foundCount == 0)
					  ? 
					  "No" 
					  :
					  "More than one"
					) +
					" setter method with compatible parameter types found."
				);

			return matched;
		}
		
		/**
		 * Returns null when no public field has that name; a field of unsupported type fails
		 * instead.
		 */
		private final Field findPublicField(Class  testClass, 
											String attributeName)
		{
			try {
				Field f = testClass.getField(attributeName);
				
				if (!this.isValidAttributeType(f.getType()))
					this.fail(
						"Cannot set value for attribute '" +
						attributeName +
						"': Public member field has incompatible type '" +
						f.getType().getName() +
						'\''
					);
				
				return f;
			}
			catch (NoSuchFieldException nsfex) {
				return null;
			}
		}
		
		/**
		 * The String constructor is what parseAttributeValue uses to build values of types outside
		 * the fixed list.
		 */
		private final boolean isValidAttributeType(Class attributeType) {
			if ((attributeType.isPrimitive() &&
				 !attributeType.equals(Void.TYPE)) ||
				(Boolean.class.equals(attributeType) ||
				 Character.class.equals(attributeType) ||
				 Byte.class.equals(attributeType) ||
				 Short.class.equals(attributeType) ||
				 Integer.class.equals(attributeType) ||
				 Long.class.equals(attributeType) ||
				 Float.class.equals(attributeType) ||
				 Double.class.equals(attributeType) ||
				 String.class.equals(attributeType)))
				return true;

			// Any other type needs a public constructor taking a single String.
			try {
				attributeType.getConstructor(new Class[] { String.class });
				return true;
			}
			catch (NoSuchMethodException nsmex) {
				return false;
			}
		}
		
		/**
		 * Primitive types come back as wrapper objects, which Method.invoke and Field.set unbox.
		 * Boolean.valueOf gives true only for "true" in any letter case, so any other text becomes
		 * false. Bad numbers, such as 300 for a byte, throw NumberFormatException, which the final
		 * catch turns into a failure naming the attribute and the value.
		 */
		private final Object parseAttributeValue(String attributeName,
												 String valueStr,
												 Class  valueType) 
		{
			try {
				if (valueStr == null)
					return valueStr;
					
				if (Boolean.TYPE.equals(valueType) || 
					Boolean.class.equals(valueType))

					return Boolean.valueOf(valueStr);
					
				if (Character.TYPE.equals(valueType) ||
					Character.class.equals(valueType)) {
					
					if (valueStr.length() == 1)
					return new Character(valueStr.charAt(0));
						
						this.fail(
							"Cannot set attribute '" +
							attributeName +
							"' to value '" + 
							valueStr +
							"': Value too long."
						);
				}
				
				if (Byte.TYPE.equals(valueType) ||
					Byte.class.equals(valueType))
					return Byte.valueOf(valueStr);
				
				if (Short.TYPE.equals(valueType) ||
					Short.class.equals(valueType))
					return Short.valueOf(valueStr);
							
				if (Integer.TYPE.equals(valueType) ||
					Integer.class.equals(valueType))
					return Integer.valueOf(valueStr);
				
				if (Long.TYPE.equals(valueType) ||
					Long.class.equals(valueType))
					return Long.valueOf(valueStr);
				
				if (Float.TYPE.equals(valueType) ||
					Float.class.equals(valueType))
					return Float.valueOf(valueStr);
				
				if (Double.TYPE.equals(valueType) ||
					Double.class.equals(valueType))
					return Double.valueOf(valueStr);
				
				if (String.class.equals(valueType))
					return valueStr;

				Constructor ctor = valueType
					.getConstructor(
						new Class[] { String.class }
					);
				
				try {
					return ctor.newInstance(
						new Object[] { valueStr }
					);
				}
				catch (InvocationTargetException itex) {
					// Unwrapped so that the message shows the constructor's own exception.
					throw itex.getTargetException();
				}
			}
			catch (AssertionFailedError afex) {
				throw afex;
			}
			catch (Throwable t) {
				this.fail(
					"Cannot set attribute '" +
					attributeName +
					"' to value '" + 
					valueStr +
					"': " +
					t.toString()
				);
			}
			
			return null;
		}

		/**
		 * For example testAdd(a.MyTest)#setA, which tells one data set's run of a test from
		 * another's.
		 */
		public String toString() {
			return 
				this.WRAPPED.toString() + 
				'#' +
				this.getKeyPrefix();
		}
		
		public ParametrizedTestWrapper(ParametrizedTestSuite parent, Test test) {
			super(null);
			this.suite   = parent;
			
			// Other test types leave the wrapper's name null.
			if (test instanceof TestCase)
				this.setName(((TestCase)test).getName());
			
			this.WRAPPED = test;
		}
	}
}
