package common.base;

import java.util.Objects;

public final class Checks {

  /**
   * Ensures that an object reference is not null.
   *
   * @param reference an object reference
   * @return the non-null reference that was validated
   * @throws NullPointerException if {@code reference} is null
   */
   public static  <T> T checkNotNull(T reference) {
    // Throws NullPointerException without a message.
    return Objects.requireNonNull(reference);
  }

  /**
   * Ensures that an object reference is not null.
   *
   * <p>Like {@link #checkNotNull(Object)}, but uses {@code errorMessage} as the exception
   * message.
   */
  public static <T> T checkNotNull(
      T reference,
      Object errorMessage)
      {
    if (reference == null) {
      // String.valueOf turns a null errorMessage into "null" instead of raising a second
      // exception.
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }

  /**
   * Ensures the truth of an expression involving the state of the calling instance.
   *
   * @param expression a boolean expression
   * @param errorMessageTemplate a template for the exception message
   * @param errorMessageArg the argument placed into errorMessageTemplate
   * @throws IllegalStateException if {@code expression} is false
   */
  public static void checkState(
      boolean expression,
      String errorMessageTemplate,
      Object errorMessageArg) {
    if (!expression) {
      // The message is formatted only when the check fails, so a passing check does no string
      // work.
      throw new IllegalStateException(
          Strings.format(errorMessageTemplate, errorMessageArg));
    }
  }

  /**
   * Ensures the truth of an expression involving one or more parameters to the calling method.
   *
   * @param expression a boolean expression
   * @param errorMessageTemplate a template for the exception message
   * @param a the first argument placed into errorMessageTemplate
   * @param b the second argument placed into errorMessageTemplate
   * @throws IllegalArgumentException if {@code expression} is false
   */
  public static void checkArgument(
      boolean expression, String errorMessageTemplate, int a, int b) {
    // Taking int parameters means boxing for the message happens only inside this failure branch,
    // not on every call.
    if (!expression) {
      throw new IllegalArgumentException(Strings.format(errorMessageTemplate, a, b));
    }
  }
}
