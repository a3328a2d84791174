/*
 * Fixed set of constants that SubjectToRemoval's date element must take.
 */
package beldetia.common.annotations;

public enum RemovalDate {
    JAN_01_2014,
    MAR_01_2014,
    JUL_01_2014,
    NOV_01_2014,
    JAN_01_2015,
    MAR_01_2015,
    JUL_01_2015,
    NOV_01_2015
}
