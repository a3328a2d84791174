package beldetia.license;

/**
 * A module whose licensed features depend on the license environment it runs in.
 */
public interface Licensable {

    /**
     * Sets the license environment name the module's license checks use.
     */
    void setLicenseEnvironment(String environment);
}
