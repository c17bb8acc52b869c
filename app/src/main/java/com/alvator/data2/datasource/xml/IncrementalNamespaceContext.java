/*
 * Keeps a stack of URIs per prefix, so a nested redeclaration shadows the outer one and the outer
 * binding comes back once the inner one is removed. Unknown prefixes resolve to null.
 */
package com.alvator.data2.datasource.xml;

import com.alvator.jaxen.NamespaceContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class IncrementalNamespaceContext implements NamespaceContext {
    public IncrementalNamespaceContext() {
        super();
    }
    
    public String translateNamespacePrefixToUri(String prefix) {
        Stack stack = m_PrefixMap.get(prefix);
        if ((stack == null) || (stack.size() == 0)) {
            return null;
        } else {
            return (String) stack.peek();
        }
    }
    
    public void add(String prefix, String uri) {
        Stack stack = m_PrefixMap.get(prefix);
        if (stack == null) {
            stack = new Stack();
            m_PrefixMap.put(prefix, stack);
        }
        stack.push(uri);
    }
    
    public void remove(String prefix) {
        Stack stack = m_PrefixMap.get(prefix);
        // Removing a prefix that has no bindings is ignored rather than failing on an empty stack.
        if ((stack != null) && (stack.size() > 0)) {
            stack.pop();
        }
    }
    
    private Map<String, Stack<String>> m_PrefixMap = new HashMap<String, Stack<String>>();
}
