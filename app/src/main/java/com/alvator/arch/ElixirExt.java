package com.alvator.arch;

/**
 * Messages of the program's own services (printing, zipping pages...) that are not tied to one
 * class: they go to the "Elixir" log.
 */
public final class ElixirExt {
	private ElixirExt() {
	}

	public static void error(String message, Throwable t) {
		m_Log.error(message, t);
	}

	public static void error(String message) {
		m_Log.error(message);
	}

	public static void warn(String message) {
		m_Log.warn(message);
	}

	public static void info(String message) {
		m_Log.info(message);
	}

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger("Elixir");
}
