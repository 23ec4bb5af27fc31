package com.belnonia;

public final class ValidationUtils
{
  private ValidationUtils()
  {
    // prevent instantiating this
  }

  /**
   * Validates that the value is not {@code null}.
   * @param value A value that should not be {@code null}
   * @param parameterName The name of the parameter
   * @throws IllegalArgumentException if value is {@code null}
   */
  public static void notNull(Object value, String parameterName)
  {
    if(value == null)
    {
      throw createArgumentException("Parameter cannot be null", parameterName);
    }
  }

  /**
   * Validates that the value is non-negative.
   * @param value A value to be validated
   * @param parameterName The name of the parameter
   * @throws IllegalArgumentException if the value is negative
   */
  public static void nonNegative(int value, String parameterName)
  {
    if(value < 0)
    {
      throw createArgumentException("Parameter must be non-negative", parameterName);
    }
  }

  /**
   * Validates that the value is non-negative.
   * @param value A value to be validated
   * @param parameterName The name of the parameter
   * @throws IllegalArgumentException if the value is negative
   */
  public static void nonNegative(double value, String parameterName)
  {
    // NaN compares false with 0, so NaN passes this check.
    if(value < 0)
    {
      throw createArgumentException("Parameter must be non-negative", parameterName);
    }
  }

  /**
   * Validates that the value is positive.
   * @param value A value to be validated
   * @param parameterName The name of the parameter
   * @throws IllegalArgumentException if the value is not positive
   */
  public static void positive(int value, String parameterName)
  {
    // Zero fails here but passes nonNegative.
    if(value <= 0)
    {
      throw createArgumentException("Parameter must be positive", parameterName);
    }
  }

  /**
   * Validates that the value is positive.
   * @param value A value to be validated
   * @param parameterName The name of the parameter
   * @throws IllegalArgumentException if the value is not positive
   */
  public static void positive(double value, String parameterName)
  {
    // NaN also passes here, since NaN <= 0 is false.
    if(value <= 0)
    {
      throw createArgumentException("Parameter must be positive", parameterName);
    }
  }

  private static IllegalArgumentException createArgumentException(String message, String parameterName)
  {
    // A null name drops the suffix: "Parameter must be positive." instead of "Parameter must be
    // positive: dim".
    return new IllegalArgumentException(message + (parameterName == null ? "." : ": " + parameterName));
  }
}
