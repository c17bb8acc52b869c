package com.alvator.arch;

import com.alvator.arch.ioc.Container;

import java.util.ArrayList;
import java.util.List;

/**
 * A container of its own (one per render) whose parent is the program's Elixir container: a key
 * registered here is served from here (its constructor arguments looked up here, then in Elixir),
 * any other from Elixir, null where neither has it. Dispose disposes the instances
 * built or registered here that are IDisposable.
 */
public class ElixirContainer {

	public <T> void register(Class<T> key, T instance) {
		m_Container.register(key, instance);
		m_Keys.add(key);
	}

	public <T> void register(Class<T> key, Class<? extends T> implementation) {
		m_Container.register(key, implementation);
		m_Keys.add(key);
	}

	/** The service for key: this container's, else the program's; null when neither has one. */
	public <T> T get(Class<T> key) {
		for (Class<?> k : m_Keys) {
			if (key.isAssignableFrom(k)) {
				return m_Container.get(key);
			}
		}
		return Elixir.get(key);
	}

	public void dispose() {
		for (Object built : scala.jdk.javaapi.CollectionConverters.asJava(m_Container.getAllBuilt(IDisposable.class))) {
			((IDisposable) built).dispose();
		}
		m_Keys.clear();
	}

	private final Container m_Container = new Container(scala.Option.apply(Elixir.container()));
	private final List<Class<?>> m_Keys = new ArrayList<Class<?>>();
}
