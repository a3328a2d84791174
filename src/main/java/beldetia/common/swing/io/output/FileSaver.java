package beldetia.common.swing.io.output;

import beldetia.common.swing.io.output.ui.SaveAsFileChooserFactory;
import beldetia.common.swing.io.output.ui.SaveFileChooserFactory;
import beldetia.common.swing.io.output.ui.ViewSaveFileChooserFactory;
import beldetia.common.swing.io.ui.AbstractFileChooserFactory;
import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.ui.filefilter.MoleculeFilterUtil;
import beldetia.common.swing.io.util.FileUtil;
import beldetia.common.swing.io.util.SaveStructure;
import beldetia.common.swing.io.util.SaveType;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * {@link Molecule} saver.
 * It generates a suitable file chooser based on the save parameters and saves
 * molecule and document.
 */
public class FileSaver {
    
    private File file;
    private SaveStructure structure;
    private SaveType saveType;
    private AbstractFileChooserFactory fileChooserFactory = null;
    private MoleculeFileChooserComposit fileChooser = null;
    private Map<Integer, Molecule> moleculeMap;
    private Molecule molecule;
    private Collection<FileFilter> fileFilters;
    private FileFilter fileFilter;
    private boolean saveAs = false;
    private MPropertyContainer properties;
    private boolean advanced;
    private boolean fromStorage = false;
    private StorageHandler storageHandler;
    private MolExportModule exportModule;
    private Component parent;
    
    public FileSaver() {
        this(false);
    }
    
    public FileSaver(boolean saveAs) {
        this.saveAs = saveAs;
    }
    
    /**
     * Picks the chooser factory, builds the chooser from it, then either shows the dialog or
     * writes the file directly. Returns the file saved to, or the passed file when the dialog is
     * cancelled.
     */
    public File preformSave(Molecule molecule, File file, Map<Integer, Molecule> moleculeMap, Component parent, 
            MPropertyContainer properties, boolean isAdvanced) throws IOException {
        this.moleculeMap = moleculeMap;
        this.molecule = molecule;
        this.properties = properties;
        this.parent = parent;
        setAdvanced(isAdvanced);
        this.file = file;
        chooseFactory();
        prepareChooser();
        chooseAndSave();
        return this.file;
    }

    
    /**
     * Chooser and save. If the fileChooser is null, it saves the molecule to its file
     * in the format given by the file extension.
     */
    private void chooseAndSave() throws IOException {
        // Nothing is written if the dialog is cancelled. The advanced flag chosen in the dialog
        // replaces the one passed in.
        if (null != fileChooser) {
            if (fileChooser.showDialog(this.parent)) {
                setAdvanced(fileChooser.isAdvanced());
                saveWithParameters(fileChooser.getSelectedFile(), fileChooser.getStructuryType(), fileChooser.getSaveType(), fileChooser.getFileFilter(), fileChooser.getFileFilters());
            }
        } else {
            // Without a chooser this is a direct save: one molecule, overwritten, in the format
            // named by the file extension.
            saveWithParameters(this.file, SaveStructure.SingleMolecule, SaveType.OVERWRITE, 
                new MolFileFilter(MFileFormatUtil.getFormat(FileUtil.getExtension(this.file))), MoleculeFilterUtil.getAllExportFileFilters());
        }
    }

    /**
     * Prepares the dialog for show. Set the options, and the number of 
     * molecule fragments. Necessary to detect if multipple file saves can be done.
     */
    private void prepareChooser() {
        // A null factory means chooseFactory decided to save without a dialog.
        if (null != fileChooserFactory) {
            this.fileChooser = fileChooserFactory.createFileChooser(this.file);
            fileChooser.setAdvanced(this.advanced);
            // The fragment count lets the chooser tell whether saving into several files is
            // possible.
            this.fileChooser.setFragCount(countFragments(this.molecule));
            // A format set through setFormat takes precedence over the factory's default filter.
            if (null != fileFilter) fileChooser.setFileFilter(fileFilter);
            setChooserSelection(file);
        }
    }

