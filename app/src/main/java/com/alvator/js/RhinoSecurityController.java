package com.alvator.js;

import org.mozilla.javascript.PolicySecurityController;

/**
 * The security controller of the engine's contexts: scripts run under the code source they were
 * compiled with (the user or the system JavaScript code source).
 */
public class RhinoSecurityController extends PolicySecurityController {
}
