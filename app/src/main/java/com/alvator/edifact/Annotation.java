/*
 * Turns the raw Tokenizer stream into one where composites are bracketed and empty positions are
 * explicit, so Parser needs no lookahead of its own. Tokens are pulled on demand into the
 * lookahead queue m_Incoming. Each buildNext call turns its head into one to three output tokens
 * in m_Next and drops only what it used. m_InComposite carries state between calls: a component
 * separator opens a composite with START_COMPONENT, and the next '+' or segment terminator closes
 * it with END_COMPONENT.
 */
package com.alvator.edifact;

import com.alvator.edifact.Tokenizer.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Annotation {

    /**
     * Output queue; it can hold several tokens because each buildNext call may add up to three.
     */
    private List<Token> m_Next = new ArrayList<Token>();
    /**
     * Lookahead queue; once input is exhausted it holds null entries.
     */
    private List<Token> m_Incoming = new ArrayList<Token>();
    private boolean m_InComposite;

    public Annotation(Tokenizer tokenizer) throws IOException {
        m_Tokenizer = tokenizer;
        buildNext();
    }

    public boolean hasNext() {
        return !m_Next.isEmpty();
    }

    public Token next() throws IOException {
        if (m_Next.isEmpty()) {
            return null;
        }
        // Refilling after every removal keeps hasNext true until buildNext adds nothing, which
        // happens only when the head of the lookahead is null.
        Token t = m_Next.remove(0);
        buildNext();
        return t;
    }

    private void buildNext() throws IOException {
        if (!m_InComposite) {
            Token t0 = get(0);
            // ':B' opening a composite becomes START_COMPONENT, EMPTY_VALUE, ':' so the missing
            // first value still gets a node.
            if (is(t0, Tokenizer.COMPONENT_DATA_ELEMENT_SEPARATOR)) {
                // transform ':0' to '::0'
                m_Next.add(new Token(Tokenizer.START_COMPONENT));
                m_Next.add(new Token(Tokenizer.EMPTY_VALUE));
                m_Next.add(t0);
                used(1);
                m_InComposite = true;
                return;
            }
            Token t1;
            t1 = get(1);
            // 'A:B' becomes START_COMPONENT, A, ':'. For '+:', the '+' is emitted first by the
            // fallback and the ':' is handled by the branch above on the next call.
            if (is(t1, Tokenizer.COMPONENT_DATA_ELEMENT_SEPARATOR) &&
                !is(t0, Tokenizer.DATA_ELEMENT_SEPARATOR)) {
                // transform 0:1 to ::0:1
                m_Next.add(new Token(Tokenizer.START_COMPONENT));
                m_Next.add(get(0));
                m_Next.add(t1);
                used(2);
                m_InComposite = true;
                return;
            }
            // 'X++Y' yields X, '+', EMPTY_VALUE, '+', Y: only the first '+' is consumed here, and
            // the fallback emits the second on the next call.
            if (is(t0, Tokenizer.DATA_ELEMENT_SEPARATOR) &&
                is(t1, Tokenizer.DATA_ELEMENT_SEPARATOR)) {
                // transform X++Y
                m_Next.add(t0);
                m_Next.add(new Token(Tokenizer.EMPTY_VALUE));
                used(1);
                return;
            }
            // Fallback; at end of input t0 is null and nothing is added, which is what ends
            // iteration.
            t0 = get(0);
            if (t0 != null) {
                m_Next.add(t0);
                used(1);
            }
            return;
        }
        Token t0 = get(0);
        // Inside a composite a value takes its following ':' with it, so 'A:D:96A' gives A ':' D
        // ':' 96A.
        if (is(t0, Tokenizer.DATA)) {
            m_Next.add(t0);
            Token t1 = get(1);
            if (is(t1, Tokenizer.COMPONENT_DATA_ELEMENT_SEPARATOR)) {
                m_Next.add(t1);
                used(2);
            } else {
                used(1);
            }
            return;
        }
        // A ':' with no value before it, as in 'A::B', gets an EMPTY_VALUE. Another EMPTY_VALUE is
        // added when no data follows, so 'A::+' ends as A ':' EMPTY ':' EMPTY.
        if (is(t0, Tokenizer.COMPONENT_DATA_ELEMENT_SEPARATOR)) {
            m_Next.add(new Token(Tokenizer.EMPTY_VALUE));
            m_Next.add(t0);
            if (!is(get(1), Tokenizer.DATA)) {
                m_Next.add(new Token(Tokenizer.EMPTY_VALUE));
            }
            used(1);
            return;
        }
        // A '+' or terminator closes the composite; END_COMPONENT goes first so Parser climbs out
        // before seeing the separator.
        if (is(t0, Tokenizer.DATA_ELEMENT_SEPARATOR)) {
            m_Next.add(new Token(Tokenizer.END_COMPONENT));
            m_InComposite = false;
            m_Next.add(t0);
            used(1);
            return;
        }
        if (is(t0, Tokenizer.SEGMENT_TERMINATOR)) {
            m_Next.add(new Token(Tokenizer.END_COMPONENT));
            m_InComposite = false;
            m_Next.add(t0);
            used(1);
            return;
        }
        t0 = get(0);
        if (t0 != null) {
            m_Next.add(t0);
            used(1);
        }
    }

    /**
     * Null-safe because get returns null past the end of input.
     */
    private boolean is(Token token, int id) {
        return token != null  && token.id == id;
    }

    /**
     * Fetches until the index exists; Tokenizer.next returns null after the last token, so reading
     * past the input yields null rather than failing.
     */
    private Token get(int index) throws IOException {
        while (m_Incoming.size() < index + 1) {
            m_Incoming.add(m_Tokenizer.next());
        }
        return  m_Incoming.get(index);
    }

    /**
     * Callers pass only counts they have already fetched through get, so the queue always holds
     * enough entries.
     */
    private void used(int consumed) {
        for (int i = 0; i < consumed; i++) {
            m_Incoming.remove(0);
        }
    }

    private final Tokenizer m_Tokenizer;
}