    /**
     * Sets the chooser selection. When saving from storage a free name based on the
     * given file name is selected, for a directory or empty path an untitled name is
     * generated, otherwise the file itself is selected.
     * @param file to set preselect the user in the dialog.
     */
    private void setChooserSelection(File file) {
        // Storage saves are offered a free name derived from the given one, so the source file
        // itself is not preselected.
        if (fromStorage && null != file && !file.getName().isEmpty()) {
            fileChooser.setSelectedFile(fileChooser.generateEmptyFileNameForName(
                            FileUtil.getFileNameWithoutExtension(file.getName()), FileUtil.getExtension(file.getName())));
        } else if (null != file && (file.isDirectory() || file.getPath().isEmpty())) {
            if (fileFilter == null) {
                fileChooser.setSelectedFile(fileChooser.generateEmptyFileNameForName("untitled_molecule_file"));
            } else {
                // The cast assumes fileFilter is a MolFileFilter, as setFormat creates.
                fileChooser.setSelectedFile(fileChooser.generateEmptyFileNameForName("untitled_molecule_file", ((MolFileFilter)fileFilter).getExtension()));
            }            
        } else {
            if (null != moleculeMap && 1 <= moleculeMap.size()) {
                fileChooser.setSelectedFile(file);
            } else {
                fileChooser.setSelectedFile(file);
            }
        }        
    }
    
    /**
     * Chooses the file chooser factory based on the saveAs and fromStorage flags
     * and the target file. A factory set before is kept unless saveAs is set.
     */
    private void chooseFactory() {
        // Save-as always builds its own factory, replacing one set through setFileChooserFactory.
        if (saveAs) {
            fileChooserFactory = new SaveAsFileChooserFactory(molecule);
            // Dropping the map makes overwriteSingleFile write the whole file instead of replacing
            // one record in place.
            moleculeMap = null;
        } else {
            if (null == fileChooserFactory && fromStorage) {
                fileChooserFactory = new ViewSaveFileChooserFactory(molecule);
                moleculeMap = null;
            } else if (null == fileChooserFactory) {
                // A missing, directory or empty-named target needs a dialog to pick a name.
                if (null == file || file.isDirectory() || file.getName().isEmpty()) {
                    fileChooserFactory = new SaveFileChooserFactory(molecule);
                } else if (null != moleculeMap && moleculeMap.size() > 1) {
                    // More than one selected molecule cannot be replaced in place, so the save-as
                    // dialog is shown.
                    fileChooserFactory = new SaveAsFileChooserFactory(molecule);
                } else {
                    //no chooser, save directly to the file
                    fileChooserFactory = null;
                }
            }
        }
    }

    /**
     * Save with Paramters into the given file and set the save parameters.
     * @param file to save the molecule
     * @param structure the structure to write (single or multiple molecule in the file)
     * @param saveType if the saving type is to overwrite or append data.
     * @param fileFilter file filter to use for export
     * @param fileFilters list of file filters
     */
    private void saveWithParameters(File file, SaveStructure structure, SaveType saveType, FileFilter fileFilter, Collection<FileFilter> fileFilters) throws IOException {
        setSaveParameters(file, structure, saveType, fileFilter, fileFilters);
        dispatchSave();
    }

    /**
     * Calls the appropriate save method based on the given save parameters.
     */
    private void dispatchSave() throws IOException {
        if (SaveType.OVERWRITE == this.saveType) {
            overwriteSave();
        } else if (SaveType.APPEND == this.saveType) {
            appendSave();
        }
    }
    
    /**
     * Calls the appropriate append save method based on the given save parameters.
     */
    private void appendSave() throws IOException {
        // Each molecule or fragment is appended to its own numbered file.
        if (SaveStructure.MultippleFile == this.structure) {
            saveMultipleFiles();
        } else {
            appendSingle();
        }
    }

    /**
     * Based on fromStorage calls the approriate append method. (appendToFile or appendMolecules)
     */
    private void appendSingle() throws IOException {
        if (!fromStorage) {
            appendToFile(this.file, new Molecule[]{this.molecule});
        } else {
            // Storage molecules are appended in chunks, so only one chunk is converted at a time.
            appendMolecules(this.file, this.storageHandler.iterator());
        }
    }

