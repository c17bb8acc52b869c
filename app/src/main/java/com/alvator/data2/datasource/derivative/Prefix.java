package com.alvator.data2.datasource.derivative;

/**
 * A Prefix represents a prefix to be added to a String.
 */
public class Prefix {
  /**
   * Gets an instance.
   *
   * @param prefix The prefix to apply, a String which will be trimmed.
   * @return a Prefix instance never null but may be EMPTY.
   */
  public static Prefix getInstance(String prefix) {
    // Null and blank input share the EMPTY instance, so callers never receive null.
    if (prefix == null) {
      return EMPTY;
    }
    String trimmed = prefix.trim();
    if (trimmed.length() == 0) {
      return EMPTY;
    }
    return new Prefix(trimmed);
  }

  private Prefix(String prefix) {
    m_String = prefix;
  }

  /**
   * Applies this prefix to a String.
   *
   * @param suffix the parent String.
   * @return a concatenation of the prefix and parent String.
   */
  public String apply(String suffix) {
    return m_String + suffix;
  }

  public String string() {
    return m_String;
  }

  public static final Prefix EMPTY = new Prefix("") {
    // EMPTY returns the suffix itself rather than concatenating an empty string onto it.
    @Override public String apply(String suffix) {
      return suffix;
    }
  };

  private String m_String;
}
