/*
 * Writes a two-atom methanol skeleton through MDocument and MolExporter to a string, a byte stream
 * and numbered temporary files. It then reads each output back with MolImporter and checks its
 * atom count. Each exporter is closed before its output is read.
 */
package beldetia.formats;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Writing molecules and documents in a format.
 */
class MolExporterTest {

    private static Molecule methanol() {
        Molecule mol = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        MolAtom o = new MolAtom(8, 1.54, 0, 0);
        mol.add(c);
        mol.add(o);
        mol.add(new MolBond(c, o));
        return mol;
    }

    @Test
    void documentExportsToFormat() throws IOException {
        String mol = new MDocument(methanol()).exportToFormat("mol");
        // The written text doubles as the failure message, so a failing run shows what was
        // exported.
        assertTrue(mol.contains("V2000") && mol.contains("M  END"), mol);
        Molecule back = MolImporter.importMol(mol);
        assertEquals(2, back.getAtomCount());
        // The test expects the oxygen, added second, at index 1 after the round trip.
        assertEquals(8, back.getAtom(1).getAtno());
    }

    @Test
    void byteOrderMarkOptionIsTakenOutWithItsSeparator() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter me = new MolExporter(out, "sdf:V2,BOM", "UTF-8");
        me.write(methanol());
        me.close();
        byte[] b = out.toByteArray();
        // 0xef is the first of the three bytes EF BB BF that form the UTF-8 byte order mark. After
        // skipping them the text must still parse, so what remains once the BOM option and its
        // comma are taken out must still be a usable sdf option string.
        assertEquals(0xef, b[0] & 0xff);
        String text = new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
        assertEquals(2, MolImporter.importMol(text).getAtomCount());
    }

    @Test
    void concurrentWriterOpensEachFile() throws IOException {
        File dir = Files.createTempDirectory("export").toFile();
        String name = new File(dir, "mols.sdf").getPath();
        // With MULTIPLE and a file name, the test expects each molecule in its own file, with the
        // index inserted before the extension: mols1.sdf and mols2.sdf.
        MolExporter me = new MolExporter(name, "sdf", MolExporter.MULTIPLE, null, null);
        me.setThreadCount(2);
        me.write(methanol());
        me.write(methanol());
        me.close();
        for (int i = 1; i <= 2; ++i) {
            File f = new File(dir, "mols" + i + ".sdf");
            assertEquals(2, MolImporter.importMol(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.US_ASCII)).getAtomCount());
            f.delete();
        }
        // A directory is only deleted once it is empty, so its files are removed first.
        dir.delete();
    }

    @Test
    void serializedMoleculesGoOneToAFile() throws Exception {
        File dir = Files.createTempDirectory("export").toFile();
        // With a class name as the format, the test expects Java serialization, one object per
        // file, in files without an extension named mols1 and mols2.
        MolExporter me = new MolExporter(new File(dir, "mols").getPath(), "beldetia.struc.Molecule",
                MolExporter.MULTIPLE, null, null);
        assertTrue(me.write(methanol()));
        assertTrue(me.write(methanol()));
        me.close();
        for (int i = 1; i <= 2; ++i) {
            File f = new File(dir, "mols" + i);
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                assertEquals(2, ((Molecule) in.readObject()).getAtomCount());
            }
            f.delete();
        }
        dir.delete();
    }
}
