/*
 * Process-wide registry of SecurityOperationProvider instances keyed by name, used only through
 * static methods. They go through a lazily created singleton, seeded with a
 * DefaultSecurityOperationsProvider under DEFAULT_SCHEDULER_NAME. getDefault looks up that name.
 */
package md.cts.cryptography.providers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SecurityOperationsProviderManager {

    public static final String DEFAULT_SCHEDULER_NAME = "DEFAULT SCHEDULER";
    
    /**
     * A synchronized map, so each single put, get or remove is done under the map's lock.
     */
    private Map<String, SecurityOperationProvider> providers = Collections.synchronizedMap(new HashMap<String, SecurityOperationProvider>());
    private static SecurityOperationsProviderManager instance = null;
    
    private static SecurityOperationsProviderManager getInstance() {
        if (instance == null) {
            instance = new SecurityOperationsProviderManager();
            instance.providers.put(DEFAULT_SCHEDULER_NAME, new DefaultSecurityOperationsProvider());
        }
        return instance;
    }
    
    /**
     * Registering under an existing name replaces that provider, and using DEFAULT_SCHEDULER_NAME
     * replaces the default.
     */
    public static void registerProvider(String name, SecurityOperationProvider provider) {
        getInstance().providers.put(name, provider);
    }
    
    public static SecurityOperationProvider getProvider(String name) {
        return getInstance().providers.get(name);
    }

    //Returns the default provider
    public static SecurityOperationProvider getDefault() {
        // Returns null after removeProvider(DEFAULT_SCHEDULER_NAME), because the map has no entry
        // for that name.
        return getProvider(DEFAULT_SCHEDULER_NAME);
    }
    
    public static void removeProvider(String name) {
        getInstance().providers.remove(name);
    }
}
