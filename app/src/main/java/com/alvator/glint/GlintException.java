package com.alvator.glint;

/**
 * Raised when a glint stream cannot be written or read.
 */
public class GlintException extends RuntimeException {

   public GlintException(String message) {
      super(message);
   }

   public GlintException(String message, Throwable cause) {
      super(message, cause);
   }
}
