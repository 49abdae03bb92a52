import java.math.BigDecimal;

import junit.framework.Test;
import junit.framework.TestCase;

import de.garsato.junit.ParametrizedTestSuite;

/**
 * Runs once for each data set in VatTest.properties: net comes through its setter, rate and
 * gross through their public fields.
 */
public class VatTest extends TestCase {

    private BigDecimal net;
    public int rate;
    public BigDecimal gross;

    public VatTest(String name) {
        super(name);
    }

    public static Test suite() {
        return new ParametrizedTestSuite(VatTest.class);
    }

    public void setNet(BigDecimal net) {
        this.net = net;
    }

    public void testGross() {
        // Rate is a whole percent, so net 10.00 at 19 gives 10.00 + 1.9000 = 11.90. setScale(2)
        // throws if any digit beyond cents is nonzero. Gross needs exactly two decimals, since
        // BigDecimal equality compares scale.
        BigDecimal computed = net.add(net.multiply(new BigDecimal(rate)).movePointLeft(2)).setScale(2);
        System.out.println(getName() + ": " + net + " + " + rate + "% = " + computed);
        assertEquals(gross, computed);
    }

    public void testRateIsKnown() {
        System.out.println(getName() + ": " + rate + "%");
        assertTrue(rate == 0 || rate == 7 || rate == 19);
    }
}
