/*
 * Wraps JUnit's Assert.assertTrue, which throws AssertionFailedError when result is false.
 */
package zesty.pinout.common;

import junit.framework.Assert;

public class PinoutAssert {

    public static void ASSERT(boolean result) {
        Assert.assertTrue(result);
    }

}
