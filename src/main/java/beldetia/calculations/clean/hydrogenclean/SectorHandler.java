/*
 * Chooses angles for placing a number of hydrogens around an atom while avoiding blocked
 * directions. Callers record blocked arcs with invalidate. getOptimalAngles then takes the free
 * gaps between them, ranks the gaps by weighted size and deals hydrogens one at a time to the
 * roomiest gap. It spills into blocked arcs when gaps get too narrow or none exist, then spreads
 * each sector's hydrogens evenly inside it. Nothing in this class clears the blocked arcs, so they
 * persist across calls.
 */
package beldetia.calculations.clean.hydrogenclean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

final class SectorHandler {

    private static final double TWO_PI = 2.d * Math.PI;

    /**
     * Lower bound, in radians, on the spacing a hydrogen would get in the best sector; below it,
     * blocked arcs become eligible.
     */
    private static final double MINIMAL_SECTOR_SIZE = 0.41887902047863906;

    private static final double EPSILON = 0.0001;

    /**
     * Blocked arcs in Sector.compareTo order, none wrapping because invalidate splits those;
     * findValidSectors depends on this order.
     */
    Set<Sector> invalidSectors = new TreeSet<Sector>();

    public void invalidate(final Sector sector) {
        // A wrapping arc such as [3π/2, π/2] is stored as [3π/2, 2π] and [0, π/2], so each stored
        // start is at or below its end.
        if (sector.getStart() > sector.getEnd()) {
            invalidSectors.add(new Sector(sector.getStart(), TWO_PI));
            invalidSectors.add(new Sector(0.d, sector.getEnd()));
        } else {
            invalidSectors.add(sector);
        }
    }

    public double[] getOptimalAngles(int length) {
        return getOptimalAngles(length, 0.d, TWO_PI);
    }

    public double[] getOptimalAngles(final int length, final double minAngle, final double maxAngle) {
        double[] result = new double[length];
        List<Sector> validSectors = new ArrayList<Sector>();
        Collections.addAll(validSectors, findValidSectors(minAngle, maxAngle));
        int sectorNumber;
        boolean useInvalidSectors;
        // With no free gap, the blocked arcs themselves are the only candidates from the start.
        if (validSectors.size() == 0) {
            validSectors = convertInvalidSectorsToValid(minAngle, maxAngle);
            sectorNumber = validSectors.size();
            sortSectorsByWeighedSize(validSectors);
            useInvalidSectors = true;
        } else {
            sectorNumber = validSectors.size();
            sortSectorsByWeighedSize(validSectors);
            // Free gaps come first, sorted, and blocked arcs are appended; only the first
            // sectorNumber entries are searched until calcHydrogenCountInSectors widens the range.
            validSectors.addAll(convertInvalidSectorsToValid(minAngle, maxAngle));
            useInvalidSectors = false;
        }
        // E.g. 2 hydrogens with 5 free gaps start with only the two largest gaps as candidates.
        sectorNumber = Math.min(length, sectorNumber);
        int[] arrangement = new int[validSectors.size()];
        int sectorsUsedToArrangeHs = 0;
        // With no candidate sector no hydrogen is assigned and result keeps its zeros.
        if (arrangement.length > 0) {
            sectorsUsedToArrangeHs = calcHydrogenCountInSectors(validSectors, length, useInvalidSectors, sectorNumber, arrangement);
        }
        calcAnglesInUsedSectors(result, validSectors, arrangement, sectorsUsedToArrangeHs);
        return result;
    }

    /**
     * Distributes the hydrogens of each used sector evenly within the sector and stores their angles.
     */
    private void calcAnglesInUsedSectors(double[] result, List<Sector> validSectors, int[] arrangement,
                                         int sectorsUsedToArrangeHs) {
        int atomIndex = 0;
        for (int i = 0; i < sectorsUsedToArrangeHs; i++) {
            int hs = arrangement[i];
            Sector sector = validSectors.get(i);
            double sectorStart = sector.getStart();
            double sectorSize = sector.size();
            // Two hydrogens in a sector of at least π, but not the full circle, have a sixth
            // trimmed from each side; e.g. [0, π] becomes [π/6, 5π/6].
            double coeff = 1. / 3.;
            if (Math.abs(sectorSize - TWO_PI) > EPSILON 
                    && sectorSize - Math.PI > -EPSILON && hs == 2) {
                sectorStart += sectorSize * coeff * 0.5;
                sectorSize *= 1.d - coeff;
            }
            for (int j = 0; j < hs; j++) {
                double part;
                // Without blocked arcs, spacing j/hs suits a full circle, e.g. 3 hydrogens at 0,
                // 2π/3, 4π/3. Otherwise (j+1)/(hs+1) keeps them off the borders, e.g. 3 hydrogens
                // in [0, π] land at π/4, π/2, 3π/4.
                if (invalidSectors.isEmpty()) {
                    part = j * 1. / hs;
                } else {
                    part = (j + 1) * 1. / (hs + 1);
                }
                result[atomIndex++] = sectorStart + sectorSize * part;
            }
        }
    }

