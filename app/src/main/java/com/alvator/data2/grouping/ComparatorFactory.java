/*
 * Picks a Comparator for sorting grouped values from a data type and an order name, with an option
 * and range that matter only for strings and dates. The stateless comparators are shared static
 * instances, while the substring, collator-based and date comparators are built fresh on each
 * call. Descending orders either swap the compare arguments or wrap an ascending comparator in
 * ReversingComparator. The returned comparators are raw and cast their arguments, so callers must
 * pass values of the type the comparator expects.
 */
package com.alvator.data2.grouping;

import com.alvator.data2.DataType;

import java.text.Collator;
import java.util.Comparator;

/**
 * Raw Comparator and Comparable types are used throughout, so unchecked warnings are suppressed
 * for the whole class, which holds only static members and nested comparators.
 */
@SuppressWarnings("unchecked")
public final class ComparatorFactory
{
    /**
     * The order must exactly match one of four case-sensitive names. An option of "Substring"
     * makes strings compare only the part picked by a SubstringRange built from range, and for
     * date types the option is handed to the date comparator. Booleans ignore both option and
     * range.
     */
    @SuppressWarnings("boxing")
    public static Comparator getSortComparator(DataType dataType,String order,String option,String range)
    {
        // The Lexicographic orders compare strings by their natural order, while plain Ascending
        // and Descending use the locale collator.
        if ("Ascending-Lexicographic".equals(order))
        {
            // With String.compareTo, "Banana" sorts before "apple" because uppercase character
            // codes are lower, whereas the collator used under plain "Ascending" would place
            // "apple" first in an English locale.
            if (dataType == DataType.STRING)
                return "Substring".equals(option) ?
                    (Comparator)new SimpleAscendingSubstringComparator(range) : m_AscendingComparator;
            else if (dataType == DataType.BOOLEAN)
                return m_AscendingBooleanComparator;
            else if (dataType == DataType.DATE || dataType == DataType.TIME || dataType == DataType.TIMESTAMP)
                return new AscendingDateComparator(option);
            // Other types fall back to their own compareTo, so values must be mutually Comparable
            // and non-null.
            return m_AscendingComparator;
        }
        else if ("Ascending".equals(order))
        {
            // Collator.getInstance() is called on every request, so each call returns a collator
            // for the current default locale.
            if (dataType == DataType.STRING)
                return "Substring".equals(option) ?
                    (Comparator)new AscendingSubstringComparator(range) : Collator.getInstance();
            else if (dataType == DataType.BOOLEAN)
                return m_AscendingBooleanComparator;
            else if (dataType == DataType.DATE || dataType == DataType.TIME || dataType == DataType.TIMESTAMP)
                return new AscendingDateComparator(option);
            return m_AscendingComparator;
        }
        else if ("Descending-Lexicographic".equals(order))
        {
            // Reversed natural order here puts "apple" before "Banana", since 'a' has a higher
            // character code than 'B'.
            if (dataType == DataType.STRING)
                return "Substring".equals(option) ?
                    (Comparator)new SimpleDescendingSubstringComparator(range) : m_DescendingComparator;
            else if (dataType == DataType.BOOLEAN)
                return m_DescendingBooleanComparator;
            else if (dataType == DataType.DATE || dataType == DataType.TIME || dataType == DataType.TIMESTAMP)
                return new DescendingDateComparator(option);
            return m_DescendingComparator;
        }
        else if ("Descending".equals(order))
        {
            // Without a substring option, the default-locale collator is wrapped in
            // ReversingComparator, so compare("a", "b") becomes collator.compare("b", "a") and
            // returns a positive value.
            if (dataType == DataType.STRING)
                return "Substring".equals(option) ?
                    (Comparator)new DescendingSubstringComparator(range) :
                        new ReversingComparator(Collator.getInstance());
            else if (dataType == DataType.BOOLEAN)
                return m_DescendingBooleanComparator;
            else if (dataType == DataType.DATE || dataType == DataType.TIME || dataType == DataType.TIMESTAMP)
                return new DescendingDateComparator(option);
            return m_DescendingComparator;
        }
        // Any other order string, including null, yields null, so callers must check the result
        // before sorting.
        return null;
    }

    /**
     * These comparators hold no state, so one shared instance serves every call.
     */
    private static final Comparator m_AscendingComparator = new AscendingComparator();
    private static final Comparator m_DescendingComparator = new DescendingComparator();
    private static final Comparator m_AscendingBooleanComparator = new AscendingBooleanComparator();
    private static final Comparator m_DescendingBooleanComparator = new DescendingBooleanComparator();

