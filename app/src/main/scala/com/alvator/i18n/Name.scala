/*
 * Pairs a fixed identifier with a display label, possibly read from a resource bundle; equality
 * uses the identifier, ordering and text the label.
 */
package com.alvator.i18n

import java.util.ResourceBundle

object Name {
    
    def apply(name: String, label: String) : Name = {
        new Name(name).withLabel(label)
    }

}

object I18NName {
    
    def apply(id: String, bundle: String, key: String) : Name = {
        // A missing bundle or key throws MissingResourceException.
        Name(id, ResourceBundle.getBundle(bundle).getString(key))
    }

    def apply(id: String, rb: ResourceBundle, key: String) : Name = {
        Name(id, rb.getString(key))
    }
    
}

case class Name(name: String) extends Comparable[Name] with Serializable {
    
    /**
     * Not a constructor field, so equals, hashCode and copy ignore it.
     */
    private var label: String = name
    
    private def withLabel(newLabel: String) : Name = {
        label = newLabel
        this
    }

    def getName(): String = name
    
    def getLabel(): String = label

    override def toString(): String = label
    
    /**
     * Orders by label, unlike equality.
     */
    override def compareTo(other: Name) = this.label compareTo other.label
    
}
