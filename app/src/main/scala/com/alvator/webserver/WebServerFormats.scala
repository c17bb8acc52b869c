package com.alvator.webserver

/**
 * Formats for the web server's types. Its one importer (CMS management) takes nothing from it yet.
 */
object WebServerFormats
