package beldetia.license;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * LicenseStateChecker class contains methods about the current state of a license.
 */
public class LicenseStateChecker {

    /**
     * Returns true if the license term has expired. The validity period is
     * defined by provided expiration date and a timespan associated with the
     * license term.
     * @param license
     * @return true if the given license is expired
     */
    static boolean isExpired(License license) {
        String date = license.getExpirationDate();

        // "never" is matched case-insensitively and means the license never expires.
        if (date.toLowerCase().equals("never")) {
            return false;
        }

        SimpleDateFormat format =
                new SimpleDateFormat("yyyy-MM-dd");
        Date expirationDate;

        try {
            expirationDate = format.parse(date);
        } catch (ParseException e) {
            // An unparsable date throws here instead of counting as expired.
            throw new RuntimeException(e);
        }

        Calendar expDate = Calendar.getInstance();
        expDate.setTime(expirationDate);
        if (license.getLicenseTerm().equals("Evaluation")) {
            // Evaluation licenses get 7 extra days and others get 30. A license expiring on day D
            // is treated as expired from D+30, or D+7 for evaluation licenses.
            expDate.add(Calendar.DAY_OF_MONTH, 7);
        } else {
            expDate.add(Calendar.DAY_OF_MONTH, 30); // add 1 month
        }

        // The license counts as expired once the grace end is not after now, which includes the
        // exact moment it is reached.
        return !(expDate.after(Calendar.getInstance()));
    }

    /**
     * Returns the time in milliseconds up to which the license is usable: its expiration date
     * plus the grace days of isExpired, or Long.MAX_VALUE for a license that never expires.
     */
    static long setExpirationTime(License license) {
        String date = license.getExpirationDate();

        if (date.toLowerCase().equals("never")) {
            return Long.MAX_VALUE;
        }

        Calendar expDate = Calendar.getInstance();
        try {
            expDate.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        expDate.add(Calendar.DAY_OF_MONTH, license.getLicenseTerm().equals("Evaluation") ? 7 : 30);
        return expDate.getTimeInMillis();
    }

    /**
     * Returns true if the license is expired at the given time, by the same rule as isExpired.
     */
    static boolean isExpired(License license, long currentTime) {
        return setExpirationTime(license) <= currentTime;
    }

    static boolean isAboutToExpire(License license) {
        return isAboutToExpire(license, System.currentTimeMillis());
    }

    /**
     * Returns true if the license is in its grace period at the given time: past its expiration
     * date, but not yet expired.
     */
    static boolean isAboutToExpire(License license, long currentTime) {
        String date = license.getExpirationDate();

        if (date.toLowerCase().equals("never") || isExpired(license, currentTime)) {
            return false;
        }

        try {
            return currentTime > new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * If the license has expired less than 30 days (7 days for evaluation licenses) ago
     * it is in grace period so it is temporarily valid and useable.
     */
    static boolean isInGracePeriod(License license) {

        // Unlike isExpired, any failure here, including a bad date, yields false.
        try {

            String date = license.getExpirationDate();

            if (date.toLowerCase().equals("never")) {
                return false;
            }

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date expirationDate;

            try {
                expirationDate = format.parse(date);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }

            Calendar expDate0 = Calendar.getInstance();
            expDate0.setTime(expirationDate);

            Calendar expDate = Calendar.getInstance();
            expDate.setTime(expirationDate);
            if (license.getLicenseTerm().equals("Evaluation")) {
                expDate.add(Calendar.DAY_OF_MONTH, 7);
            } else {
                expDate.add(Calendar.DAY_OF_MONTH, 30); // add 1 month
            }

            Calendar now = Calendar.getInstance();
            // The license is in grace only strictly after the expiration date and up to the end of
            // the added window.
            return now.after(expDate0) && !now.after(expDate);

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns true if the license support term had already expired at the
     * production date. The validity period is defined by provided support expiration date
     * and a timespan associated with the license term.
     * @param license
     * @return true if the given license's support term is expired.
     */
    static boolean isSupportExpired(License license) {
        String date = license.getSupportExpirationDate();

        if (date.toLowerCase().equals("never")) {
            return false;
        }

        SimpleDateFormat format =
                new SimpleDateFormat("yyyy-MM-dd");
        Date expirationDate;
        Date productionDate;

        try {
            expirationDate = format.parse(date);
            // Support is checked against this fixed production date, not against the current time.
            productionDate = format.parse("2008-08-07");
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        Calendar expDate = Calendar.getInstance();
        expDate.setTime(expirationDate);
        if (license.getLicenseTerm().equals("Evaluation")) {
            expDate.add(Calendar.DAY_OF_MONTH, 7);
        } else {
            expDate.add(Calendar.DAY_OF_MONTH, 30); // add 1 month
        }
        // an expired support is accepted only if its expiry date is after the production date

        Calendar prodDate = Calendar.getInstance();
        prodDate.setTime(productionDate);
        // Support counts as expired when expiry plus the grace days falls on or before the
        // production date.
        return !(expDate.after(prodDate));
    }
}
