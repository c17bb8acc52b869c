package com.alvator.util.collections;

/**
 * A map view of a bean's properties: Apache Commons BeanUtils' BeanMap (getWriteMethod, put with
 * conversion of text values to the property type).
 */
@SuppressWarnings("serial")
public class BeanMap extends org.apache.commons.beanutils.BeanMap
{
	public BeanMap(Object bean)
	{
		super(bean);
	}
}
