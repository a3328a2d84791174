package beldetia.license;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import static beldetia.license.LicenseTestSupport.temporaryDotDir;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseStateTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private static License license(String software, String term, String expires) {
        License l = new License();
        l.setSoftware(software);
        l.setLicenseTerm(term);
        l.setExpirationDate(expires);
        return l;
    }

    private static long time(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
    }

    @Test
    void graceAfterTheExpirationDateIsSevenDaysForEvaluationsAndThirtyOtherwise() throws Exception {
        License evaluation = license("Standardizer", "Evaluation", "2030-01-10");
        License annual = license("Standardizer", "Annual", "2030-01-10");
        long expires = time("2030-01-10");

        assertFalse(LicenseStateChecker.isExpired(evaluation, expires + 6 * DAY));
        assertTrue(LicenseStateChecker.isExpired(evaluation, expires + 8 * DAY));
        assertFalse(LicenseStateChecker.isExpired(annual, expires + 29 * DAY));
        assertTrue(LicenseStateChecker.isExpired(annual, expires + 31 * DAY));
        assertEquals(Long.MAX_VALUE, LicenseStateChecker.setExpirationTime(license("Reactor", "Perpetual", "Never")));
    }

    @Test
    void licenseIsAboutToExpireOnlyInItsGracePeriod() throws Exception {
        License annual = license("Standardizer", "Annual", "2030-01-10");
        long expires = time("2030-01-10");

        assertFalse(LicenseStateChecker.isAboutToExpire(annual, expires - DAY));
        assertTrue(LicenseStateChecker.isAboutToExpire(annual, expires + DAY));
        assertFalse(LicenseStateChecker.isAboutToExpire(annual, expires + 31 * DAY));
        assertFalse(LicenseStateChecker.isAboutToExpire(license("Reactor", "Perpetual", "Never"), expires));
    }

    @Test
    void statusOfALicenseThatWasNotReadIsInvalidUnlessItExpires() throws Exception {
        LicenseReader reader = LicenseReader.getInstance();
        License annual = license("Standardizer", "Annual", "2030-01-10");
        long expires = time("2030-01-10");

        assertEquals("Invalid", reader.getValidationState(annual, expires - DAY));
        assertEquals("About to Expire", reader.getValidationState(annual, expires + DAY));
        assertEquals("Expired", reader.getValidationState(annual, expires + 31 * DAY));
    }

    @Test
    void baseLicenseWithoutSearchLimitGrantsItsProducts() throws Exception {
        HashMap expiries = new HashMap();
        License base = license("JChem Base", "Annual", "2030-01-10");

        LicenseConverter.convert(base, expiries, new HashMap());

        Long expected = Long.valueOf(LicenseStateChecker.setExpirationTime(base));
        assertEquals(expected, expiries.get("JChem Base"));
        assertEquals(expected, expiries.get("Structure Search"));
        assertEquals(expected, expiries.get("MCES"));
    }

    @Test
    void globalEnvironmentGrantsOnlyWhatIsRegisteredForIt() throws Exception {
        temporaryDotDir();
        LicenseHandler handler = LicenseHandler.getInstance();
        assertFalse(handler.isLicensed("Isomers Plugin Group"));
        handler.setGlobalLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");
        try {
            assertTrue(handler.isLicensed("Isomers Plugin Group"));
            assertFalse(handler.isLicensed("Reactor"));
        } finally {
            handler.setGlobalLicenseEnvironment("");
        }
    }
}