    /**
     * Appends the molecules to the outFile. Uses an iterator for accessing the 
     * molecules where it can apply a next chunk method to append large amount
     * to the given file.
     * 
     * @param outFile
     * @param iterator
     */
    private void appendMolecules(File outFile, Iterator<Molecule> iterator) throws IOException {
        
        while (iterator.hasNext()) {
            Molecule[] chunk = nextChunk(iterator);
            appendToFile(outFile, chunk);
        }
    }

    
    /**
     * Writes at the given offset without using or moving the channel's own position.
     */
    private void writeBytes(FileChannel channel, long offset, byte[] byteArray) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(byteArray);
        channel.write(in, offset);
    }

    /**
     * Copies length bytes from 'from' down to the lower offset 'to', front to back in 1024-byte
     * steps. Going forward means overlapping source bytes are read before they are overwritten.
     * This only holds when to is below from.
     */
    private void moveBlockForward(long from, long to, long length, FileChannel channel) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        long processed = 0;
        for (; processed < length;) {
            long readed = channel.read(buffer, from + processed);
            buffer.flip();
            long remaining = readed;
            do {
                // The target advances by what this buffer has already written, so a partial write
                // resumes where it stopped.
                remaining -= channel.write(buffer, to + processed + readed-remaining); 
            } while (remaining != 0);
            buffer.clear();
            processed += readed;
        }
    }

    /**
     * Copies length bytes from 'from' up to the higher offset 'to', starting with the last
     * 1024-byte window and moving toward 'from', so overlapping source bytes are read before they
     * are overwritten. The file must already be long enough for the moved block. Example: from 100
     * and length 2500 give windows at 1576, 552 and, with a 452-byte buffer, at 100.
     */
    private void moveBlockBackward(long from, long to, long length, FileChannel channel) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        // When the block is shorter than the buffer, the single window starts at 'from'.
        long index = buffer.limit()>length? from : from+length-buffer.limit(); //Last block windows size smaller than buffer
        long written;
        while (index >= from) {
            written = readAvailable(channel, buffer, index);
            buffer.flip();
            // When nothing was read there is nothing to write, so remaining is forced to zero to
            // end the inner loop.
            long remaining = buffer.limit()==0? 0 : written;
            do {
                remaining -= channel.write(buffer, to + (index-from) + written-remaining); 
            } while (remaining != 0);
            buffer.clear();
            // The last window is shorter than the buffer. A buffer sized to the rest is used, and
            // after that pass index drops below 'from', ending the loop.
            if (index > from && index-written < from) { //last needed block data smaller than buffer size
                buffer = ByteBuffer.allocate((int)(index-from));
                index = from;
            } else {
                index -= written;
            }
        }
    }

    /**
     * Fills the buffer from index up to its limit or to the end of the file, whichever comes
     * first. Returns 1 rather than 0 at or past the end, so moveBlockBackward still moves its
     * index and terminates.
     */
    private long readAvailable(FileChannel channel, ByteBuffer buffer, long index) throws IOException {
        long size = buffer.limit()<channel.size()-index? buffer.limit() : channel.size()-index; //Last block data smaller than buffer size
        long read = 0;
        for (; size-read > 0;) {
            read += channel.read(buffer, index + read); 
        }
        return 0 >= size ? 1 : size;
    }

    /**
     * Returns the offset reported just before the last skip, or -1 when the importer reports the
     * end before any record.
     */
    private long getLastRecordOffset(File file) throws IOException {
        long lastRecordOffset = -1;
        
        MolImporter importer = null;
        try {
            importer = new MolImporter(file.getAbsolutePath());
            while (!importer.isEndReached()) {
                lastRecordOffset = importer.tell();
                importer.skipRecord();
            }
        } finally {
            if (importer != null) {
                importer.close();
            }
        }
        return lastRecordOffset;
    }
    
    /**
     * All molecules go through one export module, which is created from the field this.file on
     * first use, not from a target file.
     */
    private byte[] convertToBytes(Molecule... molecule) throws IOException {
        List<Byte> list = new ArrayList<Byte>();
        initExportModule(file);
        for (Molecule m : molecule) {
            list.addAll(toByteCollection(convertMixedObjectToByteArray(exportModule.convert(m))));
        }
        return toByteArray(list);
    }

    /**
     * A null array, as convertMixedObjectToByteArray gives for unsupported types, adds nothing.
     */
    private Collection<? extends Byte> toByteCollection(byte[] byteArray) {
        if (null == byteArray) {
            return new ArrayList<Byte>();
        }
        List<Byte> list = new ArrayList<Byte>(byteArray.length);
        for (byte b : byteArray) {
            list.add(b);
        }
        return list;
    }

    private byte[] toByteArray(List<Byte> bytes) {
        byte[] result = new byte[bytes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = bytes.get(i);
        }
        return result;
    }
        
    
    private void saveMultipleFiles() throws IOException {
        if (!fromStorage) {
            // Without storage, the molecule is split into fragments, and the file list holds one
            // name per fragment.
            writeEachFile(Arrays.asList(splitIntoFragments(molecule)).iterator(), FileUtil.getFileList(file.getAbsolutePath(), countFragments(molecule)).iterator());
        } else {
            writeEachFile(storageHandler.iterator(), FileUtil.getFileList(file.getAbsolutePath(), storageHandler.size()).iterator());
        }
    }

    private void writeEachFile(Iterator<Molecule> moleculeIterator, Iterator<File> fileIterator) throws IOException {
        // Stops at the shorter of the two sequences; extra files or molecules are ignored.
        while (moleculeIterator.hasNext() && fileIterator.hasNext()) {
            appendToFile(fileIterator.next(), moleculeIterator.next());
        }
    }

    private Molecule[] splitIntoFragments(Molecule... mols) {
        List<Molecule> list = new ArrayList<Molecule>();
        for (Molecule molecule : mols) {
            // Fragments are taken from a clone, and each gets a new document holding the original
            // document's sets.
            Molecule[] frags = molecule.clone().findFrags(Molecule.class, 1);
            copyDocumentSets(molecule, frags);
            list.addAll(Arrays.asList(frags));
        }
        return list.toArray(new Molecule[0]);
    }

    /*
     * Before you split a molecule into fragments and save it to different files,
     * that molecule fragment must be attached to a document with the same sets
     * as the molecule document.
     * So we make a new document for each fragment that contains the
     * same set as the original molecule document.
     */
    private void copyDocumentSets(Molecule molecule, Molecule[] frags) {
        // A molecule without a document leaves its fragments without one.
        if (molecule.getDocument() != null) {
            for (Molecule frag : frags) {
                new MDocument(frag).cloneSets(molecule.getDocument());
            }
        }
    }
    
    /**
     * For an existing file, the new records are inserted at the offset of the last record found.
     * The bytes from there are shifted up by the new data's length. A missing file is written new,
     * with header and tail.
     */
    private void appendToFile(File file, Molecule... molecule) throws IOException {
        //Append molecule
        if (file.exists()) {
            byte[] bytes = convertForSave(molecule);
            long lastMolOffset = getLastRecordOffset(file);
            RandomAccessFile aFile = null;
            try {
                aFile = new RandomAccessFile(file, "rw");
                long originalLength = aFile.length();
                // The file is grown first so moveBlockBackward can write past the old end.
                aFile.setLength(originalLength + bytes.length);
                moveBlockBackward(lastMolOffset, lastMolOffset+bytes.length, originalLength-lastMolOffset, aFile.getChannel());  
                writeBytes(aFile.getChannel(), lastMolOffset, bytes);
                aFile.setLength(originalLength + bytes.length);
            } finally {
                closeFile(aFile);
            }
        } else {
            writeNewFile(file, molecule);
        }
    }

    private void overwriteSave() throws IOException {
        if (SaveStructure.MultippleFile == this.structure) {
            overwriteMultipleFiles();
        } else {
            overwriteSingleFile();
        }
    }

    private void overwriteSingleFile() throws MolExportException, IOException {
        // In-place replacement is used only for an existing file with exactly one selected
        // molecule, outside storage saves. A null map, as save-as and storage saves leave it,
        // rewrites the whole file.
        if (this.file.exists() && null != moleculeMap && moleculeMap.size() == 1 && !fromStorage) {
            // rewrite only the selected molecule
            replaceMoleculeInFile();
        } else {
            writeSingleFile();
        }
    }

    private void overwriteMultipleFiles() throws IOException {        
        if (fromStorage) {
             overwriteEachFile(FileUtil.getFileList(file.getAbsolutePath(), storageHandler.size()).iterator(), storageHandler.iterator());
        } else {
            overwriteEachFile(FileUtil.getFileList(file.getAbsolutePath(), countFragments(molecule)).iterator(), Arrays.asList(splitIntoFragments(molecule)).iterator());
        }
    }

    private void overwriteEachFile(Iterator<File> fileIterator, Iterator<Molecule> moleculeIterator) throws IOException {
        while (fileIterator.hasNext() && moleculeIterator.hasNext()) {
            writeNewFile(fileIterator.next(), moleculeIterator.next());
        }
    }

    /**
     * Sums the fragment counts of all molecules, each counted on a clone.
     */
    private int countFragments(Molecule... molecules) {
        int count = 0;
        for (Molecule mol : molecules) {
            count += mol.clone().getFragCount(1);
        }
        return count;
    }

    /**
     * Replace the molecule in the file.
     * Simply rewrite 1 molecule with an other in the file. 
     * The rest must be the same in the file for example the header and the tail.
     */
    private void replaceMoleculeInFile() throws IOException {
        initExportModule(file);
        byte[] bytes = convertForSave(molecule);
        // The record index is the first key of the map. For an empty map it is -1, and
        // getRecordOffset then returns 0.
        long startOffset = getRecordOffset(file, getFirstMoleculeIndex());
        long endOffset = getRecordOffset(file, getFirstMoleculeIndex()+1);
        long oldMoleculeLength = endOffset - startOffset;
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(file, "rw");
            long fileLength = randomAccessFile.length();
            long newMoleculeLength = bytes.length;
            // Example: an old record of 300 bytes, a new one of 200 and a 1000-byte file give a
            // new file length of 900.
            long newFileLength = computeShift(newMoleculeLength, oldMoleculeLength, randomAccessFile.length());
            // The order of steps differs by direction, so no tail byte is overwritten before it is
            // moved.
            if (oldMoleculeLength > newMoleculeLength) { //shrink the file
                shrinkBlock(bytes, startOffset, endOffset, randomAccessFile, fileLength, newFileLength);
            } else if (oldMoleculeLength < newMoleculeLength) { //grow the file
                growBlock(bytes, startOffset, endOffset, randomAccessFile, fileLength, newFileLength);
            } else { //length equal -> just write
                writeBytesAt(bytes, startOffset, randomAccessFile);
            }
        } finally {
            closeFile(randomAccessFile);
        }
    }

    /**
     * Created and opened once per FileSaver, with the format of the first file asked for; later
     * calls keep it. A null file always throws, even when a module exists.
     */
    private void initExportModule(File file) throws MolExportException {
        if (null == this.exportModule && file != null) {
            String format = getFormatForFile(file);
            if (properties != null && format.startsWith("mrv")) {
                // For MRV formats, isSketcher is set to null in the caller's container itself,
                // before that container is cloned for the module.
                properties.set("isSketcher", null);
            }
            exportModule = MFileFormatUtil.createExportModule(format);
            exportModule.open(format, properties != null ? (MPropertyContainer)properties.clone() : null);
        } else if (null == file) {
            throw new IllegalArgumentException("We can not produce an export module with a null file.");
        }
    }

    /**
     * Forces content and metadata to the device before closing, so the rewritten file is on disk
     * when the save returns.
     */
    private void closeFile(RandomAccessFile randomAccessFile) throws IOException, SyncFailedException {
        if (null != randomAccessFile) {
            randomAccessFile.getChannel().force(true);
            randomAccessFile.getFD().sync();
            randomAccessFile.getChannel().close();
            randomAccessFile.close();
        }
    }

    private byte[] convertForSave(Molecule... molecules) throws IOException {
        byte[] bytes;
        // A multiple-molecule save outside storage writes each fragment of the first molecule as
        // its own record.
        if (SaveStructure.MultipleMolecule == this.structure && !fromStorage) {
            bytes = convertToBytes(molecules[0].findFrags(Molecule.class, 1));
        } else {
            bytes = convertToBytes(molecules);            
        }
        return bytes;
    }

    private void writeBytesAt(byte[] bytes, long position, RandomAccessFile randomAccessFile) throws IOException {
        writeBytes(randomAccessFile.getChannel(), position, bytes);
    }

    /**
     * Grow: extend the file, move the tail up to make room, then write the new record into the
     * gap.
     */
    private void growBlock(byte[] bytes, long startOffset, long endOffset, RandomAccessFile randomAccessFile, long fileLength, long newFileLength) throws IOException {
        randomAccessFile.setLength(newFileLength);
        moveBlockBackward(endOffset, startOffset+bytes.length, fileLength-endOffset, randomAccessFile.getChannel());
        writeBytes(randomAccessFile.getChannel(), startOffset, bytes);
        randomAccessFile.setLength(newFileLength);
    }

    /**
     * Shrink: the new record fits in the old space, so it is written first. Then the tail is
     * pulled forward and the file is truncated.
     */
    private void shrinkBlock(byte[] bytes, long startOffset, long endOffset, RandomAccessFile randomAccessFile, long fileLength, long newFileLength) throws IOException {
        writeBytes(randomAccessFile.getChannel(), startOffset, bytes);
        moveBlockForward(endOffset, startOffset+bytes.length, fileLength-endOffset, randomAccessFile.getChannel());
        randomAccessFile.setLength(newFileLength);
    }

    /**
     * Compute Shift computes the needed Shift in bytes so the the two given length difference 
     * be applied to the oldFileSize.
     * 
     * @param newLength
     * @param oldLength
     * @param oldFileSize
     * @return the result file size.
     */
    private long computeShift(long newLength, long oldLength, long oldFileSize) {
        long shift = oldLength - newLength;
        long newFileLength = oldFileSize - shift;
        return newFileLength;
    }

    /**
     * First key in the map's iteration order, or -1 for an empty map.
     */
    private int getFirstMoleculeIndex() {
        Iterator<Integer> iter = this.moleculeMap.keySet().iterator();
        if (iter.hasNext()) {
            return iter.next();
        } else {
            return -1;
        }
    }
    
    /**
     * Writes a new file with the export header, the given molecules and the export tail.
     * 
     * @throws IOException
     * 
     * @param file The destination file to write. Has to be valid not null.
     */
    private void writeNewFile(File file, Molecule... molecules) throws IOException {
        initExportModule(file);
        List<Byte> bytes = new ArrayList<Byte>();
        // The value returned by open is used as the header and the value returned by close as the
        // tail. Open is called here again even though initExportModule already opened the module.
        bytes.addAll(toByteCollection(convertMixedObjectToByteArray(exportModule.open(getFormatForFile(file), properties != null ? (MPropertyContainer) properties.clone() : null ))));
        bytes.addAll(toByteCollection(convertToBytes(molecules)));
        bytes.addAll(toByteCollection(convertMixedObjectToByteArray(exportModule.close())));
        writeAllBytes(file, toByteArray(bytes));
    }

    /**
     * A chosen filter that belongs to the offered list decides the format. Otherwise an existing
     * file is probed, and a new one is judged by its extension.
     */
    private String getFormatForFile(File file) {
        //Use the selected format
        if (fileFilters.contains(fileFilter)) {
            return ((MolFileFilter)fileFilter).getFormat();
        }
        
        String format;
        if (file.exists()) {
            format = detectFormat(file);
        } else {
            format = FileUtil.getExtension(file);
        }
        
        return format;
    }

    /**
     * Read errors are ignored, and an unknown format falls back to MRV. As a side effect,
     * fileFilter becomes the matching filter.
     */
    private String detectFormat(File file) {
        String format = null;
        MolImporter importer = null;
        try {
            importer = new MolImporter(file.getAbsolutePath());
            format = importer.getFormat();
        } catch (IOException ex) {
        } finally {
            try {
                if (null != importer) {
                    importer.close();
                }
            } catch (IOException ex) {
            }
        }
        return setFormatFilter(format);
    }

    private String setFormatFilter(String format) {
        if (null == format) {
            fileFilter = findFilter("mol.mrv");
        } else {
            fileFilter = findFilter("mol." + format);
        }
        return ((MolFileFilter)fileFilter).getFormat();
    }
    
    /**
     * The name acts as a sample file with the wanted extension, and the first filter accepting it
     * is returned. With no match, the search is repeated for mol.mrv.
     */
    private FileFilter findFilter(String description) {
        File file = new File(description);
        for (FileFilter filter : fileFilters) {
            if (filter.accept(file)) {
                return filter;
            }
        }
        return findFilter("mol.mrv");
    }

    /**
     * FileOutputStream truncates an existing file, so its old content is replaced.
     */
    private void writeAllBytes(File file, byte[] bytes) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
    
    private void writeSingleFile() throws MolExportException, IOException {
        if (!fromStorage) {
            if (SaveStructure.MultipleMolecule == this.structure) {
                writeNewFile(this.file, splitIntoFragments(molecule));
            } else {
                writeNewFile(this.file, molecule);
            }
        } else {
            writeMoleculesToFile(file, storageHandler.iterator());
        }
    }

    /**
     * The header, each chunk of up to 100 molecules and the tail are written and flushed in turn,
     * so the storage is never converted all at once.
     */
    private void writeMoleculesToFile(File file, Iterator<Molecule> moleculeIterator) throws MolExportException, FileNotFoundException, IOException {
        initExportModule(file);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(convertMixedObjectToByteArray(exportModule.open(getFormatForFile(file), properties != null ? (MPropertyContainer)properties.clone() : null)));
            out.flush();
            while (moleculeIterator.hasNext()) {
                Molecule[] chunk = nextChunk(moleculeIterator);
                out.write(convertToBytes(chunk));
                out.flush();
            }
            out.write(convertMixedObjectToByteArray(exportModule.close()));
            out.flush();
        } finally {
            if (null != out) {
                out.close();
            }
        }
    }

    /**
     * Gives back the next chunk of at most 100 molecules from the given iterator.
     * If the end of the iterator is reached, the remaining molecules are returned.
     * @param iter
     * @return the next chunk
     */
    private Molecule[] nextChunk(Iterator<Molecule> iter) {
        int chunkSize = 100;
        List<Molecule> list = new ArrayList<Molecule>();
        while (list.size() < chunkSize && iter.hasNext()) {
            list.add(iter.next());
        }
        return list.toArray(new Molecule[0]);
    }
    
    /**
     * Converts an object returned by the export module (byte array, string or image)
     * to a byte array.
     * 
     * @param o the object to convert
     * @return the byte array, empty for null and null for unsupported types
     */
    protected byte[] convertMixedObjectToByteArray(Object o) throws IOException {
        byte[] result = null;
        if (o instanceof byte[]) {
            result = (byte[]) o;
        } else if (o instanceof String) {
            result = toUtf8Bytes((String) o);
        } else if (o instanceof Image) {
            result = objectConvert(o);
        } else if (null == o) {
            result = new byte[0];
        }
        return result;
    }

    protected byte[] objectConvert(Object o) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(baos);
            out.writeObject(o);
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return baos.toByteArray();
    }

    private byte[] toUtf8Bytes(String text) throws UnsupportedEncodingException
    {
        return text.getBytes("UTF-8");
    }

    /**
     * Sets the save parameters. They are only set if the file is not the
     * source file of the storage.
     * 
     * @param file
     * @param structure
     * @param saveType
     * @param fileFilter
     * @param fileFilters
     */
    private void setSaveParameters(File file, SaveStructure structure, SaveType saveType, FileFilter fileFilter, Collection<FileFilter> fileFilters) {
        // When refused, no parameter is set. On a fresh saver saveType then stays null and
        // dispatchSave writes nothing.
        if (checkOverwrite(file)) {
            this.file = file;
            this.structure = structure;
            if (!this.file.exists()) {
                // A new file has nothing to append to, so it is overwritten. Multiple-file saves
                // keep the chosen type, since appendToFile checks each numbered file on its own.
                this.saveType = (structure != SaveStructure.MultippleFile) ? SaveType.OVERWRITE : saveType;
            } else {
                this.saveType = saveType;
            }
            this.fileFilter = fileFilter;
            this.fileFilters = fileFilters;
        }
    }
    
    /**
     * Checks that we do not want to overwrite the rawFile which is the document's source file.
     * 
     * @param file to save 
     * @return true if the rawfile not equals to the saved file from the from the storage, else false.
     */
    private boolean checkOverwrite(File file) {
        // At this point this.file still holds the source file passed to saveStorage. Clearing it
        // makes saveStorage return null.
        if (fromStorage && this.file != null && 
                (this.file.equals(file))) {
            JOptionPane.showMessageDialog(parent, "You can not overwrite the source file.", "Save error", JOptionPane.ERROR_MESSAGE);
            this.file = null;
            return false;
        }
        return true;
    }
    /**
     * Get the offset belonging to the record
     * @param file input file
     * @param record offset belonging to the record. Record=0 means the offset of the first record.
     * @return the offset belonging to the record
     * @throws MolFormatException
     * @throws FileNotFoundException
     * @throws IOException 
     */
    private long getRecordOffset(File file, int record) throws MolFormatException, FileNotFoundException, IOException {
        // A negative record gives 0. A record past the last gives the offset reported before the
        // final skip.
        int index = 0;
        long offset = 0;
        MolImporter importer = null;
        
        try {
            importer = new MolImporter(file.getAbsolutePath());
            while (index <= record && !importer.isEndReached()) {
                offset = importer.tell();
                index++;
                importer.skipRecord();
            }
        } finally {
            if (null != importer) {
                importer.close();
            }
        }
        return offset;
    }

    public boolean isAdvanced() {
        return advanced;
    }

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    /**
     * Saves all storage molecules, choosing the factory and chooser as preformSave does but with
     * fromStorage set. Returns the saved file, null when the source file was chosen, or the passed
     * file when the dialog is cancelled.
     */
    public File saveStorage(StorageHandler storageHandler, File file, Component parentComponent, MPropertyContainer properties) throws MDocStorage.RecordUnavailableException, IOException {
        this.storageHandler = storageHandler;
        this.molecule = getStorageMolecule(storageHandler);
        this.file = file;
        this.parent = parentComponent;
        this.properties = properties;
        this.fromStorage = true;
        chooseFactory();
        prepareChooser();
        chooseAndSave();
        return this.file;
    }

    private Molecule getStorageMolecule(StorageHandler storage) throws MDocStorage.RecordUnavailableException, IOException {
        // Empty storage gives a null molecule.
        if (storage.size() == 0) {
            return null;
        }
        if (storage.size() == 1) {
            return storage.getRelativeDocument(0).getPrimaryMolecule();
        } else {
            // placeholder molecule with more than one fragment
            Molecule molecule = new Molecule();
            // The placeholder has two unbonded atoms, so it counts as two fragments and the
            // chooser offers multi-fragment options.
            molecule.add(new MolAtom(1));
            molecule.add(new MolAtom(2));
            return molecule;
        }
    }

    public void setFileChooserFactory(AbstractFileChooserFactory factory) {
        this.fileChooserFactory = factory;
    }

    /**
     * A null or empty format selects MRV.
     */
    public void setFormat(String format) {
        if (null==format || "".equals(format)) {
            fileFilter = new MolFileFilter("mrv");
        } else {
            fileFilter = new MolFileFilter(MFileFormatUtil.getFormat(format));
        }
    }

    public String getFormat() {
        return null==fileFilter? "mrv" : ((MolFileFilter)fileFilter).getFormat();
    }

}
