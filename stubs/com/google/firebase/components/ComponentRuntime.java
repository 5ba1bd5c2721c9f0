package com.google.firebase.components;

/**
 * Stand-in for Firebase's component runtime: the two statics hand back the registrar they are
 * given, as the lambdas behind its providers do.
 */
public class ComponentRuntime
{
	public static ComponentRegistrar _lambda$toProviders$1(ComponentRegistrar registrar)
	{
		return registrar;
	}

	public static class Builder
	{
		public static ComponentRegistrar _lambda$addComponentRegistrar$0(ComponentRegistrar registrar)
		{
			return registrar;
		}
	}
}
