package com.alvator.arch;

/**
 * The server object handed to scripts.
 */
public class ServerImpl implements IServer
{
}
