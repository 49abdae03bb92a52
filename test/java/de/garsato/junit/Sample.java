package de.garsato.junit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * The TestCase that the tests parametrise. Its name keeps Surefire from running it on its own.
 */
public class Sample extends TestCase {

    /** One line for each run of testValues, with the values that run received. */
    static final List<String> RECEIVED = new ArrayList<String>();

    /**
     * Public fields are set directly when no setter fits; label has a setter, which wins over its
     * field.
     */
    public String label;
    public int count;
    public Character letter;
    public BigDecimal amount;
    public boolean flag;
    public Object thing;

    public Sample(String name) {
        super(name);
    }

    /** Marks the value, so a test can tell that the setter was used and not the field. */
    public void setLabel(String label) {
        this.label = "[" + label + "]";
    }

    /**
     * Takes Object, which the suite does not accept as compatible with a data value.
     */
    public void setOdd(Object odd) {
    }

    /**
     * Together with the String overload, two setters fit one value, which is reported as
     * ambiguous.
     */
    public void setTwice(int twice) {
    }

    public void setTwice(String twice) {
    }

    public void setChecked(String checked) throws Exception {
        throw new Exception("refused " + checked);
    }

    public void setRefused(String refused) {
        throw new IllegalArgumentException("refused " + refused);
    }

    public void testValues() {
        RECEIVED.add(label + "," + count + "," + letter + "," + amount + "," + flag);
    }

    public void testCountBelowTen() {
        assertTrue("count " + count + " is not below ten", count < 10);
    }
}
