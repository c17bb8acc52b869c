/*
 * Two-way registry between display names such as "Inside3" and JFreeChart ItemLabelAnchor values,
 * filled once in the static block. lookup and getName translate in each direction and return null
 * for anything unregistered. names lists the names in registration order, and keys gives the same
 * list with an "Anchor." prefix.
 */
package com.alvator.chart2.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.chart.labels.ItemLabelAnchor;

public class ItemAnchorUtil {
    public static ItemLabelAnchor lookup(String name) {
        // An unknown name gives null, but a null name throws, since TreeMap cannot compare null
        // keys.
        return m_Values.get(name);
    }

    public static String getName(ItemLabelAnchor value) {
        return m_ReverseValues.get(value);
    }

    /**
     * A new array is built on each call, which lets keys rewrite its entries without touching the
     * list.
     */
    public static String[] names() {
        String[] names = new String[m_ListOfValues.size()];
        m_ListOfValues.toArray(names);
        return names;
    }

    public static String[] keys() {
        String[] names = names();
        // For example, "Inside1" becomes "Anchor.Inside1". The order matches names().
        for (int i = 0; i < names.length; i++)
            names[i] = "Anchor." + names[i];
        return names;
    }

    /**
     * Writes all three collections, so the list order and both maps stay in step. Re-adding a name
     * would list it twice while the maps kept only the last value.
     */
    private static void add(String name, ItemLabelAnchor value) {
        m_ListOfValues.add(name);
        m_Values.put(name, value);
        m_ReverseValues.put(value, name);
    }

    /**
     * The fields must stay above the static block. Static initialisers run in text order, so add
     * would otherwise meet null collections.
     */
    private static List<String>         m_ListOfValues   = new ArrayList<>();
    private static Map<String, ItemLabelAnchor>   m_Values         = new TreeMap<>();
    private static Map<ItemLabelAnchor, String>   m_ReverseValues  = new HashMap<>();

    static {
        // Registers 25 anchors: the centre, then the twelve inside and twelve outside positions,
        // in the order names() returns them.
        add("Center", ItemLabelAnchor.CENTER);
        add("Inside1", ItemLabelAnchor.INSIDE1);
        add("Inside2", ItemLabelAnchor.INSIDE2);
        add("Inside3", ItemLabelAnchor.INSIDE3);
        add("Inside4", ItemLabelAnchor.INSIDE4);
        add("Inside5", ItemLabelAnchor.INSIDE5);
        add("Inside6", ItemLabelAnchor.INSIDE6);
        add("Inside7", ItemLabelAnchor.INSIDE7);
        add("Inside8", ItemLabelAnchor.INSIDE8);
        add("Inside9", ItemLabelAnchor.INSIDE9);
        add("Inside10", ItemLabelAnchor.INSIDE10);
        add("Inside11", ItemLabelAnchor.INSIDE11);
        add("Inside12", ItemLabelAnchor.INSIDE12);
        add("Outside1", ItemLabelAnchor.OUTSIDE1);
        add("Outside2", ItemLabelAnchor.OUTSIDE2);
        add("Outside3", ItemLabelAnchor.OUTSIDE3);
        add("Outside4", ItemLabelAnchor.OUTSIDE4);
        add("Outside5", ItemLabelAnchor.OUTSIDE5);
        add("Outside6", ItemLabelAnchor.OUTSIDE6);
        add("Outside7", ItemLabelAnchor.OUTSIDE7);
        add("Outside8", ItemLabelAnchor.OUTSIDE8);
        add("Outside9", ItemLabelAnchor.OUTSIDE9);
        add("Outside10", ItemLabelAnchor.OUTSIDE10);
        add("Outside11", ItemLabelAnchor.OUTSIDE11);
        add("Outside12", ItemLabelAnchor.OUTSIDE12);
    }
}
