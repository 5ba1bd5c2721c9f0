package com.google.firebase.components;

/**
 * Stand-in for Firebase's component registrar (the served artifact lacks the runtime's statics).
 */
public interface ComponentRegistrar
{
}
