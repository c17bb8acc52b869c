/*
 * Contract for a storage back end: repository lifecycle, committing changes, binding objects with
 * or without a name, lookup by name, and queries for every bound instance of a class.
 */
package com.alvator.storage;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

public interface StorageService
{
   void init(Properties properties);

   boolean create(String repository);

   boolean open(String repository);

   void close(boolean compact);

   void commit();

   void bind(Object instance);

   void bind(Object instance, String name);

   void unbind(Object instance);
   
   String idString(Object instance);

   void unbind(Collection<Object> instances);

   Object lookup(String name);

   List<Object> allInstances(Class<?> kind);
}
