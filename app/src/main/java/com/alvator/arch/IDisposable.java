package com.alvator.arch;

/**
 * An object holding resources that are released by dispose.
 */
public interface IDisposable {
	void dispose();
}
