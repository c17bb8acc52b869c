package com.alvator.arch;

/**
 * The server as scripts see it (declared to the JavaScript engine as "Server").
 */
public interface IServer
{
}
