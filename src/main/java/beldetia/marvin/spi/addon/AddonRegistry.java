/*
 * Contract for addon lookup: a ServiceLoader per service type, registration of extra jar URLs, and
 * the list of loaded addons.
 */
package beldetia.marvin.spi.addon;

import java.net.URL;
import java.util.List;
import java.util.ServiceLoader;

public interface AddonRegistry {

    public <S> ServiceLoader<S> getServiceLoader(Class<S> type);

    public void registerJarUrl(URL... urls);

    public List<MarvinAddon> getAddons();
}
