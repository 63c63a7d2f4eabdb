// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.messages.model;

public enum QBEnvironment { DEVELOPMENT, PRODUCTION }
