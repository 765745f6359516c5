/*
 * Builds debug strings of the form SimpleName{a, b} through a chained helper. toStringHelper takes
 * the object's simple class name, addValue appends to a singly linked list that starts at an empty
 * head node, and toString walks that list in insertion order. Holder names are never assigned and
 * omitNullValues stays false, so entries print as bare values and nulls print as null.
 */
package common.base;

import java.util.Arrays;

public final class ObjectStrings {
  /** Creates an instance of {@link ToStringHelper}. */
  public static ToStringHelper toStringHelper(Object self) {
    // An anonymous class has an empty simple name, which gives output such as {1}.
    return new ToStringHelper(self.getClass().getSimpleName());
  }

  /**
   * Builds a string of the form {@code Name{value, value, ...}} from the appended values.
   */
  public static final class ToStringHelper {
    private static final class ValueHolder {
      String name;
      Object value;
      ValueHolder next;
    }

    private final String name;
    /**
     * head is a sentinel that never holds a value, so output starts at head.next.
     */
    private final ValueHolder head;
    private ValueHolder tail;
    private boolean omitNullValues;

    private ToStringHelper(String name) {
      this.head = new ValueHolder();
      this.tail = head;
      this.omitNullValues = false;
      this.name = Checks.checkNotNull(name);
    }

    private ValueHolder addHolder() {
      ValueHolder valueHolder = new ValueHolder();
      // Links the new node after the current tail and then makes it the tail, keeping appends
      // constant-time.
      tail = tail.next = valueHolder;
      return valueHolder;
    }

    private ToStringHelper appendValue(Object value) {
      ValueHolder valueHolder = addHolder();
      valueHolder.value = value;
      return this;
    }

    /**
     * Adds an unnamed value to the formatted output.
     */
    public ToStringHelper addValue(Object value) {
      return appendValue(value);
    }

    /**
     * Returns the class name followed by the appended values in braces, separated by ", ".
     */
    @Override
    public String toString() {
      boolean omitNullValues = this.omitNullValues;
      String nextSeparator = "";
      StringBuilder builder = new StringBuilder(32).append(name).append('{');
      for (ValueHolder valueHolder = head.next;
          valueHolder != null;
          valueHolder = valueHolder.next) {
        Object value = valueHolder.value;
        // With omitNullValues false, this is always true and every entry is printed.
        if (omitCondition(omitNullValues,value)) {
          builder.append(nextSeparator);
          // The separator is empty only before the first entry, so two values give Name{a, b}.
          nextSeparator = ", ";

          if (doCondition(valueHolder.name)) {
            builder.append(valueHolder.name).append('=');
          }
          // Wrapping the array in a one-element Object[] and stripping the outer brackets prints
          // its contents, nested arrays included. For example, int[]{1, 2} gives [[1, 2]], which
          // is cut to [1, 2].
          if (isArray(value)) {
            // Arrays.deepToString() never returns "null".
            String arrayString =
                java.util.Arrays.deepToString(new Object[] {value});
            builder.append(arrayString, 1, arrayString.length() - 1);
          } else {
            // StringBuilder.append(Object) writes null as the text null.
            builder.append(value);
          }
        }
      }
      return builder.append('}').toString();
    }

    private boolean doCondition(final String vh) {
      return vh != null;
    }

    private boolean omitCondition(final boolean omit, final Object val) {
      return (!omit) || (val != null);
    }

    private boolean isArray(final Object val) {
      return (val != null) && (val.getClass().isArray());
    }
  }
}
