/*
 * Holds CML import options: a map of DocumentBuilderFactory settings, keyed by attribute object
 * with boolean values. Settings are gathered through a self-typed builder, where a later put for
 * the same key replaces the earlier one. The default constructor starts from an empty builder, and
 * callers read the map through a read-only view.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.AbstractTextImporter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.ImportOptions;
import beldetia.formats.TextImporter;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Importer options for the CML format.
 * 
 */
@Format(name = "cml")
public class CmlImporter extends AbstractTextImporter implements ImportOptions, TextImporter<Molecule>{

	@FormatOption(name = "docBuilderFactoryOptions",
			    description = "Options for the DocumentBuilderFactory of the importer.",
			    string = "{%s#%s;}", order = 1)
	private final Map<Object, Boolean> docBuilderFactoryOptions;
	
	/**
	 * The self-typed parameter lets each chained call return the concrete builder type.
	 */
	public static abstract class Builder<T extends Builder<T>> {
		
		private final Map<Object, Boolean> docBuilderFactoryOptions = new HashMap<Object,Boolean>();
		
		protected abstract T self();
		
		public T addDocBuilderFactoryAttribute(Object key, boolean value) {
			docBuilderFactoryOptions.put(key, value);
			return self();
		}
		
		/**
		 * Entries already present with the same keys are overwritten.
		 */
		public T addDocBuilderFactoryAttributes(Map<Object,Boolean> options) {
			this.docBuilderFactoryOptions.putAll(options);
			return self();
		}
		
		public CmlImporter build() {
			return new CmlImporter(this);
		}
		
	}
	
	/**
	 * The concrete builder returned by builder(); self() closes the type recursion.
	 */
	private static class CmlBuilder extends Builder<CmlBuilder> {

		@Override
		public CmlBuilder self() {
			return this;
		}
		
	};
	
	public static Builder<?> builder() {
		return new CmlBuilder();
	}
	
	protected CmlImporter(Builder<?> builder) {
		docBuilderFactoryOptions = builder.docBuilderFactoryOptions;
	}
	
	/**
	 * Starts from an empty builder, so no factory settings are given.
	 */
	public CmlImporter() {
		this(builder());
	}
	
	public Map<Object,Boolean> getDocBuilderFactoryOptions() {
		// Callers get a view that cannot be changed through it.
		return Collections.unmodifiableMap(docBuilderFactoryOptions);
	}

}
