package com.alvator.util;

/**
 * Class loading helpers.
 */
public class ClassUtil
{
	/**
	 * A new instance of the named class through its public no-argument constructor, or null where
	 * the class is absent or can't be built.
	 */
	public static Object newInstance(String className)
	{
		try
		{
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null) cl = ClassUtil.class.getClassLoader();
			return Class.forName(className, true, cl).getDeclaredConstructor().newInstance();
		}
		catch (Exception | LinkageError ex)
		{
			return null;
		}
	}
}
