/*
 * Holds storage in process memory only: repository lifecycle calls do nothing or report success,
 * unnamed bindings go to the shared InstanceManager registry keyed by exact class, and named
 * bindings go to a per-instance sorted map that class queries never see.
 */
package com.alvator.storage;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class InMemoryServices implements StorageService
{
   public void init(Properties properties)
   {
   }

   public boolean create(String repository)
   {
      return true;
   }

   public boolean open(String repository)
   {
      return true;
   }

   public void close(boolean compact)
   {
   }

   public void commit()
   {
   }

   public void bind(Object instance)
   {
      InstanceManager.addInstance(instance);
   }

   public void unbind(Object instance)
   {
      InstanceManager.removeInstance(instance);
   }

   /**
    * A repeated name replaces the earlier object, and a null name throws, since TreeMap orders its
    * keys naturally.
    */
   public void bind(Object instance, String name)
   {
      m_NameMap.put(name, instance);
   }

   public Object lookup(String name)
   {
      return m_NameMap.get(name);
   }

   public String idString(Object instance)
   {
      return instance.toString();
   }

   public void unbind(Collection<Object> instances)
   {
      for (Object instance : instances)
         unbind(instance);
   }

   public List<Object> allInstances(Class<?> kind)
   {
      return InstanceManager.getAllInstances(kind);
   }

   public List<Object> allInstances(String typeName)
   {
      // Loads and initializes the class through the context loader; an unknown name gives an empty
      // list rather than an error.
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      
      try {
         Class<?> kind = Class.forName(typeName, true, loader);
         return InstanceManager.getAllInstances(kind);
      }
      catch (ClassNotFoundException x) {
         return Collections.emptyList();
      }
   }

   private Map<String, Object> m_NameMap = new TreeMap<String, Object>();
}
