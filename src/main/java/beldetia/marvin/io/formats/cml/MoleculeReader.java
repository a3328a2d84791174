/*
 * Static helpers for reading molecule documents. They pack R-logic settings into an int and store
 * them on an RgMolecule. They map one flat index onto a reaction's three component lists, always
 * in the order 0, 2, 1. They get a reaction container ready, and they turn parsed bicyclo stereo
 * records into atom descriptors. Bicyclo data is handled in two steps: readAtomBicycloStereo keeps
 * atom ids as strings, and setBicycloStereoDescriptors later looks them up in
 * parsedData.atomsById, so it must run after every referenced atom is in that map.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Map;

public class MoleculeReader
{
    /**
     * Both findInRxn and countSubMolecules walk the lists in this order, which keeps their flat
     * indices consistent.
     */
    static final int[] REACTION_LIST_IDS =
    {
        0, 2, 1
    };

    /**
     * Bit layout of flags: low 15 bits hold the R-group index, bit 15 marks that a thenR is
     * present, bits 16 to 30 hold thenR, and the sign bit holds the if-then state. For example,
     * recordId 3, thenSite "2" and state "on" give 0x80000000 | 3 | 0x8000 | 0x20000 = 0x80028003.
     */
    static void setRlogic(RgMolecule rgv, int recordId, String thenSite, String ifThenState, String rlogRange) throws MolFormatException
    {
        // Masking keeps only the low 15 bits, so higher bits of recordId can never leak into the
        // thenR or flag bits.
        int rgIndex = recordId & 0x7fff;
        // -1 means no thenR; a parsed negative value is likewise left out of the flags.
        int thenR = -1;
        if (thenSite != null)
        {
            try
            {
                thenR = Integer.parseInt(thenSite);
            }
            catch (NumberFormatException exc)
            {
                throw new MolFormatException("invalid thenR value");
            }
        }
        int flags;
        // "on" and "true" match in any case, "1" only exactly; null or anything else counts as
        // off.
        if ((ifThenState != null)
                && (ifThenState.equalsIgnoreCase("on")
                    || ifThenState.equals("1")
                    || ifThenState.equalsIgnoreCase("true")))
        {
            flags = Integer.MIN_VALUE;
        }
        else
        {
            flags = 0;
        }
        flags |= rgIndex;
        if (thenR >= 0)
        {
            flags |= 0x8000;
            flags |= (thenR & 0x7fff) << 16;
        }

        // The R-group number is turned into its position inside rgv before the flags are stored
        // there.
        int rgCount = rgv.findRgroupIndex(rgIndex);
        rgv.setRlogic(rgCount, flags);

        if (rlogRange != null)
        {
            rgv.setRlogicRange(rgCount, rlogRange);
        }
    }

    /**
     * globalIdx is the flat index where the first list starts, and localIdx is the flat target.
     * With list sizes 2, 1, 3 and globalIdx 0, localIdx 3 skips lists 0 and 2 and returns
     * component 0 of list 1. Past the end, the result is null.
     */
    static Molecule findInRxn(int globalIdx, RxnMolecule rxn, final int localIdx)
    {
        for (int typeIdx = 0; typeIdx < REACTION_LIST_IDS.length; typeIdx++)
        {
            int listId = REACTION_LIST_IDS[typeIdx];
            int subcount = rxn.getComponentCount(listId);
            if (globalIdx + subcount > localIdx)
            {
                return rxn.getComponent(listId, localIdx - globalIdx);
            }
            globalIdx += subcount;
        }
        return null;
    }

    static int countSubMolecules(RxnMolecule rxn)
    {
        int n = 0;
        for (int i = 0; i < REACTION_LIST_IDS.length; i++)
        {
            n += rxn.getComponentCount(REACTION_LIST_IDS[i]);
        }
        return n;
    }

    /**
     * The result is mol itself, or the root of an RgMolecule if that root is a reaction. Otherwise
     * a new empty reaction replaces the root. Any other type, null included, raises an exception.
     */
    static RxnMolecule initRxnMolecule(Molecule mol) throws MolFormatException
    {
        RxnMolecule rxn = null;
        if (mol instanceof RxnMolecule)
        {
            rxn = (RxnMolecule)mol;
        }
        else if (mol instanceof RgMolecule)
        {
            RgMolecule rgv = (RgMolecule)mol;
            Molecule m = rgv.getRoot();
            if (m instanceof RxnMolecule)
            {
                rxn = (RxnMolecule)m;
            }
            else
            {
                rxn = new RxnMolecule();
                // The old root's properties are added to the new reaction before it takes the
                // root's place.
                MolImportUtil.addProperties(rxn.properties(), rgv.getRoot().properties());
                rgv.setRoot(rxn);
            }
        }
        if (rxn == null)
        {
            throw new MolFormatException("cannot read reaction into non-reaction molecule object");
        }
        return rxn;
    }

    static void setRxnAttributes(RxnMolecule rxn, int dim)
    {
        // An arrow that already exists is kept; the dimension is set in both cases.
        if (rxn.getReactionArrow(false) == null)
        {
            /* must set reaction arrow, if not already set */
            rxn.setReactionArrow0();
        }
        rxn.setDim(dim);
    }

    static String getMolID(String id, String anonMolId)
    {
        return (id != null) ? id : anonMolId;
    }

    static int getBicycloStereoValue(String v) throws MolFormatException
    {
        if (v == null)
        {
            throw new MolFormatException("Missing bicyclo stereo value in atom bicyclo stereo description");
        }
        // Quotes are removed first, so "\"lower\"" maps to 5; matching is case-sensitive.
        String unquoted = v.replaceAll("\"", "");
        if (unquoted.equals("either"))
        {
            return 6;
        }
        else if (unquoted.equals("lower"))
        {
            return 5;
        }
        else if (unquoted.equals("higher"))
        {
            return 4;
        }
        throw new MolFormatException("unknown bicyclo stereo value: " + v);
    }

    static BicycloStereoIndexDescriptor readAtomBicycloStereo(String connectionAtomId, String[] bridge1, String[] bridge2, String stereoVal) throws MolFormatException
    {
        // Only the connection atom id is required; the bridge arrays are stored as given, and the
        // value is checked by getBicycloStereoValue.
        if (connectionAtomId == null)
        {
            throw new MolFormatException("Missing connectionAtom attribute in atom bicyclo stereo description");
        }
        BicycloStereoIndexDescriptor bsid = new BicycloStereoIndexDescriptor();
        bsid.connectionAtomId = connectionAtomId;
        bsid.bridge1AtomIds = bridge1;
        bsid.bridge2AtomIds = bridge2;
        bsid.stereoValue = getBicycloStereoValue(stereoVal);
        return bsid;
    }

    public static void setBicycloStereoDescriptors(Molecule mol, ParsedData parsedData)
    {
        // Atoms whose list is null are skipped. An id missing from atomsById gives a null atom in
        // the descriptor.
        for (final MolAtom atom : parsedData.bicycloDescriptorsByAtom.keySet())
        {
            ArrayList<BicycloStereoIndexDescriptor> bsList =
                    parsedData.bicycloDescriptorsByAtom.get(atom);

            if (bsList != null)
            {
                BicycloStereoDescriptor[] bicycloArray;
                bicycloArray = new BicycloStereoDescriptor[bsList.size()];
                for (int i = 0; i < bicycloArray.length; i++)
                {
                    BicycloStereoIndexDescriptor bsid = bsList.get(i);
                    MolAtom connectionAtom = parsedData.atomsById.get(bsid.connectionAtomId);
                    MolAtom[] bridge2 = getBridgeAtoms(parsedData.atomsById, bsid.bridge2AtomIds);
                    MolAtom[] bridge1 = getBridgeAtoms(parsedData.atomsById, bsid.bridge1AtomIds);
                    // The constructor takes bridge2 before bridge1.
                    bicycloArray[i] = new BicycloStereoDescriptor(connectionAtom, bsid.stereoValue, bridge2, bridge1);
                }
                atom.setBicycloStereo(bicycloArray);
            }
        }
    }

    static MolAtom[] getBridgeAtoms(Map<String, MolAtom> atomsById, String[] bridgeAtomsIds)
    {
        // The last id of each bridge is dropped: ids {a1, a2, a3} give the atoms for a1 and a2, so
        // each bridge needs at least one id.
        MolAtom[] bridgeAtoms = new MolAtom[bridgeAtomsIds.length - 1];
        for (int i = 0; i < bridgeAtomsIds.length - 1; i++)
        {
            bridgeAtoms[i] = atomsById.get(bridgeAtomsIds[i]);
        }
        return bridgeAtoms;
    }

}
