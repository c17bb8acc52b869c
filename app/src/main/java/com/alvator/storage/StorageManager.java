/*
 * Gives global access to one in-memory storage service created at class load.
 */
package com.alvator.storage;

public class StorageManager
{
   public static StorageService current()
   {
      return m_StorageService;
   }
   
   private static StorageService m_StorageService = new InMemoryServices();
}
