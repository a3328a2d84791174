/*
 * Holds the lookup tables and pending lists that the CML reading code fills while parsing. Every
 * field is package-private and starts empty, so classes in this package read and write them
 * directly.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains data which is parsed from the cml input.
 */
public class ParsedData {
    HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>> bicycloDescriptorsByAtom
            = new HashMap<>();
    Map<MolAtom, String> idsByAtom = new HashMap<>();
    Map<String, MolAtom> atomsById = new HashMap<>();
    Map<String, MolBond> bondsById = new HashMap<>();
    Map<MolAtom, String> ligandOrderRefs = new HashMap<>();
    Map<MolAtom, String[]> parityRefs = new HashMap<>();
    Map<String, Sgroup> sgroupsById = new HashMap<>();
    Map<String, IntVector> sgroupBondLists = new HashMap<>();
    Map<String, IntVector> sgroupCorrespondences = new HashMap<>();
    List<String> pendingAtomRefs1 = new ArrayList<>();
    List<String> pendingAtomRefs2 = new ArrayList<>();
    List<String> pendingLabels = new ArrayList<>();
    IntVector bondFlags = new IntVector();
    List<Object[]> bondExtras = new ArrayList<>();
    Set<MolAtom> ignoredAtoms = new HashSet<>();
    List<Integer> bondPropertyBondIndices = new ArrayList<>();
    /**
     * readBondProperties appends here and to bondPropertyValues in the same call, so entry i of
     * each list describes the same scalar.
     */
    List<String> bondPropertyNames = new ArrayList<>();
    /**
     * A null entry means the scalar had no dataType and an empty value, or an xsd type that
     * getValue does not handle.
     */
    List<Object> bondPropertyValues = new ArrayList<>();
}
