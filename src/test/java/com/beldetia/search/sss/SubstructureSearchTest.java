/*
 * Checks SubstructureSearch on small molecules built by mol. A hit is an int array that gives, for
 * each query atom in order, the 0-based index of the target atom it maps to. One search object is
 * reused across several queries. RESIDUE_OPTIONS and DEFAULT_OPTIONS are run side by side so that
 * each option is seen turning a match on or off, and SMARTS queries are run against imported
 * molecules.
 */
package com.beldetia.search.sss;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The substructure search: its hits, and the options ResidueRecognizer sets (charges and query
 * properties matched, implicit hydrogens not, query atoms and bonds exactly) against the
 * defaults.
 */
class SubstructureSearchTest {

    /** Atoms as element symbols, bonds as 1-based index pairs joined by "-", "=" or "~" (any). */
    private static Molecule mol(String atoms, String bonds) {
        Molecule mol = new Molecule();
        for (String symbol : atoms.split(" ")) {
            // The symbol "A" is given atom number 131 directly instead of being looked up with
            // numOf.
            mol.add(new MolAtom(symbol.equals("A") ? 131 : MolAtom.numOf(symbol)));
        }
        // An empty bond string gives no bonds; "".split(" ") would return one empty token, which
        // parseInt rejects.
        for (String bond : bonds.isEmpty() ? new String[0] : bonds.split(" ")) {
            String[] ends = bond.split("[-=~]");
            // "=" gives type 2, "~" gives SINGLE_OR_DOUBLE, and anything else gives 1; for example
            // "1=2" is a double bond between atom indexes 0 and 1.
            int type = bond.contains("=") ? 2 : bond.contains("~") ? MolBond.SINGLE_OR_DOUBLE : 1;
            mol.add(new MolBond(mol.getAtom(Integer.parseInt(ends[0]) - 1), mol.getAtom(Integer.parseInt(ends[1]) - 1), type));
        }
        return mol;
    }

    private static final SssSearchOptions RESIDUE_OPTIONS = new SssSearchOptions.Builder()
            .chargeMatching(true)
            .queryPropertyMatching(true)
            .implicitHMatchingEnabled(false)
            .exactQueryAtomMatching(true)
            .exactQueryBondMatching(true)
            .build();

    private static final SssSearchOptions DEFAULT_OPTIONS = new SssSearchOptions.Builder().build();

    private static boolean found(SssSearchOptions options, Molecule query, Molecule target) {
        // A new search for each call: the target is set before the query, and hasNextHit tells
        // whether any mapping exists.
        SubstructureSearch search = new SubstructureSearch(options);
        search.setTarget(target);
        search.setQuery(query);
        return search.hasNextHit();
    }

    @Test
    void findsEveryMappingOfTheQueryAndRefusesANonMatch() {
        // propan-2-ol: C1 C2(O4) C3
        SubstructureSearch search = new SubstructureSearch(RESIDUE_OPTIONS);
        search.setTarget(mol("C C C O", "1-2 2-3 2-4"));
        search.setQuery(mol("O C C", "1-2 2-3"));
        Set<Integer> hits = new HashSet<>();
        while (search.hasNextHit()) {
            int[] hit = search.nextHit();
            // For the query O-C-C the O can only be target atom 3 and its carbon the central atom
            // 1; the last carbon maps to either end, 0 or 2, which gives exactly two hits.
            assertEquals(3, hit[0]);
            assertEquals(1, hit[1]);
            hits.add(hit[2]);
        }
        assertEquals(Set.of(0, 2), hits);
        // Once the hits are used up, nextHit returns null instead of throwing.
        assertNull(search.nextHit());

        // a new query starts again; a ring closure needs its bond in the target
        search.setQuery(mol("C C C", "1-2 2-3"));
        assertTrue(search.hasNextHit());
        search.setQuery(mol("C C C", "1-2 2-3 3-1"));
        assertFalse(search.hasNextHit());
        search.setQuery(mol("C O", "1=2"));
        assertFalse(search.hasNextHit());
        // the atoms of two fragments go to distinct target atoms
        search.setQuery(mol("O O", ""));
        assertFalse(search.hasNextHit());
        search.setQuery(mol("O C", ""));
        assertTrue(search.hasNextHit());
        // With no bonds in the query, O maps to index 3 and C to the first carbon, index 0.
        assertArrayEquals(new int[] {3, 0}, search.nextHit());
    }

