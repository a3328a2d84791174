package beldetia.marvin.io.formats.cdx;

/**
 * Character sets of the CDX font table. A font entry stores a code page number; the entry at the
 * same index in {@link #charsetNames} is the Java name of that character set.
 */
public interface CDXConstants {

    int[] charsetCodes = {
        437, 850, 852, 855, 857, 860, 861, 862, 863, 864, 865, 866, 869,
        874, 932, 936, 949, 950, 1200,
        1250, 1251, 1252, 1253, 1254, 1255, 1256, 1257, 1258,
        10000, 10006, 10007, 10029, 65001
    };

    String[] charsetNames = {
        "IBM437", "IBM850", "IBM852", "IBM855", "IBM857", "IBM860", "IBM861", "IBM862", "IBM863",
        "IBM864", "IBM865", "IBM866", "IBM869",
        "x-windows-874", "Shift_JIS", "GBK", "x-windows-949", "Big5", "UTF-16LE",
        "windows-1250", "windows-1251", "windows-1252", "windows-1253", "windows-1254",
        "windows-1255", "windows-1256", "windows-1257", "windows-1258",
        "x-MacRoman", "x-MacGreek", "x-MacCyrillic", "x-MacCentralEurope", "UTF-8"
    };
}
