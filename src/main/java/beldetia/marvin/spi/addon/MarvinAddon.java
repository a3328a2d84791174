package beldetia.marvin.spi.addon;

/**
 * Marks the services an addon jar provides; the addon registry loads them with
 * java.util.ServiceLoader.
 */
public interface MarvinAddon {
}
