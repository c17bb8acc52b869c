package com.alvator.v2.jobengine.job;

import com.alvator.arch.ElxLoggerJ;

import java.text.ParseException;
import java.util.regex.Pattern;

/**
 * each instance of this class represents some condition against which a generation
 * process is monitored to determine if some trigger has fired.
 */
public abstract class WhenProcessor
{
    /**
     * returns an instance of this class which can perform the specified
     * processing.
     */
    public static WhenProcessor get(String sComparator) {
        if ("Equals".equals(sComparator)) {
            return new EqualsProcessor();
        } else if ("Not Equals".equals(sComparator)) {
            // Negation wraps the base processor, so when the Matches check fails on a bad pattern
            // and returns false, Not Matches returns true.
            return new NotProcessor(new EqualsProcessor());
        } else if ("StartsWith".equals(sComparator)) {
            return new StartsWithProcessor();
        } else if ("EndsWith".equals(sComparator)) {
            return new EndsWithProcessor();
        } else if ("Matches".equals(sComparator)) {
            return new MatchesProcessor();
        } else if ("Not Matches".equals(sComparator)) {
            return new NotProcessor(new MatchesProcessor());
        } else if ("After".equals(sComparator)) {
            return new AfterProcessor();
        } else if ("Before".equals(sComparator)) {
            return new BeforeProcessor();
        } // if..else
        // Unknown or null comparator names give null, so callers must check before calling
        // matches.
        return null;
    } // get

    // sub-classes need to override these.
    public abstract boolean matches(Object compValue, String matchValue);

    static class EqualsProcessor extends WhenProcessor {
        public boolean matches(Object compValue, String matchValue) {
            // String.valueOf turns a null compValue into "null", so it can equal the text "null".
            return String.valueOf(compValue).equals(matchValue);
        } // matches
    } // EqualsProcessor

    static class StartsWithProcessor extends WhenProcessor {
        public boolean matches(Object compValue, String matchValue) {
            // A null matchValue throws NullPointerException here, unlike in Equals, which just
            // returns false.
            return String.valueOf(compValue).startsWith(matchValue);
        } //matches
    } // StartsWithProcessor

    static class EndsWithProcessor extends WhenProcessor {
        public boolean matches(Object compValue, String matchValue) {
            return String.valueOf(compValue).endsWith(matchValue);
        } // matches
    } // EndsWithProcessor

    static class MatchesProcessor extends WhenProcessor {
        public boolean matches(Object compValue, String matchValue) {
            boolean retVal = false;
            try {
                // The pattern is compiled on every call and must match the whole text, not just
                // part of it. Any error, including a bad pattern or a null matchValue, is logged
                // and gives false.
                retVal = Pattern.compile(matchValue).matcher(String.valueOf(compValue)).matches();
            } catch (Throwable thr) {
                m_Log.warn("Error processing match pattern: " + thr);
            } // try..catch
            return retVal;
        } // matches
    } // MatchesProcessor

    static class AfterProcessor extends WhenProcessor {
        public boolean matches(Object comp, String matchValue) {
            boolean retVal = false;
            if (comp instanceof String) {
                String compVal = (String) comp;
                // For String values this is true when compVal sorts after matchValue, as a later
                // time does in the Long branch below.
                retVal = (compVal.compareTo(matchValue) > 0);
            } else {
                // Any non-String compValue is cast to Long, so it must be epoch millis; another
                // type throws ClassCastException and null throws NullPointerException.
                long compValue = ((Long) comp).longValue();
                try {
                    // A parse failure is logged and gives false rather than being thrown to the
                    // caller.
                    long millis = calcTimeValue(matchValue);
                    retVal = (compValue > millis);
                } catch (ParseException pet) {
                    m_Log.warn("Can't parse value: " + matchValue);
                } // try..catch
            } // if..else

            return retVal;
        } // matches
    } // AfterProcessor

    static class BeforeProcessor extends WhenProcessor {
        public boolean matches(Object comp, String matchValue) {
            boolean retVal = false;
            if (comp instanceof String) {
                String compVal = (String) comp;
                // For String values this is true when compVal sorts before matchValue, as an
                // earlier time does in the Long branch below.
                retVal = (compVal.compareTo(matchValue) < 0);
            } else {
                long compValue = ((Long) comp).longValue();
                try {
                    long millis = calcTimeValue(matchValue);
                    retVal = (compValue < millis);
                } catch (ParseException pet) {
                    m_Log.warn("Can't parse value: " + matchValue);
                } // try..catch
            } // if..else
            return retVal;
        } // matches
    } // BeforeProcessor

    // -----------------
    // adapter for 'Not' modifier
    static class NotProcessor extends WhenProcessor {
        public NotProcessor(WhenProcessor parent) {
            m_Parent = parent;
        } // constructor

        public boolean matches(Object compValue, String matchValue) {
            return !m_Parent.matches(compValue, matchValue);
        } // matches

        private WhenProcessor m_Parent;
    } // NotProcessor

    // -----------------

    /**
     * calculates a millisecond-based value from the specified timeSpec (either
     * an interval relative to now, or a fixed timestamp or date).
     */
    protected static long calcTimeValue(String timeSpec) throws ParseException {
        // A leading "+" or "-" makes the spec relative to the current clock, so the same rule
        // gives a different cutoff on each call.
        if (timeSpec.startsWith("+")) {
            String intervalSpec = timeSpec.substring(1).trim();
            long interval = TimeUtil.parseInterval(intervalSpec);
            return System.currentTimeMillis() + interval;
        } else if (timeSpec.startsWith("-")) {
            String intervalSpec = timeSpec.substring(1).trim();
            long interval = TimeUtil.parseInterval(intervalSpec);
            return System.currentTimeMillis() - interval;
        } else {
            // see if it's a full timestamp.
            try {
                // The full timestamp format is tried first and the date format only if it fails,
                // so a value that both formats accept is read as a timestamp.
                return TimeUtil.JodaTimestampFormatter.parseMillis(timeSpec);
            } catch (Exception thr) {
                // maybe it's a date.
                try {
                    return TimeUtil.JodaDateFormatter.parseMillis(timeSpec);
                } catch (Exception notADate) {
                    // Only the date parser's failure is reported; the timestamp parser's error is
                    // dropped.
                    throw new ParseException(notADate.toString(), 0);
                } // try..catch
            } // try..catch
        } // if..else
    } // calcTimeValue()

    static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(WhenProcessor.class);
} // class WhenProcessor
