/*
 * Static registry that groups objects by the exact runtime class name of each, in one shared
 * TreeMap. Adding creates a class's list on first use, queries return a read-only view of that
 * list, and removal uses equals within the exact class's list only, so an object of a subclass is
 * never returned when asking for its superclass.
 */
package com.alvator.storage;

import com.alvator.arch.ElxLoggerJ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class InstanceManager
{
   private InstanceManager()
   {
   }

   public static void addInstance(Object instance)
   {
      Class<?> kind = instance.getClass();
      List<Object> instances = getList(kind);
      instances.add(instance);
   }

   public static List<Object> getAllInstances(Class<?> kind)
   {
      // Classes are keyed by name, so same-named classes from different loaders share one list;
      // the returned view also shows later additions.
      String typeName = kind.getName();
      
      if (m_Instances.containsKey(typeName))
         return Collections.unmodifiableList(m_Instances.get(typeName));
      else
         return Collections.emptyList();
   }

   // TODO handle subclasses
   public static void removeInstance(Object instance)
   {
      String typeName = instance.getClass().getName();
      
      try {
         if (m_Instances.containsKey(typeName)) {
            List<Object> instances = m_Instances.get(typeName);
            instances.remove(instance);
         }
      }
      catch (Exception x) {
         ElxLoggerJ.getLogger(InstanceManager.class).warn("removeInstance error: " + x, x);
      }
   }
   
   public static void clear()
   {
      m_Instances.clear();
   }

   private static List<Object> getList(Class<?> kind)
   {
      String typeName = kind.getName();
      
      if (m_Instances.containsKey(typeName)) {
         return m_Instances.get(typeName);
      }
      else {
         List<Object> list = new ArrayList<Object>();
         m_Instances.put(typeName, list);
         
         return list;
      }
   }

   static Map<String, List<Object>> m_Instances = new TreeMap<String, List<Object>>();
}
