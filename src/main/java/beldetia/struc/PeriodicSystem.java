package beldetia.struc;

import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;
import beldetia.core.ChemConst;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

/**
 * This class contains a list of all elements and several useful
 * static methods for dealing with chemical elements.
 */
public class PeriodicSystem extends ChemConst {

    private static Logger log = Logger.getLogger(PeriodicSystem.class.getName());

    private static final String DIR = "/beldetia/";
    private static final String ELEMENT_FILE = "elements.zip";
    private static final String ELEMENT_FILE_UNCOMP = "elements.txt";
    private static final String ISOTOPE_FILE_OLD_FORMAT = "isotopes.data";
    private static final String ISOTOPE_FILE = "isotopes.zip";
    private static final String ISOTOPE_FILE_UNCOMP = "isotopes.txt";
    /**
     * The first four bytes of isotopes.data must equal this value, or the file is rejected.
     */
    private static final int ISOTOPE_FILE_HEADER = -87949311;

    /**
     * Built when the class is initialized, so element data is read on first use of PeriodicSystem.
     * Isotope data is read lazily on the first isotope query.
     */
    private static PeriodicSystemInstance INSTANCE = new PeriodicSystemInstance();

    private static void closeQuietly(InputStream ins) {
        if (ins != null) {
            try {
                ins.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    static int indexOfIsotope(int atno, int nno) {
        return INSTANCE.indexOfIsotope(atno, nno);
    }

    /**
     * @return The number of defined chemical elements.
     */
    public static int getElementCount() {
        return INSTANCE.getElementCount();
    }

    /**
     * @return The number of defined isotopes.
     */
    public static int getIsotopeCount() {
        return INSTANCE.getIsotopeCount();
    }

    /**
     * @return The number of defined isotopes for an atom type
     */
    public static int getIsotopeCount(int atno) {
        return INSTANCE.getIsotopeCount(atno);
    }

    /**
     * getIsotope returns the mass number of the Nth
     * isotope of a given element. It is indexed by zero,
     * (the first isotope is indexed by zero, and so on).
     *
     * @param atno	atomic number of the element
     * @param index	index of the isotope
     */

    public static int getIsotope(int atno, int index) {
        return INSTANCE.getIsotope(atno, index);
    }

    /**
     * @param atno	atomic number of the element
     * @return name of the atom type
     */
    public static String getName(int atno) {
        return INSTANCE.getName(atno);
    }

    /**
     * @param atno	atomic number of the element
     * @return chemical symbol of the atom type
     */
    public static String getSymbol(int atno) {
        return INSTANCE.getSymbol(atno);
    }

    /**
     * @param atno	atomic number of the element
     * @return	standard atomic mass
     */
    public static double getMass(int atno) {
        return getMass(atno, 0);
    }

    /**
     * @param atno	atomic number of the element
     * @param nno	mass number, 0 for the standard atomic mass
     * @return	atomic mass
     */

    public static double getMass(int atno, int nno) {
        return INSTANCE.getMass(atno, nno);
    }

    /**
     * @param atno	atomic number of the element
     * @return	precision of the standard atomic mass value
     */
    public static int getMassPrecision(int atno) {
        return getMassPrecision(atno, 0);
    }

    /**
     * @param atno	atomic number of the element
     * @param nno	mass number
     * @return	precision of the atomic mass value
     */

    public static int getMassPrecision(int atno, int nno) {
        return INSTANCE.getMassPrecision(atno, nno);
    }

    /**
     * @param atno	atomic number of the element
     * @param nno	mass number
     * @return	relative abundance of the corresponding isotope
     */

    public static double getAbundance(int atno, int nno) {
        return INSTANCE.getAbundance(atno, nno);
    }

    /**
     * @param atno	atomic number of the element
     * @return	Returns the mass number of the most frequent natural isotope. Returns zero if
     *	the argument is zero or it is greater than the number of elements, or
     *	there is no such isotope.
     */

    public static int getMostFrequentNaturalIsotope(int atno) {
        return INSTANCE.getMostFrequentNaturalIsotope(atno);
    }

    /**
     * @param sym atom type symbol, case sensitive
     * @return atomic number of the atom type, -1 if not found in PeriodicSystem
     */
    @Deprecated
    public static int getAtomicNumber(String sym) {
        return INSTANCE.getAtomicNumber(sym);
    }

    /**
     * @param sym	atom type symbol, case sensitive
     * @return	atomic number of the atom type
     * @throws IllegalArgumentException if the symbol is not found in the PeriodicSystem
     */
    public static int findAtomicNumber(String sym) throws IllegalArgumentException {
        return INSTANCE.findAtomicNumber(sym);
    }

    /**
     * Checks whether the <code>sym</code> parameter valid IUPAC atom type symbol.
     * Case sensitive.
     *
     * @param sym IUPAC atom type symbol
     */
    public static boolean isAtomicSymbol(String sym) {
        return INSTANCE.isAtomicSymbol(sym);
    }

    /**
     * Returns the atomic radius in Angstrom units
     *
     * @param atno	atomic number of the element
     * @see #getCovalentRadius
     * @see #getVanDerWaalsRadius
     */

    public static double getAtomicRadius(int atno) {
        return INSTANCE.getAtomicRadius(atno);
    }

    /**
     * Returns the single bond covalent radius in Angstrom units
     *
     * @param atno	atomic number of the element
     * @see #getAtomicRadius
     * @see #getVanDerWaalsRadius
     * @see #getCovalentRadius(int,int)
     */

    public static double getCovalentRadius(int atno) {
        return getCovalentRadius(atno, 1);
    }

    /**
     * Returns the covalent radius in Angstrom units
     *
     * @param atno	atomic number of the element
     * @param order	2 for double, 3 for triple, any other value for single bond
     * @see #getAtomicRadius
     * @see #getVanDerWaalsRadius
     * @see #getCovalentRadius(int)
     */

    public static double getCovalentRadius(int atno, int order) {
        return INSTANCE.getCovalentRadius(atno, order);
    }

    /**
     * Returns the van der Waals radius in Angstrom units
     *
     * @param atno	atomic number of the element
     * @see #getAtomicRadius
     * @see #getCovalentRadius
     */

    public static double getVanDerWaalsRadius(int atno) {
        return INSTANCE.getVanDerWaalsRadius(atno);
    }

    /**
     * Returns the row of atom type in the periodic system
     *
     * @param atno	atomic number of the element
     */
    public static int getRow(int atno) {
        return INSTANCE.getRow(atno);
    }

    /**
     * Returns the column (IUPAC group 1-18) of atom type in the periodic system.
     * Lanthanides and actinides are in column 3.
     *
     * @param atno	atomic number of the element
     */
    public static int getColumn(int atno) {
        return INSTANCE.getColumn(atno);
    }

    /**
     * Checks if the atom type is a metal
     * The boundary between metal and non-metal is defined on empirical basis
     *
     * @param atno	atomic number of the element
     */
    public static boolean isMetal(int atno) {
        return INSTANCE.isMetal(atno);
    }

    /**
     * Checks if the atom type is an Alkali metal
     *
     * @param atno	atomic number of the element
     * @see #isMetal
     */
    public static boolean isAlkaliMetal(int atno) {
        return INSTANCE.isAlkaliMetal(atno);
    }

    /**
     * Checks if the atom type is an Alkaline Earth metal
     *
     * @param atno	atomic number of the element
     * @see #isMetal
     */
    public static boolean isAlkalineEarthMetal(int atno) {
        return INSTANCE.isAlkalineEarthMetal(atno);
    }

    /**
     * Checks if the atom type is an Other metal
     *
     * @param atno	atomic number of the element
     * @see #isMetal
     */
    public static boolean isOtherMetal(int atno) {
        return INSTANCE.isOtherMetal(atno);
    }

    /**
     * Checks if the atom type is a transition metal
     *
     * @param atno	atomic number of the element
     * @see #isMetal
     */
    public static boolean isTransitionMetal(int atno) {
        return INSTANCE.isTransitionMetal(atno);
    }

    /**
     * Checks if the atom type is a lanthanide metal
     *
     * @param atno	atomic number of the element
     * @see #isMetal
     */
    public static boolean isLanthanideMetal(int atno) {
        return INSTANCE.isLanthanideMetal(atno);
    }

    /**
     * Checks if the atom type is an actinide metal
     *
     * @param atno	atomic number of the element
     * @see #isMetal
     */
    public static boolean isActinideMetal(int atno) {
        return INSTANCE.isActinideMetal(atno);
    }

    /**
     * Checks if the atom type is a metalloid
     *
     * @param atno	atomic number of the element
     */
    public static boolean isMetalloid(int atno) {
        return INSTANCE.isMetalloid(atno);
    }

    /**
     * Checks if the atom type is a halogen
     *
     * @param atno	atomic number of the element
     */
    public static boolean isHalogen(int atno) {
        return INSTANCE.isHalogen(atno);
    }

    /**
     * Checks if the atom type is a noble gas
     *
     * @param atno	atomic number of the element
     */
    public static boolean isNobleGas(int atno) {
        return INSTANCE.isNobleGas(atno);
    }

    private static class PeriodicSystemInstance extends ChemConst {

        private String[] ELEMENT_NAME;
        private String[] ELEMENT_SYMBOL;
        private double[] ELEMENT_MASS;
        private int[] ELEMENT_MASS_PRECISION;
        private double[] ATOMIC_RADIUS;
        private double[] COVALENT_RADIUS_SINGLE;
        private double[] COVALENT_RADIUS_DOUBLE;
        private double[] COVALENT_RADIUS_TRIPLE;
        private double[] VANDERWAALS_RADIUS;
        private int[] ATOMIC_NUMBER_1;
        private int[] ATOMIC_NUMBER_2;
        private IsotopeDataHolder isotopeData = null;

        /** constructor, initializes data */
        public PeriodicSystemInstance() {
            // Lookup order: elements.zip in the dotfile directory, then elements.txt there, then
            // the bundled beldetia/elements.txt resource. The user flag makes parse errors throw
            // instead of only being printed.
            boolean user = false;
            InputStream ins = null;

            try {
                // Only the first zip entry is read; getNextEntry positions the stream at its
                // start.
                ins = new ZipInputStream(DotfileUtil.open(ELEMENT_FILE));
                ((ZipInputStream) ins).getNextEntry();
                user = true;
            } catch (Exception ex0) {
                closeQuietly(ins);
                ins = null;
                try {
                    ins = DotfileUtil.open(ELEMENT_FILE_UNCOMP);
                    user = true;
                } catch (IOException ex) {
                    // user or home directory not found or elements file doesn't exist
                }
            }

            // The bundled resource is used only when neither user file could be opened.
            if (ins == null) {
                ins = BasicEnvironment.getResourceAsStream(PeriodicSystem.class, DIR + ELEMENT_FILE_UNCOMP);
            }
            readElements(ins, user);
        }

        private void readElements(InputStream ins, boolean dF) {
            int len = 0, m, p;
            try {
                BufferedReader bufr = new BufferedReader(new InputStreamReader(ins));
                try {

                    String line = bufr.readLine();
                    if (line != null) {
                        // The first line holds the element count, which sizes every element array
                        // and is what getElementCount returns. A missing first line is reported as
                        // FileNotFoundException.
                        len = Integer.parseInt(line.trim());
                    } else {
                        throw new FileNotFoundException();
                    }
                    // The second line is a column header and is discarded. Data rows have
                    // tab-separated symbol, name, mass, atomic radius, van der Waals radius, and
                    // single, double and triple covalent radii.
                    line = bufr.readLine(); // skip header line
                    ELEMENT_NAME = new String[len];
                    ELEMENT_SYMBOL = new String[len];
                    ELEMENT_MASS = new double[len];
                    ELEMENT_MASS_PRECISION = new int[len];
                    ATOMIC_RADIUS = new double[len];
                    VANDERWAALS_RADIUS = new double[len];
                    COVALENT_RADIUS_SINGLE = new double[len];
                    COVALENT_RADIUS_DOUBLE = new double[len];
                    COVALENT_RADIUS_TRIPLE = new double[len];

                    for (int i = 0; i < len; ++i) {
                        line = bufr.readLine();
                        if (line == null) {
                            throw new EOFException();
                        }
                        StringTokenizer st = new StringTokenizer(line, "\t");

                        // The first column is the atomic number. Rows may come in any order, but
                        // each number 1..len must appear exactly once. A missing number leaves a
                        // null symbol, and building the lookup tables then fails.
                        m = Integer.parseInt(st.nextToken()) - 1;

                        ELEMENT_SYMBOL[m] = st.nextToken();
                        ELEMENT_NAME[m] = st.nextToken();

                        String massString = st.nextToken().trim();
                        p = massString.indexOf('.');
                        // Precision is the number of digits after the decimal point. Example:
                        // "12.011" has length 6 and its point at index 2, giving 6 - 2 - 1 = 3.
                        ELEMENT_MASS_PRECISION[m] = massString.length() - p - 1;
                        ELEMENT_MASS[m] = Double.valueOf(massString);

                        ATOMIC_RADIUS[m] = Double.valueOf(st.nextToken());
                        VANDERWAALS_RADIUS[m] = Double.valueOf(st.nextToken());
                        COVALENT_RADIUS_SINGLE[m] = Double.valueOf(st.nextToken());
                        COVALENT_RADIUS_DOUBLE[m] = Double.valueOf(st.nextToken());
                        COVALENT_RADIUS_TRIPLE[m] = Double.valueOf(st.nextToken());
                    }

                    // Table for one-letter symbols, indexed by the letter minus 'A' (26 entries).
                    // -1 marks an unused slot.
                    ATOMIC_NUMBER_1 = new int['Z' - 'A' + 1];
                    for (m = 0; m < ATOMIC_NUMBER_1.length; ++m) {
                        ATOMIC_NUMBER_1[m] = -1;
                    }
                    // Table for two-letter symbols, indexed first * 26 + second. Example: "Cl"
                    // gives 2 * 26 + 11 = 63.
                    ATOMIC_NUMBER_2 = new int[('Z' - 'A' + 1) * ('z' - 'a' + 1)];
                    for (m = 0; m < ATOMIC_NUMBER_2.length; ++m) {
                        ATOMIC_NUMBER_2[m] = -1;
                    }
                    for (int i = 0; i < ELEMENT_SYMBOL.length; ++i) {
                        // Every symbol must start with 'A'..'Z', and a second letter must be
                        // 'a'..'z'; otherwise the index is out of range and reading fails. Symbols
                        // longer than two characters are not entered in either table.
                        m = ELEMENT_SYMBOL[i].charAt(0) - 'A';
                        if (ELEMENT_SYMBOL[i].length() == 1) {
                            ATOMIC_NUMBER_1[m] = i + 1;
                        }
                        if (ELEMENT_SYMBOL[i].length() == 2) {
                            p = ELEMENT_SYMBOL[i].charAt(1) - 'a';
                            m *= 'Z' - 'A' + 1;
                            m += p;
                            ATOMIC_NUMBER_2[m] = i + 1;
                        }
                    }
                    // D and T are mapped to hydrogen
                    ATOMIC_NUMBER_1['D' - 'A'] = 1; // deuterium
                    ATOMIC_NUMBER_1['T' - 'A'] = 1; // tritium

                } finally {
                    bufr.close();
                }
            } catch (Exception e) {
                // Errors in the user's own file are fatal. Errors in the bundled resource are only
                // printed, and construction continues with whatever tables were built.
                if (dF) {
                    throw new RuntimeException("Error during reading user specified elements file. Check user_home/beldetia/elements.zip", e);
                } else {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Lazy holder class for Isotope data. It tries to read the older format
         * 'isotopes.data' first, then falls back to 'isotopes.zip' / 'isotopes.txt'.
         */
        private class IsotopeDataHolder {

            double[] ISOTOPE_MASS;
            int[] ISOTOPE_MASS_PRECISION;
            int[] ISOTOPE_NEUTRON;
            double[] ISOTOPE_ABUNDANCE;
            int[] ISOTOPE_COUNT;
            int[] ISOTOPE_POSITION;
            int[] MOST_FREQUENT_NATURAL_ISOTOPE;

            /** constructor, initializes data */
            public IsotopeDataHolder() {
                // The legacy binary isotopes.data is tried first. The text formats are read only
                // if that file is absent or could not be read.
                if (!readIsotopesFromOldFormat()) {
                    readIsotopes();
                }
            }

            /* this looks for isotope data in the following order:
             *  1. isotopes.zip in the user's dotfile directory
             *  2. isotopes.txt in the user's dotfile directory
             *  3. beldetia/isotopes.txt resource
             */
            private boolean readIsotopes() {
                InputStream ins = null;

                try {
                    ins = new ZipInputStream(DotfileUtil.open(ISOTOPE_FILE));
                    ((ZipInputStream) ins).getNextEntry();
                } catch (Exception ex0) {
                    closeQuietly(ins);
                    ins = null;
                    try {
                        ins = DotfileUtil.open(ISOTOPE_FILE_UNCOMP);
                    } catch (IOException ex) {
                        // user or home directory not found or isotopes file doesn't exist
                    }
                }

                if (ins == null) {
                    ins = BasicEnvironment.getResourceAsStream(PeriodicSystem.class, DIR + ISOTOPE_FILE_UNCOMP);
                }
                readIsotopesFromResource(ins);
                return true;
            }

            private void readIsotopesFromResource(InputStream ins) {
                // The element count comes from the already loaded element tables, so isotope data
                // depends on the elements file being read first.
                int elementNumber = PeriodicSystem.getElementCount();
                int previousZ = 1;
                try {
                    BufferedReader bufr = new BufferedReader(new InputStreamReader(ins));
                    ISOTOPE_COUNT = new int[elementNumber];
                    ISOTOPE_POSITION = new int[elementNumber];
                    MOST_FREQUENT_NATURAL_ISOTOPE = new int[elementNumber];
                    for (int i = 0; i < elementNumber; ++i) {
                        MOST_FREQUENT_NATURAL_ISOTOPE[i] = -1;
                    }
                    DoubleVector masses = new DoubleVector();
                    IntVector precisions = new IntVector();
                    IntVector ns = new IntVector();
                    DoubleVector abundances = new DoubleVector();
                    int isotopeNumber = 0;
                    int nofIsotopes = 0;

                    String line = bufr.readLine();
                    while (line != null) {
                        // A line starting with "Atno" is skipped wherever it appears, not only on
                        // the first line.
                        if (line.startsWith("Atno")) {
                            // header, do nothing
                            line = bufr.readLine();
                            continue;
                        }
                        String[] lineParts = line.split("\t");

                        // Columns are tab-separated: atomic number, neutron number, mass,
                        // abundance. An atomic number must lie in 1..getElementCount(), because
                        // the per-element arrays are sized from the elements file.
                        int atno = Integer.parseInt(lineParts[0]);
                        int neutronNo = Integer.parseInt(lineParts[1]);
                        double massAmount = Double.parseDouble(lineParts[2]);
                        // Precision is the number of digits after the decimal point. Example:
                        // "12.000000" has length 9 and its point at index 2, giving 9 - 3 = 6.
                        int precision = lineParts[2].length() - (lineParts[2].indexOf(".") + 1);
                        double abundance = Double.parseDouble(lineParts[3]);

                        masses.add(massAmount);
                        precisions.add(precision);
                        ns.add(neutronNo);
                        abundances.add(abundance);

                        if (abundance == 100) {
                            MOST_FREQUENT_NATURAL_ISOTOPE[atno - 1] = isotopeNumber;
                        }
                        isotopeNumber++;

                        // Rows must be grouped by atomic number. A group's count is stored only
                        // when the atomic number changes, so a number that reappears later
                        // overwrites its earlier count and start.
                        if (previousZ == atno) {
                            nofIsotopes++;
                        } else {
                            ISOTOPE_COUNT[previousZ - 1] = nofIsotopes;
                            // The start of a new group is the index of the row just added. For
                            // element 1 the start stays at the default 0, which is correct only
                            // when the file begins with element 1.
                            ISOTOPE_POSITION[atno - 1] = isotopeNumber - 1;
                            previousZ = atno;
                            nofIsotopes = 1;
                        }

                        line = bufr.readLine();
                    }

                    // The loop stores a count only on a change of atomic number, so the last group
                    // is stored here. An empty file leaves count 0 and start 0 for element 1, and
                    // all isotope arrays empty.
                    ISOTOPE_COUNT[previousZ - 1] = nofIsotopes;
                    ISOTOPE_POSITION[previousZ - 1] = isotopeNumber - nofIsotopes;

                    bufr.close();
                    ISOTOPE_MASS = masses.toArray();
                    ISOTOPE_MASS_PRECISION = precisions.toArray();
                    ISOTOPE_NEUTRON = ns.toArray();
                    ISOTOPE_ABUNDANCE = abundances.toArray();

                } catch (IOException ex) {
                    closeQuietly(ins);
                    throw new RuntimeException("Can't read isotope file.", ex);
                } catch (NumberFormatException ex) {
                    closeQuietly(ins);
                    throw new RuntimeException("Can't read isotope file. Malformed number ", ex);
                }
            }

            private boolean readIsotopesFromOldFormat() {
                DataInputStream dis = null;

                try {
                    // A null stream or any exception is treated as "no old-format file", and the
                    // method returns false.
                    InputStream ins = DotfileUtil.open(ISOTOPE_FILE_OLD_FORMAT);
                    if (ins == null) {
                        return false;
                    }
                    // The warning is logged before reading, so it also appears when the file then
                    // fails to parse.
                    log.warning("Isotopes defined in old format. This may be removed in further versions.");
                    readIsotopesOldFormat(ins, true);
                    return true;
                } catch (Exception ex0) {
                    return false;
                }
            }

            /** reads isotope data from legacy isotopes.data
             *   stream layout:
             *    - header : 4b (int)
             *    - nof isotopes : 2b (short)
             *
             *  each isotope:
             *   - flags : 1b (byte); bit 0: new element, bit 1: has abundance,
             *     bits 2-5: mass precision
             *   - if new element : neutron number : 1b (byte), otherwise neutron = last neutron + 1
             *   - mass : 4b (int)
             *   - if has abundance bit : abundance : 4b (int), otherwise abundance = 0
             */
            void readIsotopesOldFormat(InputStream ins, boolean dF) {
                int elementNumber = PeriodicSystem.getElementCount();

                int currentElement, currentNeutron, flags;
                double mass, abundance;
                currentElement = currentNeutron = flags = 0;
                mass = abundance = 0.0;
                int NOF_ISOTOPES = 0;
                try {
                    DataInputStream dis = new DataInputStream(ins);
                    try {
                        int magic = dis.readInt();
                        if (magic != ISOTOPE_FILE_HEADER) {
                            throw new IOException("Malformed isotopes.data file. You might need to recreate isotopes.data file, and/or clean the client side Java cache.");
                        }
                        // readShort is signed, so the mask keeps counts above 32767 from going
                        // negative. Example: 0x8000 gives 32768. At most 65535 isotopes can be
                        // stored.
                        NOF_ISOTOPES = dis.readShort() & 0xFFFF;

                        ISOTOPE_MASS = new double[NOF_ISOTOPES];
                        ISOTOPE_MASS_PRECISION = new int[NOF_ISOTOPES];
                        ISOTOPE_NEUTRON = new int[NOF_ISOTOPES];
                        ISOTOPE_ABUNDANCE = new double[NOF_ISOTOPES];

                        ISOTOPE_COUNT = new int[elementNumber];
                        ISOTOPE_POSITION = new int[elementNumber];
                        MOST_FREQUENT_NATURAL_ISOTOPE = new int[elementNumber];

                        for (int i = 0; i < elementNumber; ++i) {
                            MOST_FREQUENT_NATURAL_ISOTOPE[i] = -1;
                        }
                        for (int i = 0; i < NOF_ISOTOPES; ++i) {
                            flags = dis.readByte();
                            if ((flags & 1) != 0) {	// new element
                                // Elements are counted, not stored, so each record with bit 0 set
                                // moves to the next atomic number. Elements must appear in
                                // ascending order from 1 with no gaps, and the first record must
                                // set bit 0. Otherwise the element index below is -1 and reading
                                // fails.
                                currentElement++;
                                // The mask makes the neutron byte unsigned, 0..255.
                                currentNeutron = dis.readByte() & 0xFF;
                            } else {
                                // Without the new-element flag, the neutron number is the previous
                                // one plus one. The isotopes of an element must therefore be
                                // stored with consecutive neutron numbers.
                                currentNeutron++;
                            }
                            // Mass is rebuilt from the mass number plus a stored offset: atomic
                            // number + neutrons + int / 2e9 - 0.125. Example: element 6, 6
                            // neutrons, stored int 250000000 gives 12 + 0.125 - 0.125 = 12.0. The
                            // int range limits the offset from the mass number to about -1.2 ..
                            // +0.95.
                            mass = currentElement + currentNeutron + dis.readInt() / 2e9 - 0.125;
                            if ((flags & 2) != 0) {
                                // Abundance is stored scaled by 1e7. Example: 1000000000 gives
                                // 100.0.
                                abundance = dis.readInt() / 1.e7;
                            } else {
                                abundance = 0.;
                            }

                            // fill the per-element and per-isotope tables
                            int index = currentElement - 1;
                            // The first record seen for an element fixes its start in the flat
                            // arrays. Because elements arrive in order, each element's isotopes
                            // form one contiguous block.
                            if (ISOTOPE_COUNT[index] == 0) {
                                ISOTOPE_POSITION[index] = i;
                            }
                            ISOTOPE_COUNT[index]++;

                            ISOTOPE_NEUTRON[i] = currentNeutron;
                            // Bits 2-5 of the flag byte give a mass precision of 0..15 decimal
                            // places. The mask also drops the sign bits left by the signed
                            // readByte.
                            ISOTOPE_MASS_PRECISION[i] = (flags >> 2) & 0xF;
                            ISOTOPE_MASS[i] = mass;
                            ISOTOPE_ABUNDANCE[i] = abundance;

                            // Only an abundance of exactly 100 marks the most frequent isotope. If
                            // several match, the last one wins. An element with no such isotope
                            // keeps -1.
                            if (ISOTOPE_ABUNDANCE[i] == 100) {
                                MOST_FREQUENT_NATURAL_ISOTOPE[index] = i;
                            }
                        }
                    } finally {
                        dis.close();
                    }
                } catch (Exception ex) {
                    // The only shown caller passes true. The wrapped exception is then caught by
                    // readIsotopesFromOldFormat, which returns false, so the text format is read
                    // instead. Any partly filled arrays are replaced there.
                    if (dF) {
                        throw new RuntimeException("Error during reading user specified isotopes file. Check user_home/beldetia/isotopes.data", ex);
                    } else {
                        ex.printStackTrace();
                    }
                }
            }
        }

        /** Getter method for Isotope data holder. Is called when Isotope data is needed. */
        public synchronized IsotopeDataHolder getIsotopeDataHolder() {
            // The isotope tables are built on the first call and the same holder is returned
            // afterwards.
            if (isotopeData == null) {
                isotopeData = new IsotopeDataHolder();
            }
            return isotopeData;
        }

        /**
         *  Method that returns the index of the isotope at the big arrays
         */
        int indexOfIsotope(int atno, int nno) {
            if (atno > 0 && atno <= getElementCount()) {
                // The isotope search is a linear scan over the element's block in the flat arrays.
                // nno is a mass number, so it is compared with atomic number + neutron number.
                for (int i = 0; i < getIsotopeDataHolder().ISOTOPE_COUNT[atno - 1]; i++) {
                    if (atno + getIsotopeDataHolder().ISOTOPE_NEUTRON[getIsotopeDataHolder().ISOTOPE_POSITION[atno - 1] + i] == nno) {
                        return getIsotopeDataHolder().ISOTOPE_POSITION[atno - 1] + i;
                    }
                }
            }

            // Returned for an atomic number out of range or an unknown mass number.
            return -1;
        }

        /**
         * @return The number of defined chemical elements.
         */
        public int getElementCount() {
            // This equals the count on the first line of the elements file.
            return ELEMENT_SYMBOL.length;
        }

        /**
         * @return The number of defined isotopes.
         */
        public int getIsotopeCount() {
            // Total across all elements. Calling this loads the isotope data if it is not loaded
            // yet.
            return getIsotopeDataHolder().ISOTOPE_NEUTRON.length;
        }

        /**
         * @return The number of defined isotopes for an atom type
         */
        public int getIsotopeCount(int atno) {
            if (atno > 0 && atno <= getElementCount()) {
                return getIsotopeDataHolder().ISOTOPE_COUNT[atno - 1];
            }

            return 0;
        }

        /**
         * getIsotope returns the mass number of the Nth
         * isotope of a given element. It is indexed by zero,
         * (the first isotope is indexed by zero, and so on).
         *
         * @param atno	atomic number of the element
         * @param statno	index of the isotope
         */

        public int getIsotope(int atno, int statno) {
            // An atomic number or index out of range gives 0, not an exception.
            if (atno > 0 && atno <= getElementCount() && statno >= 0 && statno < getIsotopeCount(atno)) {
                return atno + getIsotopeDataHolder().ISOTOPE_NEUTRON[getIsotopeDataHolder().ISOTOPE_POSITION[atno - 1] + statno];
            }

            return 0;
        }

        /**
         * @param atno	atomic number of the element
         * @return name of the atom type
         */
        public String getName(int atno) {
            if (atno > 0 && atno <= getElementCount()) {
                return ELEMENT_NAME[atno - 1];
            }

            return "";
        }

        /**
         * @param atno	atomic number of the element
         * @return chemical symbol of the atom type
         */
        public String getSymbol(int atno) {
            if (atno > 0 && atno <= getElementCount()) {
                return ELEMENT_SYMBOL[atno - 1];
            }

            return "";
        }

        /**
         * @param atno	atomic number of the element
         * @return	standard atomic mass
         */
        public double getMass(int atno) {
            return getMass(atno, 0);
        }

        /**
         * @param atno	atomic number of the element
         * @param mno	mass number, 0 for the standard atomic mass
         * @return	atomic mass
         */

        public double getMass(int atno, int mno) {
            if (atno > 0 && atno <= getElementCount()) {
                // A mass number of 0 selects the standard atomic mass from the elements file. An
                // unknown isotope gives 0.0.
                if (mno == 0) {
                    return ELEMENT_MASS[atno - 1];
                } else {
                    return (indexOfIsotope(atno, mno) != -1) ? getIsotopeDataHolder().ISOTOPE_MASS[indexOfIsotope(atno, mno)] : 0.0;
                }
            }

            return 0.0;
        }

        /**
         * @param atno	atomic number of the element
         * @return	precision of the standard atomic mass value
         */
        public int getMassPrecision(int atno) {
            return getMassPrecision(atno, 0);
        }

        /**
         * @param atno	atomic number of the element
         * @param mno	mass number
         * @return	precision of the atomic mass value
         */

        public int getMassPrecision(int atno, int mno) {
            if (atno > 0 && atno <= getElementCount()) {
                if (mno == 0) {
                    return ELEMENT_MASS_PRECISION[atno - 1];
                } else {
                    return (indexOfIsotope(atno, mno) != -1) ? getIsotopeDataHolder().ISOTOPE_MASS_PRECISION[indexOfIsotope(atno, mno)] : 0;
                }
            }

            return 0;
        }

        /**
         * @param atno	atomic number of the element
         * @param mno	mass number
         * @return	relative abundance of the corresponding isotope
         */

        public double getAbundance(int atno, int mno) {
            int idx;

            idx = indexOfIsotope(atno, mno);
            // indexOfIsotope already rejects atomic numbers out of range, so no separate check is
            // needed here.
            return (idx != -1) ? getIsotopeDataHolder().ISOTOPE_ABUNDANCE[idx] : 0.0;
        }

        /**
         * @param atno	atomic number of the element
         * @return	Returns the mass number of the most frequent natural isotope. Returns zero if
         *	the argument is zero or it is greater than the number of elements, or
         *	there is no such isotope.
         */

        public int getMostFrequentNaturalIsotope(int atno) {
            int idx = -1;

            if (atno > 0 && atno <= getElementCount()) {
                idx = getIsotopeDataHolder().MOST_FREQUENT_NATURAL_ISOTOPE[atno - 1];
            }

            // The stored value is an isotope index, so it is converted back to a mass number as
            // atomic number + neutrons. Example: atno 6 with 6 neutrons gives 12.
            return (idx != -1) ? atno + getIsotopeDataHolder().ISOTOPE_NEUTRON[idx] : 0;
        }

        /**
         * @param symbol atom type symbol, case sensitive
         * @return atomic number of the atom type, -1 if not found in PeriodicSystem
         */
        @Deprecated
        public int getAtomicNumber(String symbol) {
            int m;

            // Null, empty and longer-than-two strings return -1 without touching the tables.
            if (symbol == null || symbol.length() < 1 || symbol.length() > 2) {
                return -1;
            }
            m = symbol.charAt(0);
            // '@' and '[' bracket 'A'..'Z', and '`' and '{' bracket 'a'..'z'. Both cases map to
            // the same index, so "cl", "CL" and "Cl" all give the same number.
            if (m > '@' && m < '[') {
                m -= 'A';
            } else if (m > '`' && m < '{') {
                m -= 'a';
            } else {
                return -1;
            }
            if (symbol.length() == 1) {
                return ATOMIC_NUMBER_1[m];
            }
            m *= 'Z' - 'A' + 1;
            int l = symbol.charAt(1);
            if (l > '@' && l < '[') {
                l -= 'A';
            } else if (l > '`' && l < '{') {
                l -= 'a';
            } else {
                return -1;
            }
            return ATOMIC_NUMBER_2[m + l];
        }

        /**
         * @param symbol	atom type symbol, case sensitive
         * @return	atomic number of the atom type
         * @throws IllegalArgumentException if the symbol is not found in the PeriodicSystem
         */
        public int findAtomicNumber(String symbol) throws IllegalArgumentException {
            int atno = getAtomicNumber(symbol);
            // getAtomicNumber reports an unknown symbol as -1, which becomes an exception here.
            if (atno < 0) {
                throw new IllegalArgumentException("Unknown chemical element: " + symbol);
            }
            return atno;
        }

        /**
         * Checks whether the <code>symbol</code> parameter valid IUPAC atom type symbol.
         * Case sensitive.
         *
         * @param symbol IUPAC atom type symbol
         */
        public boolean isAtomicSymbol(String symbol) {
            if (getAtomicNumber(symbol) < 0) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Returns the atomic radius in Angstrom units
         *
         * @param atno	atomic number of the element
         * @see #getCovalentRadius
         * @see #getVanDerWaalsRadius
         */

        public double getAtomicRadius(int atno) {
            double d = 0.0;

            if (atno > 0 && atno <= getElementCount()) {
                d = ATOMIC_RADIUS[atno - 1];
            }

            // A stored 0 means "no value", and it is replaced by 1.5 Å. Atomic numbers out of
            // range get the same default.
            return (d != 0.0) ? d : 1.5;
        }

        /**
         * Returns the single bond covalent radius in Angstrom units
         *
         * @param atno	atomic number of the element
         * @see #getAtomicRadius
         * @see #getVanDerWaalsRadius
         * @see #getCovalentRadius(int,int)
         */

        public double getCovalentRadius(int atno) {
            return getCovalentRadius(atno, 1);
        }

        /**
         * Returns the covalent radius in Angstrom units
         *
         * @param atno	atomic number of the element
         * @param order	2 for double, 3 for triple, any other value for single bond
         * @see #getAtomicRadius
         * @see #getVanDerWaalsRadius
         * @see #getCovalentRadius(int)
         */

        public double getCovalentRadius(int atno, int order) {
            double d = 0.0;

            if (atno > 0 && atno <= getElementCount()) {
                // Any order other than 2 or 3, including 0 and negatives, selects the single-bond
                // radius.
                switch (order) {
                    case 2:
                        d = COVALENT_RADIUS_DOUBLE[atno - 1];
                        break;
                    case 3:
                        d = COVALENT_RADIUS_TRIPLE[atno - 1];
                        break;
                    default:
                        d = COVALENT_RADIUS_SINGLE[atno - 1];
                        break;
                }
            }

            // A zero radius for the chosen order falls back to 1.5 Å. It is not replaced by the
            // single-bond value.
            return (d != 0.0) ? d : 1.5;
        }

        /**
         * Returns the van der Waals radius in Angstrom units
         *
         * @param atno	atomic number of the element
         * @see #getAtomicRadius
         * @see #getCovalentRadius
         */

        public double getVanDerWaalsRadius(int atno) {
            double d = 0.0;

            if (atno > 0 && atno <= getElementCount()) {
                d = VANDERWAALS_RADIUS[atno - 1];
            }

            // A missing or out-of-range van der Waals radius defaults to 2.0 Å.
            return (d != 0.0) ? d : 2.0;
        }

        /**
         * Returns the row of atom type in the periodic system
         *
         * @param atno	atomic number of the element
         */
        public int getRow(int atno) {
            // Checked before the row limits, so an atomic number above the loaded element count
            // gives 0 even if it is at most 118.
            if (atno < 1 || atno > getElementCount()) {
                return 0;
            }

            // Each row ends at a noble gas: 2, 10, 18, 36, 54, 86, 118.
            if (atno <= 2) {
                return 1;
            }
            if (atno <= 10) {
                return 2;
            }
            if (atno <= 18) {
                return 3;
            }
            if (atno <= 36) {
                return 4;
            }
            if (atno <= 54) {
                return 5;
            }
            if (atno <= 86) {
                return 6;
            }
            if (atno <= 118) {
                return 7;
            }

            return 0;
        }

        /**
         * Returns the column (IUPAC group 1-18) of atom type in the periodic system
         *
         * @param atno	atomic number of the element
         */
        public int getColumn(int atno) {
            int row = getRow(atno);
            if (row == 0) {
                return 0;
            }
            if (row == 1) {
                return (atno == 1) ? 1 : 18;
            }
            // position in the row, from its alkali metal
            int pos = atno - (row == 2 ? 3 : row == 3 ? 11 : row == 4 ? 19 : row == 5 ? 37 : row == 6 ? 55 : 87);
            if (pos < 2) {
                return pos + 1;
            }
            if (row <= 3) {
                // rows 2 and 3 skip the transition metals
                return pos + 11;
            }
            if (row <= 5) {
                return pos + 1;
            }
            // rows 6 and 7: the lanthanides and actinides (La-Lu, Ac-Lr) share column 3
            return (pos <= 16) ? 3 : pos - 13;
        }

        /**
         * Checks if the atom type is a metal
         * The boundary between metal and non-metal is defined on empirical basis
         *
         * @param atno	atomic number of the element
         */
        public boolean isMetal(int atno) {
            // elements beyond 109 are not treated as metals
            if (atno > 109) {
                return false;
            }
            // 87-109 Fr .. Mt metals
            if (atno > 86) {
                return true;
            }
            // 85-86 At Rn nonmetals
            if (atno > 84) {
                return false;
            }
            // 55-84 Cs .. Po metals
            if (atno > 54) {
                return true;
            }
            // 52-54 Te I Xe nonmetals
            if (atno > 51) {
                return false;
            }
            // 37-51 Rb .. Sb metals
            if (atno > 36) {
                return true;
            }
            // 33-36 As Se Br Kr nonmetals
            if (atno > 32) {
                return false;
            }
            // 19-32 K .. Ge metals
            if (atno > 18) {
                return true;
            }
            // 14-18 Si P S Cl Ar nonmetals
            if (atno > 13) {
                return false;
            }
            // 11-13 Na Mg Al metals
            if (atno > 10) {
                return true;
            }
            // 5-10 B C N O F Ne nonmetals
            if (atno > 4) {
                return false;
            }
            // 3-4 Li Be metals
            if (atno >= 3) {
                return true;
            }
            // 1-2 H He nonmetals
            return false;
        }

        /**
         * Checks if the atom type is an Alkali metal
         *
         * @param atno	atomic number of the element
         * @see #isMetal
         */
        public boolean isAlkaliMetal(int atno) {
            // Atomic numbers 6-8 return false regardless of getColumn. Hydrogen is excluded from
            // column 1 below.
            if ((atno >= 6) && (atno <= 8)) {
                return false;
            }

            return ((getColumn(atno) == 1) && (atno != 1));
        }

        /**
         * Checks if the atom type is an Alkaline Earth metal
         *
         * @param atno	atomic number of the element
         * @see #isMetal
         */
        public boolean isAlkalineEarthMetal(int atno) {
            if ((atno >= 6) && (atno <= 8)) {
                return false;
            }

            return (getColumn(atno) == 2);
        }

        /**
         * Checks if the atom type is an Other metal
         *
         * @param atno	atomic number of the element
         * @see #isMetal
         */
        public boolean isOtherMetal(int atno) {
            int row, col;

            if ((atno >= 6) && (atno <= 8)) {
                return false;
            }

            row = getRow(atno);
            col = getColumn(atno);
            if (row < 3) {
                return false;
            }
            if ((col < 13) || (col > 15)) {
                return false;
            }
            // Within columns 13-15: rows 3 and 4 count only column 13, row 5 counts columns 13 and
            // 14, row 6 counts all three, and other rows count none.
            if ((row <= 4) && (col == 13)) {
                return true;
            }
            if ((row == 5) && (col != 15)) {
                return true;
            }
            if (row == 6) {
                return true;
            }

            return false;
        }

        /**
         * Checks if the atom type is a transition metal
         *
         * @param atno	atomic number of the element
         * @see #isMetal
         */
        public boolean isTransitionMetal(int atno) {
            int row, col;

            if ((atno >= 6) && (atno <= 8)) {
                return false;
            }

            row = getRow(atno);
            col = getColumn(atno);
            // Transition metals are columns 3-12, except column 3 in rows 6 and 7.
            if ((col <= 2) || (col >= 13)) {
                return false;
            }
            if (((row == 6) || (row == 7)) && (col == 3)) {
                return false;
            }

            return true;
        }

        /**
         * Checks if the atom type is a lanthanide metal
         *
         * @param atno	atomic number of the element
         * @see #isMetal
         */
        public boolean isLanthanideMetal(int atno) {
            // The lanthanide and actinide ranges are inclusive, 57-71 and 89-103.
            if ((atno >= 57) && (atno <= 71)) {
                return true;
            }

            return false;
        }

        /**
         * Checks if the atom type is an actinide metal
         *
         * @param atno	atomic number of the element
         * @see #isMetal
         */
        public boolean isActinideMetal(int atno) {
            if ((atno >= 89) && (atno <= 103)) {
                return true;
            }

            return false;
        }

        /**
         * Checks if the atom type is a metalloid
         *
         * @param atno	atomic number of the element
         */
        public boolean isMetalloid(int atno) {
            // B Si Ge As Sb Te Po
            if ((atno == 5) || (atno == 14) || (atno == 32) || (atno == 33) ||
                    (atno == 51) || (atno == 52) || (atno == 84)) {
                return true;
            }

            return false;
        }

        /**
         * Checks if the atom type is a halogen
         *
         * @param atno	atomic number of the element
         */
        public boolean isHalogen(int atno) {
            // F Cl Br I At
            if ((atno == 9) || (atno == 17) || (atno == 35) || (atno == 53) ||
                    (atno == 85)) {
                return true;
            }

            return false;
        }

        /**
         * Checks if the atom type is a noble gas
         *
         * @param atno	atomic number of the element
         */
        public boolean isNobleGas(int atno) {
            // Only column 18 is checked; there is no exclusion for 6-8 here.
            return (getColumn(atno) == 18);
        }
    }
}
