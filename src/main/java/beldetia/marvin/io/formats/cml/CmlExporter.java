/*
 * Holds CML export options and turns a Molecule into CML text. On top of the common CML/MRV
 * options it adds the useAtomArray flag, which can only be set through a builder. exportToString
 * and createWriter pass this object's toString() form to MolExporter and MoleculeWriter as the
 * format specification.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.CloseableWriter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.MolExporter;
import beldetia.formats.MoleculeWriter;
import beldetia.formats.TextExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.Writer;

@Format(name = "cml")
public final class CmlExporter extends CmlMrvCommonExportOptions implements TextExporter<Molecule> {

	/**
	 * Exposed as option "A"; false unless the builder's useAtomArray was called.
	 */
	@FormatOption(name = "useAtomArray",
    		description = "Use atom array in export. This is a more compact form storing only x, y coordinates",
    		string = "A", order = 1)
	private final boolean atomArray;

	@Override
	public String exportToString(Molecule data) throws IOException {
		return MolExporter.exportToFormat(data, toString());
	}
	
	@Override
	public CloseableWriter<Molecule> createWriter(Writer out) throws IOException {
		return new MoleculeWriter(out, toString());
	}
	
	/**
	 * Uses a fresh builder, so every option keeps its default and the atom array is off.
	 */
	public CmlExporter() {
		this(builder());
	}
	
	/**
	 * The common options are taken by the superclass; only the atom-array flag is copied here.
	 */
	protected CmlExporter(AbstractBuilder<?> builder) {
		super(builder);
		atomArray = builder.atomArray;
	}

	public boolean isAtomArrayUsed() {
		return atomArray;
	}
	
	public static AbstractBuilder<?> builder() {
		return new CmlExportOptionsBuilder();
	}

	/**
	 * The self-typed parameter lets chained calls return the concrete builder type, so subclass
	 * builders keep their own methods in a chain.
	 */
	public static abstract class AbstractBuilder<T extends AbstractBuilder<T>>
			extends CmlMrvCommonExportOptions.AbstractCommonBuilder<T> {

		private boolean atomArray = false;

		public T useAtomArray() {
			this.atomArray = true;
			return self();
		}
		
		@Override
		public CmlExporter build() {
			return new CmlExporter(this);
		}

	}

	/**
	 * The concrete builder that builder() returns; self() closes the type recursion.
	 */
	private static class CmlExportOptionsBuilder extends AbstractBuilder<CmlExportOptionsBuilder> {

		@Override
		protected CmlExportOptionsBuilder self() {
			return this;
		}
		
	}

}