    @Test
    void atomOptions() {
        Molecule ammonium = mol("C N", "1-2");
        ammonium.getAtom(1).setCharge(1);
        Molecule amine = mol("C N", "1-2");
        // With charge matching, the neutral query N refuses the charged target N. The defaults
        // accept this case but still refuse a charged query against a neutral target.
        assertFalse(found(RESIDUE_OPTIONS, amine, ammonium));
        assertTrue(found(DEFAULT_OPTIONS, amine, ammonium));
        assertFalse(found(DEFAULT_OPTIONS, ammonium, amine));
        // Exact atom matching without charge matching still accepts the neutral query against the
        // charged atom, so it is chargeMatching that separates the two charges.
        assertTrue(found(new SssSearchOptions.Builder().chargeMatching(false).exactQueryAtomMatching(true).build(),
                amine, ammonium));

        // generic atoms stand for elements only when not matched exactly
        Molecule any = mol("C A", "1-2");
        assertFalse(found(RESIDUE_OPTIONS, any, amine));
        assertTrue(found(DEFAULT_OPTIONS, any, amine));

        // query properties are compared; implicit hydrogens (NH2 against NH) are not
        Molecule query = mol("C N", "1-2");
        query.getAtom(1).setQProp("rb", 1);
        assertFalse(found(RESIDUE_OPTIONS, query, amine));
        assertTrue(found(new SssSearchOptions.Builder().queryPropertyMatching(false).build(), query, amine));
        Molecule secondaryAmine = mol("C N C", "1-2 2-3");
        // The query N carries two implicit hydrogens and the target N one; RESIDUE_OPTIONS ignore
        // this, but turning on implicit hydrogen matching refuses the hit.
        assertTrue(found(RESIDUE_OPTIONS, amine, secondaryAmine));
        assertFalse(found(new SssSearchOptions.Builder().implicitHMatchingEnabled(true).exactQueryAtomMatching(true).build(),
                amine, secondaryAmine));
    }

    @Test
    void smartsAromaticityIsThatOfTheTargetAtom() throws IOException {
        assertTrue(found(DEFAULT_OPTIONS, MolImporter.importMol("[N,O]C", "smarts"), MolImporter.importMol("NCCO")));
        Molecule toluene = MolImporter.importMol("Cc1ccccc1");
        assertTrue(found(DEFAULT_OPTIONS, MolImporter.importMol("cC", "smarts"), toluene));
        // In toluene the methyl carbon has only an aromatic neighbour, so "cC" matches and the
        // all-aliphatic "CC" finds no pair.
        assertFalse(found(DEFAULT_OPTIONS, MolImporter.importMol("CC", "smarts"), toluene));
    }

    @Test
    void bondOptions() {
        Molecule singleOrDouble = mol("C O", "1~2");
        Molecule carbonyl = mol("C O", "1=2");
        // The any-bond query fails under exact bond matching and matches the double bond under the
        // defaults, while a single-bond query never matches a double bond.
        assertFalse(found(RESIDUE_OPTIONS, singleOrDouble, carbonyl));
        assertTrue(found(DEFAULT_OPTIONS, singleOrDouble, carbonyl));
        assertTrue(found(RESIDUE_OPTIONS, carbonyl, carbonyl));
        assertFalse(found(DEFAULT_OPTIONS, mol("C O", "1-2"), carbonyl));
    }
}
