/*
 * Collects atoms and bonds for a BasicGraph. setAtomCount must come before any atom or bond
 * setter, and setBondCount before addBond, because they allocate the arrays the other methods
 * write into. Each addBond records the bond under both atoms and in the end-point table, taking
 * the next bond index in call order.
 */
package beldetia.struc.graph.chemicalgraph;

import beldetia.common.util.IntVector;
import beldetia.struc.BondType;
import beldetia.struc.interfaces.chemicalgraph.builder.BasicGraphSetters;

import java.util.Arrays;

public class BasicGraphSettersImpl implements BasicGraphSetters {

    protected int[] atomicNumbers;
    protected BondType[] bondTypes;
    protected IntVector[] connections;
    protected IntVector[] bondsOfAtoms;
    protected int[][] endPoints;
    private int currentBondIndex;

    @Override
    public void setAtomCount(int atomCount) {
        atomicNumbers = new int[atomCount];
        // Atoms keep atomic number 6 until setAtomicNumber changes it.
        Arrays.fill(atomicNumbers, 6);
        connections = new IntVector[atomCount];
        bondsOfAtoms = new IntVector[atomCount];
        for(int i = 0; i < atomCount; ++i) {
            connections[i] = new IntVector();
            bondsOfAtoms[i] = new IntVector();
        }
    }

    @Override
    public void setBondCount(int bondCount) {
        bondTypes = new BondType[bondCount];
        endPoints = new int[2][bondCount];
        // Bond indexes handed out by addBond start again from 0.
        currentBondIndex = 0;
    }

    @Override
    public void setAtomicNumber(int atomIndex, int atomicNumber) {
        if (atomicNumbers.length <= atomIndex)
            throw new IllegalArgumentException("There is no atom with given index.");
        atomicNumbers[atomIndex] = atomicNumber;
    }

    @Override
    public void addBond(int atom1, int atom2, BondType bondType) {
        if (
            atomicNumbers.length <= atom1 ||
            atomicNumbers.length <= atom2
        )
            throw new IllegalArgumentException("There is no atom with given index.");
        // Checking only atom1's list also catches a reversed duplicate, since every bond is stored
        // under both atoms.
        if (hasBond(atom1, atom2))
            throw new IllegalArgumentException("Bond between atom " + atom1 + " and " + atom2 + " has already been added.");

        // For bonds (0,1) then (1,2): connections[1] = [0, 2], bondsOfAtoms[1] = [0, 1], endPoints
        // = [[0, 1], [1, 2]]. More calls than the count given to setBondCount fail with
        // ArrayIndexOutOfBoundsException.
        bondTypes[currentBondIndex] = bondType;
        connections[atom1].add(atom2);
        connections[atom2].add(atom1);
        bondsOfAtoms[atom1].add(currentBondIndex);
        bondsOfAtoms[atom2].add(currentBondIndex);
        endPoints[0][currentBondIndex] = atom1;
        endPoints[1][currentBondIndex] = atom2;
        currentBondIndex++;
    }

    @Override
    public void setBondType(int bondIndex, BondType bondType) {
        if (bondTypes.length <= bondIndex)
            throw new IllegalArgumentException("There is no bond with given index.");
        bondTypes[bondIndex] = bondType;
    }

    protected boolean hasBond(int atom1, int atom2) {
        return connections[atom1].contains(atom2);
    }
}
