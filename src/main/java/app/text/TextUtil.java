/*
 * A single static helper that uses plain string concatenation; a null text gives "null" in front
 * of the number.
 */
package app.text;

/**
 * Small text helpers for messages.
 */
public final class TextUtil
{
  /** Joins a message and a number, as in "negative size: -1". */
  public static String concat( String text, int value )
  {
    return text + value;
  }
}
