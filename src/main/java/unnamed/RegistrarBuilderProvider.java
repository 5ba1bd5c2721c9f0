package unnamed;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.inject.Provider;

/**
 * A {@link Provider} that passes the registrar to ComponentRuntime.Builder and returns it.
 */
public final class RegistrarBuilderProvider implements Provider {
	public final ComponentRegistrar registrar;

	public RegistrarBuilderProvider(ComponentRegistrar registrar) {
		this.registrar = registrar;
	}

	/**
	 * Calls ComponentRuntime.Builder._lambda$addComponentRegistrar$0 on the registrar, then
	 * returns that same registrar instance.
	 */
	@Override
	public final Object get() {
        ComponentRuntime.Builder._lambda$addComponentRegistrar$0(registrar);
        return registrar;
	}
}