    private static class AscendingComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object object1,Object object2) {
            // Throws if the value is not Comparable or is null.
            return ((Comparable)object1).compareTo(object2);
        }
        @Override
        public boolean equals(Object obj) {
            // Equality is by class alone, so any two instances are interchangeable.
            return obj instanceof AscendingComparator;
        }
    }

    private static class DescendingComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object object1,Object object2) {
            // Swapping the arguments reverses natural order, so comparing 3 with 5 returns a
            // positive value and 5 sorts before 3.
            return ((Comparable)object2).compareTo(object1);
        }
        @Override
        public boolean equals(Object obj) {
            return obj instanceof DescendingComparator;
        }
    }

    /**
     * Only the selected parts are compared, so two strings whose parts match tie at 0 even if the
     * rest of the strings differ.
     */
    private static class SimpleAscendingSubstringComparator implements Comparator<Object>
    {
        private SubstringRange m_Range;
        public SimpleAscendingSubstringComparator(String range) {
            // The range text is parsed once here and reused for every comparison.
            m_Range = new SubstringRange(range);
        }
        @Override
        public int compare(Object object1,Object object2)
        {
            // Both values must be strings; the selected parts are compared by their natural order.
            return m_Range.substring((String)object1).compareTo(
                    m_Range.substring((String)object2));
        }
        @Override
        public boolean equals(Object obj) {
            return obj instanceof SimpleAscendingSubstringComparator;
        }
    }

    private static class AscendingSubstringComparator implements Comparator<Object>
    {
        private SubstringRange m_Range;
        private Collator m_Collator;
        public AscendingSubstringComparator(String range) {
            m_Range = new SubstringRange(range);
            // Each comparator keeps its own collator, so no new collator is fetched during a sort.
            m_Collator = Collator.getInstance();
        }
        @Override
        public int compare(Object object1,Object object2)
        {
            String str1 = m_Range.substring((String)object1);
            String str2 = m_Range.substring((String)object2);
            // Uses the collator so the order follows the default locale rather than character
            // codes.
            return m_Collator.compare(str1,str2);
        }
        @Override
        public boolean equals(Object obj) {
            return obj instanceof AscendingSubstringComparator;
        }
    }

    private static class SimpleDescendingSubstringComparator implements Comparator<Object>
    {
        private SubstringRange m_Range;
        public SimpleDescendingSubstringComparator(String range) {
          m_Range = new SubstringRange(range);
        }
        @Override
        public int compare(Object object1,Object object2)
        {
            String str1 = m_Range.substring((String)object1);
            // The second value's part is compared against the first's, so when the parts are "a"
            // and "b" the result is positive and "b" sorts first.
            return m_Range.substring((String)object2).compareTo(str1);
        }
        @Override
        public boolean equals(Object obj) {
            return obj instanceof SimpleDescendingSubstringComparator;
        }
    }

    private static class DescendingSubstringComparator implements Comparator<Object>
    {
        private SubstringRange m_Range;
        private Collator m_Collator;
        public DescendingSubstringComparator(String range)
        {
            m_Range = new SubstringRange(range);
            m_Collator = Collator.getInstance();
        }
        @Override
        public int compare(Object object1,Object object2)
        {
          String str1 = m_Range.substring((String)object1);
          String str2 = m_Range.substring((String)object2);
          // Arguments are swapped to reverse the collator's order.
          return m_Collator.compare(str2,str1);
        }
        @Override
        public boolean equals(Object obj) {
            return obj instanceof DescendingSubstringComparator;
        }
    }

    private static class AscendingBooleanComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object object1,Object object2)
        {
            // Equal values tie; otherwise false sorts first, so any non-false value after false
            // counts as true.
            if (object1.equals(object2))
                return 0;
            // compare(false, true) returns -1 and compare(true, false) returns 1, which places
            // false first. A null first argument throws NullPointerException at the equals call
            // above.
            return (Boolean.FALSE.equals(object1)) ? -1 : 1;
        }
        @Override
        public boolean equals(Object obj) {
            return obj instanceof AscendingBooleanComparator;
        }
    }

    /**
     * This mirrors the ascending boolean order: compare(true, false) returns -1 and compare(false,
     * true) returns 1.
     */
    private static class DescendingBooleanComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object object1,Object object2)
        {
            // The equals call throws NullPointerException when the first value is null, so the
            // values must be non-null.
            if (object1.equals(object2))
                return 0;
            // Equal values tie; otherwise true sorts first.
            return (Boolean.TRUE.equals(object1)) ? -1 : 1;
        }
        @Override
        public boolean equals(Object obj) {
            return obj instanceof DescendingBooleanComparator;
        }
    }

    /**
     * This adapts any comparator to the opposite order and is used for descending collator sorts.
     */
    private static class ReversingComparator implements Comparator<Object>
    {
        /**
         * The wrapped comparator is fixed at construction, and the order is reversed on each call
         * rather than stored.
         */
        private final Comparator m_Comparator;
        public ReversingComparator(Comparator comparator) {
            this.m_Comparator = comparator;
        }
        @Override
        public int compare(Object object1,Object object2) {
            // Swaps the arguments to reverse the wrapped order.
            return m_Comparator.compare(object2,object1);
        }
        @Override
        public boolean equals(Object obj)
        {
            // Equal only when both wrap equal comparators.
            if (obj instanceof ReversingComparator)
                return m_Comparator.equals(((ReversingComparator)obj).m_Comparator);
            return false;
        }
    }
}
