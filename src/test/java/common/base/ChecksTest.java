/*
 * Tests the precondition helpers in Checks and the ObjectStrings toString builder. checkNotNull
 * returns its argument or throws with the given message. checkState and checkArgument format their
 * %s templates into the exception message. toStringHelper renders values in braces after the
 * class's simple name.
 */
package common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChecksTest {

    @Test
    public void checksThrowWithTheirFormattedMessages() {
        Object ref = new Object();
        // checkNotNull hands back the same reference, so it can wrap an assignment.
        assertSame(ref, Checks.checkNotNull(ref, "msg"));
        try {
            Checks.checkNotNull(null, "请输入请求参数");
            fail();
        } catch (NullPointerException e) {
            assertEquals("请输入请求参数", e.getMessage());
        }
        try {
            Checks.checkState(false, "state %s", "bad");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("state bad", e.getMessage());
        }
        try {
            Checks.checkArgument(false, "index %s of %s", 5, 3);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("index 5 of 3", e.getMessage());
        }
        // A true condition throws nothing, even with a null argument or more arguments than
        // placeholders.
        Checks.checkState(true, "never %s", null);
        Checks.checkArgument(true, "never %s", 0, 0);
    }

    @Test
    public void toStringHelperListsValuesArraysAndNulls() {
        // Arrays print by content, nested ones too, and null prints as null; values are joined by
        // a comma and a space.
        String text = ObjectStrings.toStringHelper(this)
                .addValue(1).addValue(null).addValue(new int[] {1, 2}).addValue(new String[][] {{"a"}})
                .toString();
        assertEquals("ChecksTest{1, null, [1, 2], [[a]]}", text);
        // With no values, only empty braces follow the name.
        assertEquals("ChecksTest{}", ObjectStrings.toStringHelper(this).toString());
    }
}
