package com.alvator.js;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * <p>A class to provide a scope for user defined variables accessed via
 * JavaScript. It can notify listeners when a variable changes.
 */
@SuppressWarnings("serial")
public class VariableScope extends ScriptableObject {
    /*
     * @see org.mozilla.javascript.ScriptableObject#getClassName()
     */
    public String getClassName() {
        return "VariableScope";
    }

    /*
     * @see org.mozilla.javascript.ScriptableObject#put
     */
    @Override
    public void put(String name, Scriptable start, Object value) {
        // Without listeners, values are stored without reading the old value or comparing.
        if (m_Listeners != null) {
            Object oldValue = super.get(name, start);
            // Listeners fire only when the value actually changes; assigning an equal value stores
            // nothing and sends no event.
            if (!equals(oldValue, value)) {
                PropertyChangeEvent event = new PropertyChangeEvent(this, name, oldValue, value);
                // The new value is stored before listeners run, so they see it when they read the
                // scope.
                super.put(name, start, value);
                fire(event);
            }
        } else {
            super.put(name, start, value);
        }
    }

    /**
     * Add a property change listener to this scope.
     *
     * @param listener The listener.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // The list is created lazily on the first listener, and it stays allocated even if all
        // listeners are later removed.
        if (m_Listeners == null) {
            m_Listeners = new ArrayList<PropertyChangeListener>();
        }
        m_Listeners.add(listener);
    }

    /**
     * Remove a property change listener from this scope.
     *
     * @param listener The listener.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (m_Listeners != null) {
            m_Listeners.remove(listener);
        }
    }

    private void fire(PropertyChangeEvent event) {
        // A listener that adds or removes listeners during this loop causes
        // ConcurrentModificationException.
        for (PropertyChangeListener listener : m_Listeners) {
            listener.propertyChange(event);
        }
    }

    /**
     * Treats two nulls as equal and otherwise uses the old value's equals method.
     */
    private boolean equals(Object value1, Object value2) {
        if (value1 == null) {
            return (value2 == null);
        }
        return value1.equals(value2);
    }

    private List<PropertyChangeListener> m_Listeners;
}
