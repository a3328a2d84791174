/*
 * Builds an ethanol molecule with properties of several kinds and checks how its property
 * container behaves when the molecule is cloned, serialized or changed. A clone must get its own
 * property objects and must repoint a property that holds the molecule itself. A
 * hydrogen-coordinate property stays tied to the atoms of the molecule it was made for. Two tests
 * nest dotted keys into hash properties with hierarchize and undo it with flatten, checking key
 * order and that a hash property set directly is kept as it is.
 */
package beldetia.struc;

import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MHCoords3DProp;
import beldetia.struc.prop.MHashProp;
import beldetia.struc.prop.MIntegerArrayProp;
import beldetia.struc.prop.MListProp;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MStringProp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Properties of molecules built in code: cloning, Java serialization and the rules of the
 * property container (self references, coordinate dependent values, dotted keys).
 */
class MPropertyContainerTest {

    /**
     * C, C and O with the oxygen at index 2, bonded 0-1 and 1-2; the tests rely on these indices.
     */
    private static Molecule ethanol() {
        Molecule mol = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.54, 0, 0);
        MolAtom o = new MolAtom(8, 2.31, 1.33, 0);
        mol.add(c1);
        mol.add(c2);
        mol.add(o);
        mol.add(new MolBond(c1, c2, 1));
        mol.add(new MolBond(c2, o, 1));
        return mol;
    }

    @Test
    void moleculeWithPropertiesIsClonedAndSerialized() throws Exception {
        Molecule mol = ethanol();
        // The plain string property lands in the same container as the typed ones and comes first
        // among the read-back keys.
        mol.setProperty("CAS", "64-17-5");
        mol.properties().set("bp", new MDoubleProp(78.37));
        mol.properties().set("ids", new MIntegerArrayProp(new int[] {1, 2, 3}));
        MListProp list = new MListProp();
        list.add(new MStringProp("spirit"));
        mol.properties().set("names", list);

        Molecule clone = mol.cloneMolecule();
        assertEquals(3, clone.getAtomCount());
        assertEquals("64-17-5", clone.getProperty("CAS"));
        MIntegerArrayProp ids = (MIntegerArrayProp) clone.properties().get("ids");
        // The clone holds a different array property, and changing its first element to 9 leaves
        // the original's 1, so the int array is not shared.
        assertNotSame(mol.properties().get("ids"), ids);
        ids.getIntArray()[0] = 9;
        assertEquals(1, ((MIntegerArrayProp) mol.properties().get("ids")).getIntArray()[0]);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(mol);
        out.close();
        Molecule back = (Molecule) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(3, back.getAtomCount());
        assertEquals(2, back.getBondCount());
        assertEquals(8, back.getAtom(2).getAtno());
        // Bond 1 must end on the read-back oxygen object itself, so atoms and bonds come back as
        // one linked graph.
        assertSame(back.getAtom(2), back.getBond(1).getAtom2());
        // Keys come back in insertion order.
        assertArrayEquals(new String[] {"CAS", "bp", "ids", "names"}, back.properties().getKeys());
        assertEquals(78.37, ((MDoubleProp) back.properties().get("bp")).doubleValue());
        assertArrayEquals(new int[] {1, 2, 3}, ((MIntegerArrayProp) back.properties().get("ids")).getIntArray());
        assertEquals("spirit", ((MStringProp) ((MListProp) back.properties().get("names")).get(0)).stringValue());
    }

    @Test
    void cloneRepointsPropertyHoldingTheMoleculeItself() {
        Molecule mol = ethanol();
        // The property holds its own molecule; afterwards the clone's copy must hold the clone,
        // the original's must still hold the original, and the key order stays as inserted.
        mol.properties().set("self", new MMoleculeProp(mol));
        mol.setProperty("note", "kept");

        Molecule clone = mol.cloneMolecule();

        assertSame(clone, clone.properties().get("self").getPropValue());
        assertSame(mol, mol.properties().get("self").getPropValue());
        assertArrayEquals(new String[] {"self", "note"}, clone.properties().getKeys());
    }

    @Test
    void coordinateDependentPropertyIsValidOnlyForTheGraphItWasMadeFor() {
        Molecule mol = ethanol();
        Map<MolAtom, DPoint3[]> h = new HashMap<MolAtom, DPoint3[]>();
        h.put(mol.getAtom(2), new DPoint3[] {new DPoint3(0, 0, 1)});
        // Made for this molecule, mapping the oxygen to one hydrogen point.
        MHCoords3DProp coords = new MHCoords3DProp(h, mol);
        mol.properties().set("hcoords", coords);
        MStringProp plain = new MStringProp("x");
        mol.properties().set("plain", plain);
        assertTrue(mol.properties().isValid(coords));

        // Adding an atom makes the coordinate-dependent property invalid while the plain string
        // stays valid; revalidating makes it valid again for the changed molecule.
        mol.add(new MolAtom(6, -1.54, 0, 0));
        assertFalse(mol.properties().isValid(coords));
        assertTrue(mol.properties().isValid(plain));

        mol.revalidateCoordDependentProps();
        assertTrue(mol.properties().isValid(coords));
    }

    @Test
    void movingACloneLeavesTheHydrogenCoordinatesOfTheOriginal() {
        Molecule mol = ethanol();
        Map<MolAtom, DPoint3[]> h = new HashMap<MolAtom, DPoint3[]>();
        h.put(mol.getAtom(2), new DPoint3[] {new DPoint3(0, 0, 1)});
        mol.properties().set("hcoords", new MHCoords3DProp(h, mol));

        Molecule clone = mol.cloneMolecule();
        CTransform3D shift = new CTransform3D();
        shift.setTranslation(1, 0, 0);
        // Only the clone moves, one unit along x; the original's hydrogen point must keep x = 0,
        // so the clone got its own coordinates.
        clone.transform(shift);

        MHCoords3DProp coords = (MHCoords3DProp) mol.properties().get("hcoords");
        assertEquals(0, coords.getMap(mol).get(mol.getAtom(2))[0].x);
    }

    @Test
    void hierarchizedDottedKeysFlattenBackInOrder() {
        MPropertyContainer pc = new MPropertyContainer();
        pc.set("rotation.unit", new MStringProp("15"));
        pc.set("name", new MStringProp("n"));
        pc.set("rotation.axis", new MStringProp("z"));

        // Both rotation keys are grouped under one rotation hash, placed where the first dotted
        // key was, ahead of name.
        pc.hierarchize();
        assertTrue(pc.isHierarchic());
        assertArrayEquals(new String[] {"rotation", "name"}, pc.getKeys());
        MHashProp rotation = (MHashProp) pc.get("rotation");
        assertEquals("z", ((MStringProp) rotation.get("axis")).stringValue());

        // Flattening restores the dotted keys but keeps them grouped: rotation.unit,
        // rotation.axis, then name, not the original interleaved order.
        pc.flatten();
        assertFalse(pc.isHierarchic());
        assertEquals(Arrays.asList("rotation.unit", "rotation.axis", "name"), Arrays.asList(pc.getKeys()));
        assertEquals("15", ((MStringProp) pc.get("rotation.unit")).stringValue());
    }

    @Test
    void flattenKeepsAHashPropertyThatHierarchizeDidNotMake() {
        MPropertyContainer pc = new MPropertyContainer();
        MHashProp real = new MHashProp();
        real.put("k", new MStringProp("v"));
        pc.set("real", real);
        pc.set("rotation.unit", new MStringProp("15"));

        // A hash property set directly under a plain key must survive both steps as the same
        // object under its own key, not be split into dotted keys.
        pc.hierarchize();
        pc.flatten();

        assertEquals(Arrays.asList("real", "rotation.unit"), Arrays.asList(pc.getKeys()));
        assertSame(real, pc.get("real"));
    }
}
