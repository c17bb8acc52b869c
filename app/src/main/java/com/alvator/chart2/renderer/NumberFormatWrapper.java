/*
 * Forwards number formatting (double and long) and parsing to a wrapped NumberFormat. The wrapper
 * can then stand wherever a NumberFormat subclass is needed, while the wrapped instance does all
 * the work.
 */
package com.alvator.chart2.renderer;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class NumberFormatWrapper extends NumberFormat
{
   /**
    * Dereferenced by every method, so it must not be null.
    */
   private NumberFormat m_Parent;
   
   public NumberFormatWrapper(NumberFormat parent)
   {
      m_Parent = parent;
   }

   @Override
   public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos)
   {
      return m_Parent.format(number, toAppendTo, pos);
   }

   @Override
   public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos)
   {
      return m_Parent.format(number, toAppendTo, pos);
   }

   @Override
   public Number parse(String source, ParsePosition ppos)
   {
      return m_Parent.parse(source, ppos);
   }
}
