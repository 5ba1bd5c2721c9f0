package unnamed;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.inject.Provider;

/**
 * A {@link Provider} that passes the registrar to ComponentRuntime and returns it.
 */
public final class RegistrarProvider implements Provider {
	public final ComponentRegistrar registrar;

	public RegistrarProvider(ComponentRegistrar registrar) {
		this.registrar = registrar;
	}

	/**
	 * Calls ComponentRuntime._lambda$toProviders$1 on the registrar, then returns that same
	 * registrar instance.
	 */
	@Override
	public final Object get() {
        ComponentRuntime._lambda$toProviders$1(registrar);
        return registrar;
	}
}