    /**
     * Assigns the hydrogens one by one to the sector with the largest free part; invalid sectors
     * are taken into account once the valid ones become too small.
     *
     * @return The number of sectors that may contain hydrogens.
     */
    private static int calcHydrogenCountInSectors(List<Sector> validSectors, final int length,
                                                  boolean useInvalidSectors, int sectorNumber, int[] arrangement) {
        for (int i = 0; i < length;) {
            double maxSize = -1;
            int maxSector = 0;
            for (int j = 0; j < sectorNumber; j++) {
                int cnt = arrangement[j];
                // Adding one more to cnt hydrogens placed at interior points splits the sector
                // into cnt+2 gaps, so this is the spacing after that addition; e.g. weighted size
                // π holding one hydrogen scores π/3.
                double size = validSectors.get(j).weighedSize() / (cnt + 2);
                if (size > maxSize) {
                    maxSize = size;
                    maxSector = j;
                }
            }
            // The widening happens at most once: if even the best choice crowds an occupied sector
            // below the minimum, every entry becomes eligible, including blocked arcs, and the
            // same hydrogen is placed again without advancing i.
            if (maxSize < MINIMAL_SECTOR_SIZE && arrangement[maxSector] > 0 && !useInvalidSectors) {
                useInvalidSectors = true;
                sectorNumber = validSectors.size();
                continue;
            }
            arrangement[maxSector]++;
            i++;
        }
        // Tells calcAnglesInUsedSectors how many leading arrangement entries to read.
        return sectorNumber;
    }

    private List<Sector> convertInvalidSectorsToValid(final double minAngle, final double maxAngle) {
        List<Sector> result = new ArrayList<Sector>();
        for (Sector invalidSector : invalidSectors) {
            // Keeps only blocked arcs overlapping (minAngle, maxAngle), clipped to that range.
            if (invalidSector.getEnd() > minAngle && invalidSector.getStart() < maxAngle) {
                double start = Math.max(minAngle, invalidSector.getStart());
                double end = Math.min(maxAngle, invalidSector.getEnd());
                result.add(new Sector(start, end));
            }
        }
        return result;
    }
    
    private static void sortSectorsByWeighedSize(List<Sector> sectors) {
        Collections.sort(sectors, new Comparator<Sector>() {
            @Override
            public int compare(Sector s1, Sector s2) {
                // Descending order, so the largest weighted size comes first.
                return s1.weighedSize() == s2.weighedSize() ? 0 : (s1.weighedSize() > s2.weighedSize() ? -1 : 1);
            }
        });
    }

    private Sector[] findValidSectors(final double minAngle, final double maxAngle) {
        if (invalidSectors.size() == 0) {
            return new Sector[] {new Sector(minAngle, maxAngle)};
        }
        Sector[] sectorArray = new Sector[invalidSectors.size()];
        invalidSectors.toArray(sectorArray);
        List<Sector> list = new ArrayList<Sector>();
        // Sweeps arcs in start order and tracks the furthest end so far, merging overlaps; e.g.
        // blocked [1,2] and [1.5,3] in [0, 2π] leave gaps [0,1] and [3, 2π].
        double start = sectorArray[0].getStart();
        if (start > minAngle) {
            list.add(new Sector(minAngle, start));
        }
        double end = sectorArray[0].getEnd();
        for (Sector sector : sectorArray) {
            if (sector.getStart() > end && end < maxAngle) {
                list.add(new Sector(end, sector.getStart()));
            }
            end = Math.max(end, sector.getEnd());
        }
        if (end < maxAngle) {
            list.add(new Sector(end, maxAngle));
        }
        return list.toArray(new Sector[list.size()]);
    }

}
