/*
 * Checks how licenses are judged over time and what they grant: the expiry grace period, the
 * about-to-expire window, the status text from LicenseReader, the products LicenseConverter
 * derives from a base license, and a global license environment in LicenseHandler. Licenses are
 * built in memory and every check is given an explicit time, so results do not depend on the
 * clock.
 */
package beldetia.license;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import static beldetia.license.LicenseTestSupport.temporaryDotDir;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseStateTest {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000. The long literal keeps products
     * such as 31 * DAY (about 2.68 billion) from overflowing int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Sets only software, term and expiration date; all other License fields keep their defaults.
     */
    private static License license(String software, String term, String expires) {
        License l = new License();
        l.setSoftware(software);
        l.setLicenseTerm(term);
        l.setExpirationDate(expires);
        return l;
    }

    /**
     * Midnight at the start of the date in the JVM's default time zone, in milliseconds.
     */
    private static long time(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
    }

    @Test
    void graceAfterTheExpirationDateIsSevenDaysForEvaluationsAndThirtyOtherwise() throws Exception {
        License evaluation = license(LicenseGlobals.STANDARDIZER, "Evaluation", "2030-01-10");
        License annual = license(LicenseGlobals.STANDARDIZER, "Annual", "2030-01-10");
        long expires = time("2030-01-10");

        // Evaluation: still valid 6 days after the date and expired after 8, which bounds the
        // grace at 7 days. Annual below: valid at 29 days and expired at 31, bounding it at 30.
        assertFalse(LicenseStateChecker.isExpired(evaluation, expires + 6 * DAY));
        assertTrue(LicenseStateChecker.isExpired(evaluation, expires + 8 * DAY));
        assertFalse(LicenseStateChecker.isExpired(annual, expires + 29 * DAY));
        assertTrue(LicenseStateChecker.isExpired(annual, expires + 31 * DAY));
        // A Never date maps to Long.MAX_VALUE, so no time given to the checker passes it.
        assertEquals(Long.MAX_VALUE, LicenseStateChecker.setExpirationTime(license(LicenseGlobals.REACTOR, "Perpetual", "Never")));
    }

    @Test
    void licenseIsAboutToExpireOnlyInItsGracePeriod() throws Exception {
        License annual = license(LicenseGlobals.STANDARDIZER, "Annual", "2030-01-10");
        long expires = time("2030-01-10");

        // True only between the expiration date and the end of grace. A day before is false, a day
        // after is true, and 31 days after, past the 30-day grace, is false again. A perpetual
        // license never qualifies.
        assertFalse(LicenseStateChecker.isAboutToExpire(annual, expires - DAY));
        assertTrue(LicenseStateChecker.isAboutToExpire(annual, expires + DAY));
        assertFalse(LicenseStateChecker.isAboutToExpire(annual, expires + 31 * DAY));
        assertFalse(LicenseStateChecker.isAboutToExpire(license(LicenseGlobals.REACTOR, "Perpetual", "Never"), expires));
    }

    @Test
    void statusOfALicenseThatWasNotReadIsInvalidUnlessItExpires() throws Exception {
        LicenseReader reader = LicenseReader.getInstance();
        License annual = license(LicenseGlobals.STANDARDIZER, "Annual", "2030-01-10");
        long expires = time("2030-01-10");

        // This license was never read from a file, so before its date the status is Invalid. Once
        // past the date, the time-based states About to Expire and then Expired take over.
        assertEquals("Invalid", reader.getValidationState(annual, expires - DAY));
        assertEquals("About to Expire", reader.getValidationState(annual, expires + DAY));
        assertEquals("Expired", reader.getValidationState(annual, expires + 31 * DAY));
    }

    @Test
    void baseLicenseWithoutSearchLimitGrantsItsProducts() throws Exception {
        HashMap expiries = new HashMap();
        License base = license(LicenseGlobals.JCHEM, "Annual", "2030-01-10");

        // convert fills the first map with product-to-expiry-time entries derived from the base
        // license.
        LicenseConverter.convert(base, expiries, new HashMap());

        // the base product and the two search products it includes, all until the same time
        Long expected = Long.valueOf(LicenseStateChecker.setExpirationTime(base));
        assertEquals(expected, expiries.get(LicenseGlobals.JCHEM));
        // Comparing all values as a list checks the count as well as the times: exactly three
        // keys, every one mapped to the same Long.
        assertEquals(List.of(expected, expected, expected), new ArrayList(expiries.values()));
    }

    @Test
    void globalEnvironmentGrantsOnlyWhatIsRegisteredForIt() throws Exception {
        temporaryDotDir();
        LicenseHandler handler = LicenseHandler.getInstance();
        // The fresh temporary dot directory holds no license, so the isomers group starts
        // unlicensed.
        assertFalse(handler.isLicensed(LicenseGlobals.ISOMERS_PLUGIN_GROUP));
        handler.setGlobalLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");
        try {
            assertTrue(handler.isLicensed(LicenseGlobals.ISOMERS_PLUGIN_GROUP));
            assertFalse(handler.isLicensed(LicenseGlobals.REACTOR));
        } finally {
            // The handler is a shared instance, so finally sets the environment name back to empty
            // and later tests in this JVM do not inherit it.
            handler.setGlobalLicenseEnvironment("");
        }
    }
}
