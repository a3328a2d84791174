/*
 * Parses a command line made of general options followed by one or more named commands, reads
 * molecules from files, inline strings or standard input, runs every command on every molecule and
 * writes the results as a table, as SDF tags or as result molecules. Commands are configured
 * plugins, descriptor-based services or CalculatorRunner commands, held in static tables keyed by
 * lower-case name and filled by the static initializer. main splits argv at the command names and
 * builds a CLQ for each section. processArguments then sets the shared output state and calls
 * processMolecules, which either runs everything serially or feeds a ConcurrentProcessor with
 * composite producers and work units. Both paths pass an Object array whose last element is the
 * molecule to processResults, which writes the header once and then the output for each molecule.
 */
package beldetia.marvin;

import beldetia.calculator.CalculatorBuilder;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.CalculatorRunner;
import beldetia.calculator.DBLogger;
import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginCachedResults;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.CalculatorResultAccess;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginManager;
import beldetia.marvin.plugin.ServiceOutput;
import beldetia.marvin.plugin.concurrent.DefaultPluginWorkUnit;
import beldetia.marvin.plugin.concurrent.PluginExecutionException;
import beldetia.marvin.plugin.concurrent.ReusablePluginWorkUnit;
import beldetia.marvin.services.AbstractChemicalTermsArgument;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorReader;
import beldetia.marvin.services.ServiceDescriptorTools;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.marvin.CompositeInputProducer;
import beldetia.util.concurrent.marvin.CompositeWorkUnit;
import beldetia.util.concurrent.marvin.ReusableInputProducer;
import beldetia.util.concurrent.processors.ConcurrentProcessors;

import com.beldetia.version.VersionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

/** Command line utility for Marvin calculations. Computes user-selected properties for molecules. */

public class Calculator
{
	/**
	 * Chooses the mode passed to closeOutputs: 1 when true, 2 when false. Only mode 1 closes an
	 * output file opened with -o in table output.
	 */
	public static boolean DIRECT_RUN = true;
	/**
	 * Property set on each molecule read to its 1-based read position. It is the default molecule
	 * ID and is removed before a molecule is exported, so it never appears in the written record.
	 */
	private static final String MOLCOUNT_PROP = "_MOLCOUNT";
	/**
	 * Sizes the plugin instance pool (three per CPU) and takes part in choosing the processor mode
	 * in processMolecules.
	 */
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	private static final String DASH = "--";

	/**
	 * Holds one configured plugin, built by readPluginConfig from a delimited properties value and
	 * looked up by lower-case command name.
	 */
	private static class PluginConfig
	{
		String name = null;
		String className = null;
		String classLocation = null;
		String group = null;
		String parameterSpec = null;
		String tagSuffix = null;
		String title = null;
		String helpText = null;
		String example = null;

		public PluginConfig(String name, String className, String classLocation,
						String group, String parameterSpec, String tagSuffix,
						String title, String helpText, String example)
		{
			this.name = name;
			this.className = className;
			this.classLocation = classLocation;
			this.group = group;
			this.parameterSpec = parameterSpec;
			this.tagSuffix = tagSuffix;
			// Missing titles and help texts get defaults here, so getPluginHelpText can rely on
			// both being non-null.
			this.title = (title == null) ? name + " calculation" : title;
			this.helpText = (helpText == null) ? DEFAULT_HELP_TEXT : helpText;
			this.example = example;
		}

		/**
		 * Parses the spec "short=long:default;short=long;..." into rows of {short, long, default}.
		 * For example, "p=precision:2;t=type" gives {"p","precision","2"} and {"t","type",null}.
		 * It returns null when the spec is null or blank. Each token is expected to contain '='.
		 */
		public String[][] getParameterData()
		{
			String[][] parameterData = null;
			if (parameterSpec != null)
			{
				if (parameterSpec.trim().length() != 0)
				{
					StringTokenizer stTmp = new StringTokenizer(parameterSpec, ";");
					parameterData = new String[stTmp.countTokens()][3];
					int i = 0;
					while (stTmp.hasMoreTokens())
					{
						String st = stTmp.nextToken();
						int p1 = st.indexOf('=');
						// The search for ':' starts at the '=' position, so a colon before the '='
						// is not taken as the default separator.
						int p2 = st.indexOf(':', p1);
						parameterData[i][0] = st.substring(0, p1);
						if (p2 != -1)
						{
							parameterData[i][1] = st.substring(p1 + 1, p2);
							parameterData[i][2] = st.substring(p2 + 1);
						}
						else
						{
							parameterData[i][1] = st.substring(p1 + 1);
							parameterData[i][2] = null;
						}
						i++;
					}
				}
			}
			return parameterData;
		}

		public String toString()
		{
			return name + ", " + className + "," + title + ", " + tagSuffix + ", " + helpText;
		}
	} // class PluginConfig

	/**
	 * Reads molecules from the importers one after another and stamps each with its overall read
	 * position. It reads the enclosing ignoreErrors flag.
	 */
	class CalculatorMolInputProducer implements InputProducer
	{
		/**
		 * Counts failed reads as well as successful ones, so the numbers stay aligned with
		 * positions in the input.
		 */
		private int moleculeCount = 0;
		private MolImporter[] importers = null;
		private int importerIndex = 0;
		private Molecule nextMolecule = null;

		public CalculatorMolInputProducer(MolImporter[] importers)
		{
			this.importers = importers;
		}

		/**
		 * With ignoreErrors it retries the same importer after each failed read until a read
		 * returns a molecule or null. Each failure has already been reported and counted by
		 * readAndCount. Without ignoreErrors the first IOException propagates.
		 */
		protected Molecule read(MolImporter importer) throws IOException
		{
			if (ignoreErrors)
			{
				while (true)
				{
					try
					{
						return readAndCount(importer);
					}
					catch (IOException ex)
					{
					}
				}
			}
			else
			{
				return readAndCount(importer);
			}
		}

		/**
		 * For example, if the first two reads succeed and the third fails, the molecules are
		 * stamped "1" and "2", the error message names "3", and the next successful read is
		 * stamped "4".
		 */
		private Molecule readAndCount(MolImporter importer) throws IOException
		{
			Molecule mol = null;
			try
			{
				mol = importer.read();
			}
			catch (IOException ioex)
			{
				moleculeCount++;
				System.err.println("Error reading molecule: " + moleculeCount);
				System.err.println(ioex);
				throw ioex;
			}
			// A null return marks the end of this importer's input and is not counted.
			if (mol != null)
			{
				moleculeCount++;
				mol.setProperty(MOLCOUNT_PROP, String.valueOf(moleculeCount));
			}
			return mol;
		}

		/** Checks for next molecule. */

		public boolean hasNext() throws InterruptedException, ExecutionException
		{
			// fillNext buffers at most one molecule, so repeated calls to hasNext do not consume
			// input.
			fillNext();
			return nextMolecule != null;
		}

		/**
		 * Returns next molecule.
		 * @return molecule
		 */

		public Object getNext() throws InterruptedException, ExecutionException
		{
			// Clearing the buffer in finally makes the next call read a new molecule. Once every
			// importer is exhausted, getNext returns null.
			try
			{
				fillNext();
				return nextMolecule;
			}
			finally
			{
				nextMolecule = null;
			}
		}

		private void fillNext() throws ExecutionException
		{
			try
			{
				// Moves to the next importer whenever the current one returns null. It stops with
				// nextMolecule still null after the last importer is exhausted, and any read error
				// is rethrown as an ExecutionException.
				while ((nextMolecule == null) && (importerIndex < importers.length))
				{
					nextMolecule = read(importers[importerIndex]);
					if (nextMolecule == null)
					{
						importerIndex++;
					}
				}
			}
			catch (IOException ioex)
			{
				throw new ExecutionException(ioex);
			}
		}

		/** Closes input file. */

		public void close() throws ExecutionException
		{
			try
			{
				// Closes the importers in order. The first IOException is rethrown as an
				// ExecutionException.
				for (int i = 0; i < importers.length; i++)
				{
					importers[i].close();
				}
			}
			catch (IOException ex)
			{
				throw new ExecutionException(ex);
			}
		}
	} // class CalculatorMolInputProducer

	/**
	 * Builds one sub-producer per configured plugin followed by the molecule producer. This slot
	 * order, plugins first and molecule last, is the layout that CalculatorWorkUnit.setInput and
	 * processResults index into.
	 */
	class CalculatorInputProducer extends CompositeInputProducer
	{
		/**
		 * Holds the logical AND of every plugin's isMultiThreadedRunEnabled, so a single plugin
		 * that disables it switches processMolecules to the other processor mode.
		 */
		private boolean multiThreaded = true;

		CalculatorInputProducer(int instanceNumber, MolImporter[] importers)
						throws PluginException, IOException
		{
			// Replaces the shared pluginOutputs array that the work unit factory and
			// processResults read later.
			pluginOutputs = new CalculatorPluginOutput[pluginConfigs.length];
			InputProducer[] producers = new InputProducer[pluginConfigs.length + 1];
			for (int i = 0; i < pluginConfigs.length; i++)
			{
				CalculatorPlugin plugin = CalculatorPlugin.create(pluginConfigs[i].className,
								pluginConfigs[i].classLocation);
				// Repeatable plugins get a producer that always yields null and a null output
				// slot. For such a slot the factory creates a DefaultPluginWorkUnit with its own
				// output object.
				if (plugin.canRepeat())
				{
					producers[i] = new NullInputProducer();
					pluginOutputs[i] = null;
				}
				else
				{
					// Non-repeatable plugins get a pool of instanceNumber instances. The first
					// instance also configures the shared output object for this slot.
					CalculatorPlugin[] plugins = new CalculatorPlugin[instanceNumber];
					plugins[0] = plugin;
					for (int j = 1; j < instanceNumber; j++)
					{
						plugins[j] = CalculatorPlugin.create(pluginConfigs[i].className,
										pluginConfigs[i].classLocation);
					}
					// With SDF output the generic output class is used. Otherwise the plugin's own
					// class name plus "Output" is tried first.
					pluginOutputs[i] = getPluginOutput(plugin, !sdfOutput);
					pluginOutputs[i].setParameters(pluginParameters[i]);
					// The output object turns the parsed command-line properties into plugin
					// parameters. The same Properties object is then given to every pooled
					// instance and to later instances made by PluginInputProducer.
					Properties param = pluginOutputs[i].getPluginParameters();
					pluginOutputs[i].setSeparator(separator);
					pluginOutputs[i].setOutputStream(outputStream);
					for (int j = 0; j < instanceNumber; j++)
					{
						plugins[j].setParameters(param);
					}
					pluginOutputs[i].setOutputParameters(plugin.getResultTypes());
					// A plugin with molecular or stream output suppresses the ID column and the
					// table header for the whole run.
					if (pluginOutputs[i].isMolecular() || pluginOutputs[i].isStreamOutput())
					{
						showMoleculeId = false;
						showTableHeader = false;
					}
					producers[i] = new PluginInputProducer(plugins, pluginConfigs[i].className,
									pluginConfigs[i].classLocation, param);
					// Clears any format taken from a plugin "format" parameter. In table mode
					// writeHeader then creates no exporter unless a service supplies a format.
					outputFormat = null;
				}
				multiThreaded = multiThreaded && plugin.isMultiThreadedRunEnabled();
			}
			// The molecule producer goes in the last slot, after every plugin slot.
			producers[pluginConfigs.length] = new CalculatorMolInputProducer(importers);
			setInputProducers(producers);
		}

		/**
		 * Returns the plugin instances handed back by processResults to their pools. The array is
		 * indexed like the producer slots, and slots of repeatable plugins are skipped.
		 */
		public void reuse(CalculatorPlugin[] plugins)
		{
			for (int i = 0; i < plugins.length; i++)
			{
				if (inputProducers[i] instanceof PluginInputProducer)
				{
					((PluginInputProducer)inputProducers[i]).reuse(plugins[i]);
				}
			}
		}

		boolean isMultiThreaded()
		{
			return multiThreaded;
		}
	} // class CalculatorInputProducer

	/**
	 * Its hasNext is always true, so it never signals the end of input by itself. Its null item
	 * tells CalculatorWorkUnit to pass only the molecule.
	 */
	class NullInputProducer implements InputProducer
	{
		public boolean hasNext() throws InterruptedException, ExecutionException
		{
			return true;
		}

		public Object getNext() throws InterruptedException, ExecutionException
		{
			return null;
		}
	} // class NullInputProducer

	/**
	 * Pool of plugin instances for one slot. createInput builds a further instance with the same
	 * class, location and parameters as the pooled ones.
	 */
	class PluginInputProducer extends ReusableInputProducer
	{
		private String pluginName = null;
		private String pluginArgument = null;
		private Properties pluginParameters = null;

		public PluginInputProducer(Object[] objects, String pluginName, String pluginArgument,
						Properties pluginParameters)
		{
			super(objects);
			this.pluginName = pluginName;
			this.pluginArgument = pluginArgument;
			this.pluginParameters = pluginParameters;
		}

		protected Object createInput()
		{
			try
			{
				CalculatorPlugin plugin = CalculatorPlugin.create(pluginName, pluginArgument);
				plugin.setParameters(pluginParameters);
				return plugin;
			}
			catch (PluginException pluginEx)
			{
				// A plugin that cannot be created yields null instead of an exception.
				return null;
			}
		}
	} // class PluginInputProducer

	/**
	 * Splits one combined input array among its sub-units. The last unit always receives the
	 * molecule alone.
	 */
	static class CalculatorWorkUnit extends CompositeWorkUnit
	{
		public CalculatorWorkUnit(WorkUnit[] workUnits)
		{
			super(workUnits);
		}

		public void setInput(Object input) throws ExecutionException
		{
			// For example, inputs {pluginA, null, mol} give unit 0 the pair {pluginA, mol}, unit 1
			// the molecule alone (its DefaultPluginWorkUnit owns its plugin), and unit 2 the
			// molecule.
			Object[] inputs = (Object[])input;
			int n = workUnits.length - 1;
			Object molecule = inputs[n];
			for (int i = 0; i < n; i++)
			{
				if (inputs[i] != null)
				{
					workUnits[i].setInput(new Object[] { inputs[i], molecule });
				}
				else
				{
					workUnits[i].setInput(molecule);
				}
			}
			workUnits[n].setInput(molecule);
		}
	} // class CalculatorWorkUnit

	/**
	 * Passes the molecule through unchanged, so the composite result keeps the molecule in the
	 * last slot where processResults expects it.
	 */
	static class SimpleWorkUnit implements WorkUnit
	{
		private Object input = null;

		public void setInput(Object input) throws ExecutionException
		{
			this.input = input;
		}

		public Object call() throws Exception
		{
			return input;
		}
	} // class SimpleWorkUnit

	/**
	 * Creates one composite work unit per call, with unitCount plugin units and a final
	 * pass-through unit.
	 */
	class CalculatorWorkUnitFactory implements WorkUnitFactory
	{
		private int unitCount = 0;

		public CalculatorWorkUnitFactory(int unitCount)
		{
			this.unitCount = unitCount;
		}

		public WorkUnit createWorkUnit() throws Exception
		{
			WorkUnit[] units = new WorkUnit[unitCount + 1];
			for (int i = 0; i < unitCount; i++)
			{
				// A null output slot marks a repeatable plugin, which the input producer gives no
				// instance. Its unit therefore gets its own freshly created plugin output.
				if (pluginOutputs[i] == null)
				{
					// The flag is true for table and SDF output and false only for -M molecule
					// output.
					units[i] = new DefaultPluginWorkUnit(createPluginOutput(i),
									tableOutput || sdfOutput);
				}
				else
				{
					// This unit runs the plugin instance that arrives in the {plugin, molecule}
					// pair from CalculatorWorkUnit.
					units[i] = new ReusablePluginWorkUnit();
				}
			}
			units[unitCount] = new SimpleWorkUnit();
			return new CalculatorWorkUnit(units);
		}
	} // CalculatorWorkUnitFactory

	private static final String lineSep = System.getProperty("line.separator");

	/**
	 * General help, printed when there are no arguments or when -h is given without a command. The
	 * version string is read when the class is initialised.
	 */
	private static final String helptext =
					lineSep + "Calculator, (C) 1998-2015 Example Software Ltd." + lineSep +
					"version " + VersionInfo.getVersion() + lineSep +
					"Licenses of additionally used third party programs can be found in license.html" +
                    lineSep + "Online version: http://www.vendor.example/marvin/license.html" +
					lineSep + "Runs various molecule calculations: charge, pKa, logP, etc." +
					lineSep + lineSep +
					"Usage:" + lineSep +
					"  cxcalc [general options] [input files/strings]" + lineSep +
					"       <plugin> [plugin options] [input files/strings]" + lineSep +
					"  cxcalc [general options] [input files]" + lineSep +
					"       <plugin1> [plugin1 options] [input files/strings]" + lineSep +
					"       <plugin2> [plugin2 options] [input files/strings]" + lineSep +
					"       ..." + lineSep + "" + lineSep +
					"General options:" + lineSep +
					"  cxcalc -h, --help                 this help message," + lineSep +
					"                                    list of available calculations" + lineSep +
					"  cxcalc <plugin> -h, --help        plugin specific help message" + lineSep +
					"  -o, --output <filepath>           output file path (default: standard output)" + lineSep +
					"  -t, --tag <tag name>              name of the SDFile tag to store the" + lineSep +
					"                                    calculation results, tag name prefix" + lineSep +
					"                                    to default tag names in case of multiple" + lineSep +
					"                                    plugins (default: see plugin help)" + lineSep +
					"  -i, --id <tag name|format>        the name of the existing SDFile tag that " + lineSep +
					"                                    stores the molecule ID; or create " + lineSep +
					"                                    molecule ID by converting the input " + lineSep +
					"                                    molecule into the specified format; " + lineSep +
					"                                    (default: molecule index is used as ID)" + lineSep +
					"  -N, --do-not-display <type>       [i|h|ih]" + lineSep +
					"                                    do not display molecule ID and/or" + lineSep +
					"                                    table header (in table output form)" + lineSep +
					"          i                         no molecule ID" + lineSep +
					"          h                         no table header" + lineSep +
					"          ih                        neither molecule ID nor table header"  + lineSep +
					"  -S, --sdf-output                  SDF output with results in SDF tags" + lineSep +
					"  -M, --mrv-output                  result molecule output in MRV format" + lineSep +
					"                                    (if neither -S nor -M is specified, then" + lineSep +
					"                                    plugin results are written in table form)" + lineSep +
					"  -g, --ignore-error                continue with next molecule on error" + lineSep +
					"  -v, --verbose                     print calculation warnings to the console" + lineSep +
					"      --log <filepath>              write log messages to file" + lineSep +
					"                                    (default: write log to system error)" + lineSep +
					"      --log-level <level>           [error|warning|off]" + lineSep +
					"                                    set log level (default: error)" + lineSep +
					"          error                     log error level information" + lineSep +
					"          warning                   log warning and error level information" + lineSep +
					"          off                       no log information " + lineSep +
					"      --log-options <options>       list of logger options, separated by ','" + lineSep +
					"          time                      log calculation execution time; calculation" + lineSep +
					"                                    will run on ONE CPU in this case " + lineSep +
					"          timelimit=<time in ms>    only execution times above the specified " + lineSep +
					"                                    limit will be logged " + lineSep +
					"          format=<molecule format>  log file format; default is SDF when " + lineSep +
					"                                    logging to file and SMILES when logging to " + lineSep +
					"                                    system error" + lineSep + "" + lineSep;

	private static final String examplestext = lineSep + "Examples:" + lineSep +
					"  cxcalc mols.sdf charge" + lineSep + "  cxcalc -i smiles mols.sdf logP pKa" +
					lineSep + "  cxcalc -S -t myLOGP mols.sdf logp -t increments,logP -p 3" +
					lineSep + "  cxcalc -t my mols.sdf logd -l 3 -u 7 -s 0.5 logp -t increments,logP -p 3" + lineSep;

	/**
	 * Also serves as a marker: getPluginHelpText compares against it to decide whether a plugin
	 * has its own option list.
	 */
	private static final String DEFAULT_HELP_TEXT = "-h, --help             this help message" + lineSep;
	private static final String CONFIG_FILE = "calc.properties";
	/**
	 * Property key that lists further configuration resources, separated by commas. It is removed
	 * before plugin entries are parsed.
	 */
	private static final String RCFILES_PROPKEY = "rcfiles";

	/**
	 * Maps lower-case plugin names to PluginConfig. It is an empty table when the configuration
	 * could not be read.
	 */
	private static Hashtable plugins = null;
	/**
	 * Maps both lower-case names and lower-case aliases to the same service descriptor.
	 */
	private static Hashtable<String,ServiceDescriptor> services = null;
	private static Map<String,Class<CalculatorBuilder<beldetia.calculator.Calculator<?,?>>>> calculators = null;

	/**
	 * This array and pluginParameters are indexed by a plugin's position among the plugin commands
	 * on the command line.
	 */
	private PluginConfig[] pluginConfigs = null;
	private Properties[] pluginParameters = null;
	private Properties[] serviceParameters = null;
	private String[] serviceNames = null;
	private Properties[] calculatorParameters = null;
	private String[] calculatorNames = null;
	/**
	 * Indexed like pluginConfigs. In the concurrent path a null entry marks a repeatable plugin.
	 */
	private CalculatorPluginOutput[] pluginOutputs = null;
	private boolean tableOutput = true;
	private boolean sdfOutput = false;
	private boolean mrvOutput = false;
	private boolean showMoleculeId = true;
	private boolean showTableHeader = true;
	private PrintStream outputStream = null;
	private MolExporter molExporter = null;
	/**
	 * Taken from a plugin's "format" parameter. processArguments rejects a second plugin that sets
	 * it.
	 */
	private String outputFormat = null;
	/**
	 * Collects per-molecule warnings. closeOutputs prints them only with -v.
	 */
	private StringBuffer warnings = new StringBuffer();
	private CLQ.Parameter outputParameter = null;
	private boolean ignoreErrors = false;
	private boolean verbose = false;
	/**
	 * Ordered as plugins, then services, then calculators, which matches the result slots in
	 * processResults.
	 */
	private String[] tagNames = null;
	private String separator = null;
	private String idTag = null;
	private String[] pluginNames = null;
	/**
	 * Ensures writeHeader runs for the first molecule only.
	 */
	private boolean headerWritten = false;
	/**
	 * Forces the serial path in processMolecules. It may already be true before processArguments
	 * because createLogger sets it for time logging.
	 */
	private boolean singleTestMode = false;
	/**
	 * Shared by every instance. When loggerIsSet is true it was installed by setLogger, and main
	 * neither replaces nor closes it.
	 */
	private static CalculatorLogger logger = new CalculatorLogger();
	private static boolean loggerIsSet = false;

	/**
	 * A plugin configuration failure only prints a message and leaves an empty plugin table, so
	 * services and calculator commands remain usable.
	 */
	static
	{
		try
		{
			plugins = readPluginConfig();
		}
		catch (PluginException pex)
		{
			System.err.println("Could not plugin configuration for Calculator: " + pex);
			plugins = new Hashtable();
		}
		services = readServiceConfig();
		calculators = CalculatorRunner.getAllCommands();
	}

	/**
	 * Loads the built-in resource, then each resource named in the rcfiles key, then an external
	 * plugins file. Properties.load replaces existing keys, so a later source overrides an earlier
	 * entry with the same plugin name.
	 */
	private static Hashtable readPluginConfig() throws PluginException
	{
		Properties properties = new Properties();
		readConfig(properties, "/xjars/" + CONFIG_FILE);
		String rcfilesValue = (String)properties.remove(RCFILES_PROPKEY);
		if (rcfilesValue != null)
		{
			StringTokenizer st = new StringTokenizer(rcfilesValue, ",");
			while (st.hasMoreTokens())
			{
				String s = st.nextToken();
				// Resource names are made absolute so the lookup does not resolve them relative to
				// a package.
				if (!s.startsWith("/"))
				{
					s = "/" + s;
				}
				readConfig(properties, s);
			}
		}
		// The external file is loaded last and so takes precedence. It is skipped without a
		// message when it cannot be opened.
		ExternalFileLoader fl = new ExternalFileLoader("plugins/"+
		        CONFIG_FILE);
		InputStream is = fl.openFileOutJar();
		if (is != null)
			readConfig(properties,is, fl.getFilename());

		return readPluginConfig(properties);
	}

	/**
	 * Returns an empty table when no descriptor reader or configuration stream is available. This
	 * makes service commands optional.
	 */
	private static Hashtable<String,ServiceDescriptor> readServiceConfig()
	{
		Hashtable<String,ServiceDescriptor> cmds = new Hashtable<String,ServiceDescriptor>();
		ServiceDescriptorReader reader = ServiceDescriptorTools.getDefaultServiceDescriptorReader();
		InputStream is;
		List descriptors;

		if (reader == null)
		{
			return cmds;
		}
		is = ServiceDescriptorTools.getServiceDescriptorConfigurationAsStream();
		if (is == null)
		{
			return cmds;
		}
		descriptors = reader.readServiceDescriptors(is);
		for (int i = 0; i < descriptors.size(); i++)
		{
			ServiceDescriptor sd = (ServiceDescriptor)descriptors.get(i);
			cmds.put(sd.getName().toLowerCase(), sd);
			if (sd.getAlias() != null)
			{
				cmds.put(sd.getAlias().toLowerCase(), sd);
			}
		}
		return cmds;
	}

	/**
	 * The first character of each value is the field delimiter. The fields are class, class
	 * location, group, parameter spec, tag suffix, title, help and example. StringTokenizer skips
	 * empty fields, so "-" is the placeholder for an absent one. For example, name logp with value
	 * "|a.B|-|Grp|p=precision:2|LOGP" gives class "a.B", a null location, group "Grp", spec
	 * "p=precision:2", tag "LOGP" and title "logp calculation".
	 */
	private static Hashtable readPluginConfig(Properties properties) throws PluginException
	{
		Hashtable t = new Hashtable();
		Enumeration en = properties.propertyNames();
		while (en.hasMoreElements())
		{
			String pluginName = (String)en.nextElement();
			String s = properties.getProperty(pluginName);
			String className = null;
			String classLocation = null;
			String outputFormat = null;
			String parameterSpec = null;
			String tagSuffix = null;
			String title = null;
			String helpText = null;
			String example = null;
			StringTokenizer st = new StringTokenizer(s, String.valueOf(s.charAt(0)));
			if (st.hasMoreTokens())
			{
				className = st.nextToken();
				if (className.equals("-"))
				{
					className = null;
				}
				if (st.hasMoreTokens())
				{
					classLocation = st.nextToken();
					if (classLocation.equals("-"))
					{
						classLocation = null;
					}
					if (st.hasMoreTokens())
					{
						// This third field is stored in PluginConfig.group and groups the names in
						// the list of available calculations.
						outputFormat = st.nextToken();
						if (outputFormat.equals("-"))
						{
							outputFormat = "";
						}
					}
					if (st.hasMoreTokens())
					{
						parameterSpec = st.nextToken();
						if (parameterSpec.equals("-"))
						{
							parameterSpec = "";
						}
						if (st.hasMoreTokens())
						{
							tagSuffix = st.nextToken();
							if (st.hasMoreTokens())
							{
								title = st.nextToken();
								if (st.hasMoreTokens())
								{
									helpText = st.nextToken();
									// A blank or "-" help field falls back to the default help
									// text.
									if ((helpText.trim().length() == 0) || helpText.equals("-"))
									{
										helpText = DEFAULT_HELP_TEXT;
									}
									if (st.hasMoreTokens())
									{
										example = st.nextToken();
									}
								}
								else
								{
									helpText = DEFAULT_HELP_TEXT;
								}
							}
							else
							{
								title = pluginName + " calculation";
							}
						}
						else
						{
							// Without a tag suffix field, the upper-cased plugin name becomes the
							// SDF tag name.
							tagSuffix = pluginName.toUpperCase();
						}
					}
					else
					{
						// Without a parameter spec field, the spec is empty, so getParameterData
						// returns null and the plugin takes no options.
						parameterSpec = "";
					}
				}
			}

			// A class or a class location is required. A single entry without either makes the
			// whole configuration fail, and the static initializer then uses an empty table.
			if ((className != null) || (classLocation != null))
			{
				PluginConfig config = new PluginConfig(pluginName, className, classLocation,
								outputFormat, parameterSpec, tagSuffix, title, helpText, example);
				// Keys are lower-cased because command names from argv are lower-cased before
				// lookup.
				t.put(pluginName.toLowerCase(), config);
			}
			else
			{
				throw new PluginException("No class for plugin: " + pluginName);
			}
		}
		return t;
	}

	private static void readConfig(Properties properties, String resource) throws PluginException
	{
		readConfig(properties, BasicEnvironment.getResourceAsStream(PluginManager.class, resource), resource);
	}

	/**
	 * A missing resource only prints a message, while a resource that fails to load aborts the
	 * configuration.
	 */
	private static void readConfig(Properties properties, InputStream is, String resource) throws PluginException
	{
		if (is != null)
		{
			try
			{
				properties.load(new BufferedInputStream(is));
			}
			catch (IOException ioex)
			{
				throw new PluginException("Could not load config file: " + resource);
			}
		}
		else
		{
			System.err.println("Config file not found: " + resource);
		}
	}

	/**
	 * Builds usage text from the descriptor. Molecule-typed arguments are skipped because they are
	 * filled from the input molecules. A type is shown by the last dotted part of its Class
	 * string, so "class java.lang.Double" appears as "Double".
	 */
	private static String getServiceHelpText(ServiceDescriptor sd)
	{
		StringBuilder sb;
		String commandName = mergeNameAndAlias(sd.getName(), sd.getAlias()).toLowerCase();
		ServiceArgument arg;

		sb = new StringBuilder("Calculation: " + commandName.toLowerCase() + "\n");
		sb.append("\n" + removeHTML(sd.getDescription()) + "\n");
		sb.append("\nUsage: \n");
		sb.append("  cxcalc [general options] [input files/strings] " + commandName);
		sb.append("\n[" + commandName + " options] [input files/strings]\n");

		List<String> params = new ArrayList<String>();
		for (int i = 0; i < sd.getArgumentCount(); i++)
		{
			arg = sd.getArgument(i);
			if (arg.getType().equals(Molecule.class))
			{
				continue;
			}
			StringBuilder buf;
			String name = mergeNameAndAlias(arg.getName(), arg.getAlias());
			String[] types = ("" + arg.getType()).split("\\.");

			buf = new StringBuilder(DASH + name + " ");
			buf.append("\t<" + name + " as " + types[types.length - 1] + ">");
			// An argument shows its default value if it has one, otherwise the default expression
			// of a chemical terms argument.
			if (arg.getValue() != null)
			{
				buf.append(" (default value: " + arg.getValue() + ")");
			}
			else if (arg instanceof AbstractChemicalTermsArgument)
			{
				buf.append(" (default: " + ((AbstractChemicalTermsArgument)arg).getExpression() + ")");
			}
			params.add(buf.toString());
		}

		if (!params.isEmpty())
		{
			sb.append("\n" + commandName + " options:\n");
		}
		return addParameters(sb, params).toString();
	}

	private static StringBuilder addParameters(StringBuilder sb, List<String> params)
	{
		for (int i = 0; i < params.size(); i++)
		{
			sb.append("  " + params.get(i) + "\n");
		}
		return sb;
	}

	/**
	 * For example, ("logP", "lp") gives "logP/lp". A null alias or an alias equal to the name
	 * gives the name alone.
	 */
	private static String mergeNameAndAlias(String name, String alias)
	{
		if ((alias != null) && (!alias.equals(name)))
		{
			return name + '/' + alias;
		}
		return name;
	}

	/**
	 * A plugin's help field lists "option=description" pairs separated by ';'. They are printed in
	 * two columns after a built-in -h row. A '\n' inside a description starts a continuation line
	 * indented by gap.
	 */
	private static String getPluginHelpText(PluginConfig config)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(lineSep);
		sb.append("Calculator plugin: " + config.name + "." + lineSep + lineSep);
		sb.append(config.title + lineSep + lineSep);

		sb.append("Usage:" + lineSep);
		sb.append("  cxcalc [general options] [input files/strings] " + config.name + lineSep +
				"[" + config.name + " options] [input files/strings]" + lineSep);
		sb.append(lineSep);
		sb.append(config.name + " options: " + lineSep);
		if (!config.helpText.equals(DEFAULT_HELP_TEXT))
		{
			StringTokenizer st = new StringTokenizer(config.helpText, ";");
			int n = st.countTokens() + 1;

			String[] names = new String[n];
			String[] helps = new String[n];
			n = 0;
			names[n] = "-h, --help";
			helps[n] = "this help message";
			++n;
			int p1, nameMax = 0;
			while (st.hasMoreTokens())
			{
				String s = st.nextToken();
				p1 = s.indexOf('=');
				names[n] = s.substring(0, p1);
				helps[n] = s.substring(p1 + 1);
				// The column width comes from the position of '=' in each token, which is the
				// option name's length. The built-in "-h, --help" row is not included.
				nameMax = Math.max(p1, nameMax);
				++n;
			}

			// For example, a longest name "-p, --precision" of 15 characters gives a width of 17,
			// so "-h, --help" is padded with 7 spaces. gap is 2 + 17 spaces, which puts
			// continuation lines under the description column.
			nameMax += 2;
			StringBuffer blanks = new StringBuffer("  ");
			for (int i = 0; i < nameMax; i++)
			{
				blanks.append(' ');
			}
			String gap = new String(blanks);
			for (int i = 0; i < n; i++)
			{
				sb.append("  " + names[i]);
				for (int j = nameMax - names[i].length(); j > 0; j--)
				{
					sb.append(" ");
				}
				int k = 0;
				StringTokenizer stTmp = new StringTokenizer(helps[i], "\n");
				while (stTmp.hasMoreTokens())
				{
					if (k++ > 0)
					{
						sb.append(gap);
					}
					sb.append(stTmp.nextToken() + lineSep);
				}
			}
			sb.append(lineSep + "Multiple values for the same parameter should be" + lineSep +
							"quoted and separated by commas without space" + lineSep +
							"(e.g.: -t \"v1,v2,v3\" where v1, v2, v3" + lineSep + "are the specified values of parameter t)." + lineSep);
		}
		else
		{
			sb.append("  " + config.helpText);
		}
		if (config.example != null)
		{
			sb.append(lineSep + "Example:" + lineSep);
			sb.append("  " + config.example + lineSep);
		}
		return new String(sb);
	}

	/**
	 * Lists command names by group: plugins by their configured group, merged with the
	 * CalculatorRunner command groups. Groups are sorted, the first group starting with '>' is
	 * moved to the end, and lines wrap after 72 characters.
	 */
	private static String getAvailablePluginsHelpText(Hashtable pluginTable) throws PluginException
	{
		StringBuffer sb = new StringBuffer();
		sb.append(lineSep + "Available calculations:");
		int n = pluginTable.size();
		ArrayList names = new ArrayList(n);
		names.addAll(pluginTable.keySet());
		Collections.sort(names);

		ArrayList groups = new ArrayList();
		Map groupTable = new HashMap();
		// The unnamed group collects plugins without a group. Being empty, it sorts first.
		groups.add("");
		groupTable.put("", new ArrayList());
		for (int i = 0; i < n; i++)
		{
			String name = ((String)names.get(i)).toLowerCase();
			String group = ((PluginConfig)pluginTable.get(name)).group;
			if ((group == null) || group.equals(""))
			{
				((List)groupTable.get("")).add(name);
			}
			else
			{
				if (groupTable.containsKey(group))
				{
					((List)groupTable.get(group)).add(name);
				}
				else
				{
					groups.add(group);
					groupTable.put(group, new ArrayList());
					((List)groupTable.get(group)).add(name);
				}
			}
		}

		// add the command groups of the calculator runner
		Map cmds = CalculatorRunner.getCommandGroups();
		// Runner commands in a group that already exists are appended after the plugin names. New
		// groups get the runner's own collection.
		for (String group : (Set<String>)cmds.keySet())
		{
			if (groupTable.containsKey(group))
			{
				((List)groupTable.get(group)).addAll((Collection)cmds.get(group));
			}
			else
			{
				groups.add(group);
				groupTable.put(group, cmds.get(group));
			}
		}
		Collections.sort(groups);

		// move the first group starting with ">" to the end
		String promoted = null;
		// Groups named with a leading '>' sort to the front. The first of them is moved to the end
		// and printed without the '>'.
		ListIterator liter = groups.listIterator();
		// The loop advances promoted to each group in turn until one starts with '>'. liter.remove
		// then deletes the element last returned by the iterator, which is that group.
		for (; ((promoted == null) || (!promoted.startsWith(">"))) && liter.hasNext();
				promoted = (String)liter.next())
		{
			;
		}
		if ((promoted != null) && promoted.startsWith(">"))
		{
			liter.remove();
			groups.add(promoted);
		}

		for (liter = groups.listIterator(); liter.hasNext();)
		{
			String group = (String)liter.next();
			if (group.startsWith(">"))
			{
				sb.append(lineSep + group.substring(1) + lineSep + "  ");
			}
			else
			{
				sb.append(lineSep + group + lineSep + "  ");
			}
			// linePos counts characters after the two-space indent. When adding a name would pass
			// 72, the line breaks before the name, so the ", " separator ends the previous line,
			// and linePos restarts at 2 plus the name length.
			int linePos = 0;
			boolean start = true;
			ArrayList pluginNames = (ArrayList)groupTable.get(group);
			for (int i = 0; i < pluginNames.size(); i++)
			{
				String name = (String)pluginNames.get(i);
				if (start)
				{
					start = false;
				}
				else
				{
					sb.append(", ");
					linePos += 2;
				}
				linePos += name.length();
				if (linePos > 72)
				{
					sb.append(lineSep + "  ");
					linePos = 2 + name.length();
				}
				sb.append(name);
			}
			sb.append(lineSep);
		}
		return new String(sb);
	}

	/**
	 * Finds argument positions that name a plugin. The first plugin name is skipped when it
	 * follows a general option that takes a value. Later names are skipped when they follow any
	 * argument starting with '-', because such a name is the value of an option.
	 */
	private static int[] getPluginNameIndices(String[] argv, Hashtable pluginTable)
	{
		int[] indexTable = new int[argv.length];
		int j = 0;
		String prevStr = "";
		for (int i = 0; i < argv.length; i++)
		{
			String st = argv[i].toLowerCase();
			if (pluginTable.containsKey(st))
			{
				if ((((j == 0) && (!isCxcalcParamWithArg(prevStr))) ||
						((j > 0) && (!prevStr.startsWith("-")))))
				{
					indexTable[j++] = i;
				}
			}
			prevStr = st;
		}
		int[] indices = new int[j];
		System.arraycopy(indexTable, 0, indices, 0, j);
		return indices;
	}

	/**
	 * Same scan as getPluginNameIndices, but over the union of plugin, service and calculator
	 * names. Only key membership matters, so overlapping keys are harmless.
	 */
	private static int[] getPluginAndServiceNameIndices(String[] argv, Hashtable plugins, Hashtable<String,ServiceDescriptor> services, Map<String,?> calculators)
	{
		int[] indexTable = new int[argv.length];
		Hashtable cmds = new Hashtable();
		cmds.putAll(plugins);
		cmds.putAll(services);
		cmds.putAll(calculators);
		int cmdCount = 0;
		String prevArg = "";
		for (int i = 0; i < argv.length; i++)
		{
			String arg = argv[i].toLowerCase();
			// For example, {"-t","logp","mols.sdf","logp","-p","3"} yields only index 3. The first
			// "logp" is the value of -t, and "3" is not a command name.
			if (isCommand(cmds, arg, cmdCount == 0, prevArg))
			{
				indexTable[cmdCount++] = i;
			}
			prevArg = arg;
		}
		int[] cmdIndices = new int[cmdCount];
		System.arraycopy(indexTable, 0, cmdIndices, 0, cmdCount);
		return cmdIndices;
	}

	private static boolean isCommand(Hashtable cmds, String arg, boolean first, String prevArg)
	{
		if (!cmds.containsKey(arg))
		{
			return false;
		}
		if (first)
		{
			return !isCxcalcParamWithArg(prevArg);
		}
		else
		{
			return !prevArg.startsWith("-");
		}
	}

	/**
	 * General options that take a value. The caller passes a lower-cased argument.
	 */
	private static boolean isCxcalcParamWithArg(String arg)
	{
		return ((arg.equals("-o")) || (arg.equals("--output")) ||
						(arg.equals("-t")) || (arg.equals("--tag")) ||
						(arg.equals("-i")) || (arg.equals("--id")) ||
						(arg.equals("-N")) || (arg.equals("--do-not-display")) ||
						(arg.equals("-T")) || (arg.equals("--generate-training-data")));
	}

	/**
	 * For each spec row it looks up "-short" or "--long". A given value is used, a bare flag means
	 * "true", and an absent option falls back to the spec default, if any. Parameters whose
	 * default is true or false accept only those two values. For example, the row
	 * {"p","precision","2"} gives precision=3 for "-p 3" and precision=2 when the option is
	 * absent.
	 */
	private static Properties getPluginParams(String[][] parameterData, CLQ clq)
					throws PluginException
	{
		Properties properties = new Properties();
		if (parameterData != null)
		{
			for (int i = 0; i < parameterData.length; i++)
			{
				String shortName = parameterData[i][0];
				String longName = parameterData[i][1];
				String value = parameterData[i][2];
				String allowedValues =
					("false".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) ? "true|false" : null;

				try
				{
					CLQ.Parameter param = clq.lookup("-" + shortName, DASH + longName, "", 2, false, false, allowedValues);
					value = (param != null) ? (param.size() > 0) ? param.getString() : "true" : value;
					// A parameter that is absent and has no default is left out of the properties
					// entirely.
					if (value != null)
					{
						properties.put(longName, value);
					}
				}
				catch (ArgumentException argex)
				{
					throw new PluginException(argex);
				}
			}
		}
		return properties;
	}

	private static CalculatorPlugin getPlugin(String pluginName, String pluginArgument)
					throws PluginException
	{
		return CalculatorPlugin.create(pluginName, pluginArgument);
	}

	/**
	 * Builds a standalone, configured output object from a plugin name and a whitespace-separated
	 * option string, with a tab separator. A null option string counts as no options, and an
	 * unknown name throws.
	 */
	public static CalculatorPluginOutput getPluginOutput(String pluginName,
					String commandLine, boolean useOutputClass)
					throws PluginException
	{
		String s = pluginName.toLowerCase();
		PluginConfig config = (PluginConfig)plugins.get(s);
		if (config == null)
		{
			throw new PluginException("No plugin found with name: " + s);
		}
		if (commandLine == null)
		{
			commandLine = "";
		}
		StringTokenizer st = new StringTokenizer(commandLine, " \t\r\n");
		String[] args = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens())
		{
			args[i++] = st.nextToken();
		}
		CLQ clq = new CLQ(args, null);
		Properties parameters = getPluginParams(config.getParameterData(), clq);
		CalculatorPlugin plugin = getPlugin(config.className, config.classLocation);
		CalculatorPluginOutput pluginOutput = getPluginOutput(plugin, useOutputClass);
		pluginOutput.setPlugin(plugin);
		pluginOutput.setSeparator("\t");
		pluginOutput.setParameters(parameters);
		return pluginOutput;
	}

	/**
	 * Loads the class named by the plugin's class name plus "Output" through the plugin, and uses
	 * the generic output class when loadClass returns null. Instantiation and cast failures are
	 * rethrown as PluginException.
	 */
	private static CalculatorPluginOutput getPluginOutput(CalculatorPlugin plugin,
					boolean useOutputClass)
					throws PluginException
	{
		Class pluginOutputClass = null;
		if (useOutputClass)
		{
			pluginOutputClass = plugin.loadClass(plugin.getClass().getName() + "Output");
		}
		if (pluginOutputClass == null)
		{
			pluginOutputClass = CalculatorPluginOutput.class;
		}
		try
		{
			return (CalculatorPluginOutput)pluginOutputClass.newInstance();
		}
		catch (InstantiationException iex)
		{
			throw new PluginException(iex);
		}
		catch (IllegalAccessException iaex)
		{
			throw new PluginException(iaex);
		}
		catch (SecurityException sex)
		{
			throw new PluginException(sex);
		}
		catch (ClassCastException ccex)
		{
			throw new PluginException(ccex);
		}
	}

	/**
	 * Creates a new plugin and output for the named plugin and returns the output's result for one
	 * species of one molecule.
	 */
	public static double getPluginSpecResult(String pluginName,
					Molecule mol, String speciesString)
					throws PluginException
	{
		String s = pluginName.toLowerCase();
		PluginConfig config = (PluginConfig)plugins.get(s);
		if (config == null)
		{
			throw new PluginException("No plugin found with name: " + s);
		}

		CalculatorPlugin plugin = getPlugin(config.className, config.classLocation);
		CalculatorPluginOutput pluginOutput = getPluginOutput(plugin, true);
		pluginOutput.setPlugin(plugin);
		return pluginOutput.getSpecResult(mol, speciesString);
	}

	/**
	 * With -g an export failure is printed, with the read position, and the molecule is skipped.
	 * Without it, the failure propagates.
	 */
	private void writeMolecule(Molecule mol, String moleculeInfo) throws MolExportException, IOException
	{
		try
		{
			molExporter.write(mol);
		}
		catch (MolExportException mexe)
		{
			if (ignoreErrors)
			{
				System.err.println("Error writing molecule: " + moleculeInfo);
				System.err.println(mexe);
			}
			else
			{
				throw mexe;
			}
		}
	}

	/**
	 * Order matters: the molecule is checked before it is set, and it is set before run. A false
	 * return from run becomes an exception carrying the plugin's result message.
	 */
	public static void runPlugin(CalculatorPlugin plugin, Molecule mol)
					throws PluginException
	{
		plugin.checkMolecule(mol);
		plugin.setMolecule(mol);
		if (!plugin.run())
		{
			throw new PluginException(plugin.getResultMessage());
		}
	}

	/**
	 * Each CLQ.lookup marks its arguments as used, so every option must be looked up before the
	 * leftover arguments are turned into input sources below. The output stream and separator must
	 * be set before processMolecules, which creates the plugin outputs from them.
	 */
	private void processArguments(CLQ clqGeneral, CLQ[] clqPlugin, String[] pluginNames,
					CLQ[] clqService, String[] serviceNames, CLQ[] clqCalculator, 
					String[] calculatorNames) throws Exception
	{
		this.pluginNames = pluginNames;
		int pluginCount = clqPlugin.length;

		CLQ.Parameter param;
		outputStream = null;

		param = clqGeneral.lookup("-N", "--do-not-display", "", 2, false, false);
		showMoleculeId = true;
		showTableHeader = true;
		if (param != null)
		{
			// The value is matched by letters, so "ih" or "hi" hides both the ID column and the
			// header.
			String doNotDisplay = param.getString().toLowerCase();
			if (doNotDisplay.indexOf("i") != -1)
			{
				showMoleculeId = false;
			}
			if (doNotDisplay.indexOf("h") != -1)
			{
				showTableHeader = false;
			}
		}

		singleTestMode |= (clqGeneral.lookup("-s", "--single-test-mode", "", 1, false, false) != null);
		// Services and calculator commands run only in the serial path, so any of them forces it.
		singleTestMode |= (serviceNames.length > 0) || (calculatorNames.length > 0);
		singleTestMode |= logger.isTimeLoggingOn();

		sdfOutput = (clqGeneral.lookup("-S", "--sdf-output", "", 1, false, false) != null);
		mrvOutput = (clqGeneral.lookup("-M", "--mrv-output", "", 1, false, false) != null);
		// With both -S and -M given, processing stops here and nothing is read or written.
		if (sdfOutput && mrvOutput)
		{
			System.err.println("Options --sdf-output and --mrv-output are mutually exclusive.");
			return;
		}
		tableOutput = ((!sdfOutput) && (!mrvOutput));
		verbose = (clqGeneral.lookup("-v", "--verbose", "", 1, false, false) != null);
		ignoreErrors = (clqGeneral.lookup("-g", "--ignore-error", "", 1, false, false) != null);

		// plugin: tagSuffix property
		param = clqGeneral.lookup("-t", "--tag", "", 2, false, false);
		// For example, with plugins logp (suffix LOGP) and pka (suffix PKA) and "-t my", the tags
		// are "myLOGP" and "myPKA". With logp alone, "-t myLOGP" is used unchanged as the tag.
		tagNames = new String[pluginCount + serviceNames.length + calculatorNames.length];
		if (param != null)
		{
			String tagPrefix = param.getString();
			// With exactly one plugin the -t value is the whole tag name. Otherwise it prefixes
			// each plugin's tag suffix. Services and calculators use their own names.
			if (pluginCount == 1)
			{
				tagNames[0] = tagPrefix;
				System.arraycopy(serviceNames, 0, tagNames, 1, serviceNames.length);
				System.arraycopy(calculatorNames, 0, tagNames, 1 + serviceNames.length, calculatorNames.length);
			}
			else
			{
				for (int i = 0; i < pluginCount; i++)
				{
					PluginConfig config = (PluginConfig)plugins.get(pluginNames[i]);
					tagNames[i] = tagPrefix + config.tagSuffix;
				}
				for (int i = 0; i < serviceNames.length; i++)
				{
					tagNames[i + pluginCount] = serviceNames[i];
				}
				for (int i = 0; i < calculatorNames.length; i++)
				{
					tagNames[i + pluginCount + serviceNames.length] = calculatorNames[i];
				}
			}
		}
		else
		{
			for (int i = 0; i < pluginCount; i++)
			{
				PluginConfig config = (PluginConfig)plugins.get(pluginNames[i]);
				tagNames[i] = config.tagSuffix;
			}
			for (int i = 0; i < serviceNames.length; i++)
			{
				tagNames[i + pluginCount] = serviceNames[i];
			}
			for (int i = 0; i < calculatorNames.length; i++)
			{
				tagNames[i + pluginCount + serviceNames.length] = calculatorNames[i];
			}
		}

		param = clqGeneral.lookup("-i", "--id", "", 2, false, false);
		if (param != null)
		{
			idTag = param.getString();
		}
		// In table output the separator splits columns. Otherwise it separates multiple values
		// stored in one tag.
		separator = tableOutput ? "\t" : lineSep;

		// output setup, if available
		outputParameter = clqGeneral.lookup("-o", "--output", "", 2, false, false);
		// A file given with -o is closed by closeOutputs only in mode 1. Standard output is
		// flushed but never closed.
		if (outputParameter != null)
		{
			outputStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(outputParameter.getString())));
		}
		else
		{
			outputStream = new PrintStream(new BufferedOutputStream(System.out));
		}

		pluginConfigs = new PluginConfig[pluginCount];
		pluginParameters = new Properties[pluginCount];
		for (int i = 0; i < pluginCount; i++)
		{
			pluginConfigs[i] = (PluginConfig)plugins.get(pluginNames[i]);
			pluginParameters[i] = getPluginParams(pluginConfigs[i].getParameterData(), clqPlugin[i]);
			// A "format" parameter marks a plugin with molecular output, and only one such plugin
			// is allowed per run.
			String outSpec = pluginParameters[i].getProperty("format");
			if (outSpec != null)
			{
				if (outputFormat != null)
				{
					throw new PluginException("More than one calculations with molecular output is not allowed.");
				}
				else
				{
					outputFormat = outSpec;
				}
			}
		}

		// molecules to build: unused general and plugin arguments are inputs
		Vector importers = new Vector();
		CLQ clq = clqGeneral;
		// Walks clqGeneral first and then each plugin CLQ. The update expression yields null after
		// the last plugin, which ends the loop.
		for (int i = 0, n = clqPlugin.length; clq != null; clq = (i < n) ? clqPlugin[i++] : null)
		{
			String st = null;
			while ((st = clq.notUsed()) != null)
			{
				// Each leftover argument becomes an input: a file name or URL is opened directly,
				// and any other string is read as inline molecule data from its bytes.
				importers.addElement((MFileFormatUtil.isURLOrFileName(st)) ? new MolImporter(st) :
						(new MolImporter(new ByteArrayInputStream(st.getBytes()))));
			}
		}

		serviceParameters = new Properties[serviceNames.length];
		this.serviceNames = serviceNames;
		for (int i = 0; i < serviceParameters.length; i++)
		{
			serviceParameters[i] = getServiceParams(serviceNames[i], clqService[i]);
		}
		CLQ serviceClq = null;
		for (int i = 0; i < serviceNames.length; i++)
		{
			String st = null;
			serviceClq = clqService[i];
			while ((st = serviceClq.notUsed()) != null)
			{
				importers.addElement((MFileFormatUtil.isURLOrFileName(st)) ? new MolImporter(st) :
						(new MolImporter(new ByteArrayInputStream(st.getBytes()))));
			}
		}

		calculatorParameters = new Properties[calculatorNames.length];
		this.calculatorNames = calculatorNames;
		for (int i = 0; i < calculatorParameters.length; i++)
		{
			calculatorParameters[i] = getCalculatorParams(calculatorNames[i], clqCalculator[i]);
		}
		CLQ calculatorClq = null;
		for (int i = 0; i < calculatorNames.length; i++)
		{
			String st = null;
			calculatorClq = clqCalculator[i];
			while ((st = calculatorClq.notUsed()) != null)
			{
				importers.addElement((MFileFormatUtil.isURLOrFileName(st)) ? new MolImporter(st) :
						(new MolImporter(new ByteArrayInputStream(st.getBytes()))));
			}
		}

		MolImporter[] importerTable = null;
		// When no input argument is left over, molecules are read from standard input.
		if (importers.isEmpty())
		{
			importerTable = new MolImporter[] { new MolImporter(System.in) };
		}
		else
		{
			int n = importers.size();
			importerTable = new MolImporter[n];
			for (int i = 0; i < n; i++)
			{
				importerTable[i] = (MolImporter)importers.elementAt(i);
			}
		}

		processMolecules(importerTable);
	}

	/**
	 * Looks up each descriptor argument by its alias and then by its name, and converts the value
	 * to the argument's type. Both forms are stored under "--" plus the name, so the name form
	 * replaces the alias form when both are given.
	 */
	private Properties getServiceParams(String commandName, CLQ commandInput) throws ArgumentException
	{
		Properties params = new Properties();
		ServiceDescriptor sd = services.get(commandName);

		// short name of the constant service argument is given in command line
		for (int i = 0; i < sd.getArgumentCount(); i++)
		{
			ServiceArgument arg = sd.getArgument(i);
			String name = arg.getAlias();
			CLQ.Parameter p = commandInput.lookup("-" + name, DASH + name, "", 2, false, false);
			if (p == null)
			{
				continue;
			}

			ServiceArgument sa = ServiceArgument.createConstantFromString(p.getString(), arg.getType());
			sa.setName(name);
			params.put(DASH + arg.getName(), sa);
		}

		// long name of the constant service argument is given in command line
		for (int i = 0; i < sd.getArgumentCount(); i++)
		{
			ServiceArgument arg = sd.getArgument(i);
			String name = arg.getName();
			CLQ.Parameter p = commandInput.lookup("-" + name, DASH + name, "", 2, false, false);
			if (p == null)
			{
				continue;
			}

			ServiceArgument sa = ServiceArgument.createConstantFromString(p.getString(), arg.getType());
			sa.setName(name);
			params.put(DASH + name, sa);
		}
		return params;
	}

	/**
	 * Looks up each runner parameter first with a value. If it is not found and the parameter
	 * declares fewer than two items, it is looked up again as a flag, which stores "true".
	 * Parameters not given are left out.
	 */
	private Properties getCalculatorParams(String commandName, CLQ commandInput) throws ArgumentException
	{
		Properties params = new Properties();
		CalculatorRunner.CalculatorParameter[] cparms = CalculatorRunner.getAllParameter(calculators.get(commandName), commandName);
		for (int i = 0; i < cparms.length; i++)
		{
			// look up with a value first, then as a flag
			int len = cparms[i].getParameterCount();
			CLQ.Parameter p;
			String val = null;
			if ((p = lookupParameter(commandInput, cparms[i], 2)) != null)
			{
				val = p.getString();
			}
			else if (len < 2)
			{
				if ((p = lookupParameter(commandInput, cparms[i], len)) != null)
				{
					val = Boolean.TRUE.toString();
				}
			}
			if (p != null)
			{
				params.put(DASH + cparms[i].getName(), val);
			}
		}
		return params;
	}

	/**
	 * The long form "--name" is tried before the short form "-shortname".
	 */
	private CLQ.Parameter lookupParameter(CLQ commandInput, CalculatorRunner.CalculatorParameter cparm, int len) throws ArgumentException
	{
		CLQ.Parameter p = commandInput.lookup(DASH + cparm.getName(), DASH + cparm.getName(), len, false, false);
		if (p == null)
		{
			p = commandInput.lookup("-" + cparm.getShortname(), "-" + cparm.getShortname(), len, false, false);
		}
		return p;
	}

	/**
	 * In the concurrent path each item carries pooled plugin instances. After processResults, the
	 * instances go back to their pools through mip.reuse. The first argument to
	 * ConcurrentProcessors.create is 2 with a single CPU or when any plugin disables
	 * multi-threading, and 1 otherwise.
	 */
	private void processMolecules(MolImporter[] importerTable) throws Exception
	{
		if (singleTestMode)
		{
			processMoleculesDirect(importerTable);
			return;
		}

		CalculatorInputProducer mip = new CalculatorInputProducer(3 * CPU_COUNT, importerTable);
		CalculatorWorkUnitFactory cwuf = new CalculatorWorkUnitFactory(pluginConfigs.length);
		ConcurrentProcessor cp = ConcurrentProcessors.create((CPU_COUNT == 1) || !mip.isMultiThreaded() ?
						2 : 1, mip, cwuf);
		cp.start();

		try
		{
			while (cp.hasNext())
			{
				CalculatorPlugin[] plugins = processResults(cp.getNext());
				mip.reuse(plugins);
			}
		}
		finally
		{
			// Runs even on failure. It stops the processor, closes every importer and closes the
			// outputs.
			cp.cleanup();
			for (int i = 0; i < importerTable.length; i++)
			{
				importerTable[i].close();
			}
			closeOutputs(DIRECT_RUN ? 1 : 2);
		}
	}

	/**
	 * Runs every command on each molecule in turn on the calling thread. One inputs array is
	 * reused: plugin slots, then services, then calculators, then the molecule. For example, one
	 * plugin, one service and no calculators give a length of 3. Every slot is overwritten for
	 * each molecule.
	 */
	private void processMoleculesDirect(MolImporter[] importerTable) throws Exception
	{
		CalculatorPlugin[] plugins = new CalculatorPlugin[pluginConfigs.length];
		pluginOutputs = new CalculatorPluginOutput[pluginConfigs.length];
		for (int i = 0; i < pluginConfigs.length; i++)
		{
			pluginOutputs[i] = createPluginOutput(i);
			plugins[i] = pluginOutputs[i].getPlugin();
		}
		Object[] inputs = new Object[plugins.length + 1 + serviceNames.length + calculatorNames.length];
		CalculatorMolInputProducer mip = new CalculatorMolInputProducer(importerTable);
		try
		{
			while (mip.hasNext())
			{
				Molecule mol = (Molecule)mip.getNext();
				for (int i = 0; i < plugins.length; i++)
				{
					try
					{
						long startTime = System.currentTimeMillis();
						runPlugin(plugins[i], mol);
						// On success the slot holds the plugin itself. processResults binds it to
						// pluginOutputs[i] to read the result.
						inputs[i] = plugins[i];
						long endTime = System.currentTimeMillis();
						logger.log(mol, pluginConfigs[i].name, endTime - startTime);
					}
					catch (Exception ex)
					{
						// A failure is stored as a cached result whose throwable wraps the plugin,
						// so processResults can still recover the instance and report the original
						// cause.
						inputs[i] = new CalculatorPluginCachedResults(
										pluginOutputs[i].getHeader(), null, null, null,
										plugins[i].getResultMessage(), plugins[i].getRemark(),
										new PluginExecutionException(plugins[i], ex), false);
					}
				}
				for (int i = 0; i < serviceNames.length; i++)
				{
					try
					{
						long startTime = System.currentTimeMillis();
						ServiceDescriptor sd = services.get(serviceNames[i]);

						if (!sd.isAvailable())
						{
							String unsupported = "Unsupported service:\n" + removeHTML(sd.getDescription());
							throw new ServiceException(unsupported);
						}

						List sas = sd.getArguments();
						List params = new ArrayList();
						// Molecule-typed arguments get the molecule, or their chemical terms
						// expression evaluated on it. Other arguments use the command-line
						// constant first, then an evaluated expression, then the descriptor
						// default. With none of these the call fails with the usage text.
						for (ServiceArgument sa : (List<ServiceArgument>)sas)
						{
							if (sa.getType().equals(Molecule.class))
							{
								if (sa instanceof AbstractChemicalTermsArgument)
								{
									params.add((((AbstractChemicalTermsArgument)sa).evaluate(mol)));
								}
								else
								{
									params.add(mol);
								}
								continue;
							}
							String key = DASH + sa.getName();
							ServiceArgument s = (ServiceArgument)serviceParameters[i].get(key);
							if (s != null)
							{
								params.add(s.getValue());
							}
							else if (sa instanceof AbstractChemicalTermsArgument)
							{
								params.add((((AbstractChemicalTermsArgument)sa).evaluate(mol)));
							}
							else if (sa.getValue() != null)
							{
								params.add(sa.getValue());
							}
							else
							{
								throw new ServiceException("Invalid method call.\n" + getServiceHelpText(sd));
							}
						}

						// The list is reused to carry {name, result}. processResults removes both
						// elements and wraps them in a ServiceOutput.
						Object result = sd.getServiceHandler().callService(sd, params.toArray());
						params.clear();
						params.add(serviceNames[i]);
						params.add(result);
						inputs[plugins.length + i] = params;

						long endTime = System.currentTimeMillis();
						logger.log(mol, serviceNames[i], endTime - startTime);
					}
					catch (Exception ex)
					{
						inputs[plugins.length + i] = new CalculatorPluginCachedResults(serviceNames[i],
										null, null, null, null, null, ex, false);
					}
				}
				for (int i = 0; i < calculatorNames.length; i++)
				{
					try
					{
						long startTime = System.currentTimeMillis();
						// A new runner is made for every molecule and given the parsed parameters.
						// Its {header, result} list is handled in processResults like a service
						// result.
						CalculatorRunner cr = new CalculatorRunner();
						Properties prop = calculatorParameters[i];
						for (Object key : prop.keySet())
						{
							cr.setParameter((String)key, (String)prop.get(key));
						}
						List params = new ArrayList();
						params.add(cr.getHeader(calculatorNames[i], calculators.get(calculatorNames[i])));
						params.add(cr.runCommand(calculatorNames[i], calculators.get(calculatorNames[i]), logger, new Molecule[] { mol }));
						inputs[plugins.length + serviceNames.length + i] = params;
						// A runner that needs no header turns off the header and the ID column for
						// the rest of the run.
						if (!cr.needHeader())
						{
							showTableHeader = false;
							showMoleculeId = false;
						}
						long endTime = System.currentTimeMillis();
						logger.log(mol, calculatorNames[i], endTime - startTime);
					}
					catch (Exception ex)
					{
						inputs[plugins.length + serviceNames.length + i] = new CalculatorPluginCachedResults(
										calculatorNames[i], null, null, null, null, null, ex, false);
					}
				}
				// molecule itself as last element
				inputs[inputs.length - 1] = mol;

				processResults(inputs);
			}
		}
		finally
		{
			for (int i = 0; i < importerTable.length; i++)
			{
				importerTable[i].close();
			}
			closeOutputs(DIRECT_RUN ? 1 : 2);
		}
	}

	/**
	 * Turns <br> tags, including variants with backslashes and either case, into newlines and then
	 * strips all other tags. For example, "<b>x</b><br>y" becomes "x\ny".
	 */
	private static String removeHTML(String text)
	{
		return text.replaceAll("\\<\\\\*[bB][rR]>", "\n").replaceAll("<[^<]*>", "");
	}

	/**
	 * Creates a new plugin and its output object on every call. The parameters flow from the
	 * parsed properties into the output, and from the output back into the plugin.
	 */
	private CalculatorPluginOutput createPluginOutput(int index) throws PluginException, IOException
	{
		CalculatorPlugin plugin = CalculatorPlugin.create(pluginConfigs[index].className,
						pluginConfigs[index].classLocation);
		CalculatorPluginOutput pluginOutput = getPluginOutput(plugin, !sdfOutput);
		pluginOutput.setPlugin(plugin);
		pluginOutput.setParameters(pluginParameters[index]);
		pluginOutput.setSeparator(separator);
		pluginOutput.setOutputStream(outputStream);
		plugin.setParameters(pluginOutput.getPluginParameters());
		pluginOutput.setOutputParameters(plugin.getResultTypes());
		if (pluginOutput.isMolecular() || pluginOutput.isStreamOutput())
		{
			showMoleculeId = false;
			showTableHeader = false;
		}
		return pluginOutput;
	}

	/**
	 * In table mode the export format is the first service result format, or else outputFormat,
	 * and it may be null, in which case no exporter is made. -S uses "sdf" and -M uses "mrv". For
	 * example, two plugins with tags LOGP and PKA give the header row "id", tab, plugin header,
	 * tab, plugin header, and idTag replaces "id" when given.
	 */
	private void writeHeader(CalculatorResultAccess[] results) throws Exception
	{
		String commandLineFormat = null;
		for (int i = 0; (i < results.length) && (commandLineFormat == null); i++)
		{
			if ((results[i] instanceof ServiceOutput) && (tableOutput))
			{
				commandLineFormat = ((ServiceOutput)results[i]).getResultFormat();
			}
		}
		if (commandLineFormat == null)
		{
			commandLineFormat = tableOutput ? outputFormat : (sdfOutput) ? "sdf" : "mrv";
		}
		molExporter = commandLineFormat != null ? new MolExporter(outputStream, commandLineFormat)
										: null;
		if (tableOutput && showTableHeader)
		{
			StringBuffer stBuf = new StringBuffer();
			if (showMoleculeId)
			{
				stBuf.append((idTag != null) ? idTag : "id");
				stBuf.append(separator);
			}
			for (int i = 0; i < results.length; i++)
			{
				if (i > 0)
				{
					stBuf.append(separator);
				}
				stBuf.append(results[i].getHeader());
			}
			outputStream.println(new String(stBuf));
		}
		headerWritten = true;
	}

	/**
	 * Warnings are printed only with -v. Plugin outputs and the exporter are closed with the given
	 * mode. For table output without an exporter the stream is flushed, and a file from -o is
	 * closed only in mode 1.
	 */
	private void closeOutputs(int mode) throws Exception
	{
		if (verbose && (warnings.length() > 0))
		{
			System.err.println();
			System.err.println("Calculation warnings:");
			System.err.println(new String(warnings));
		}
		for (int i = 0; i < pluginOutputs.length; i++)
		{
			if (pluginOutputs[i] != null)
			{
				pluginOutputs[i].close(mode);
			}
		}
		if (molExporter != null)
		{
			molExporter.close(mode);
		}
		else if (tableOutput)
		{
			outputStream.flush();
			if ((outputParameter != null) && (mode == 1))
			{
				outputStream.close();
			}
		}
	}

	/**
	 * With -i the value is first tried as a property name. If no such property exists, it is
	 * treated as an export format, such as "smiles", and the molecule's text in that format
	 * becomes its ID. Without -i the read position is used.
	 */
	private String getMoleculeId(Molecule mol)
	{
		String moleculeInfo = null;
		if (idTag != null)
		{
			moleculeInfo = MPropHandler.convertToString(mol.properties(), idTag);
			if (moleculeInfo == null)
			{
				try
				{
					// The read-position property is cleared first so that it does not appear in
					// the exported text used as the ID.
					mol.setProperty(MOLCOUNT_PROP, null);
					moleculeInfo = MolExporter.exportToFormat(mol, idTag);
				}
				catch (Exception ex)
				{
					moleculeInfo = MPropHandler.convertToString(mol.properties(), MOLCOUNT_PROP);
					warnings.append(lineSep + moleculeInfo + ":\t" + "Could not determine molecule ID - " + ex);
					logger.log(mol, null, new String[] { "Could not determine molecule ID" });
				}
			}
		}
		else
		{
			moleculeInfo = MPropHandler.convertToString(mol.properties(), MOLCOUNT_PROP);
		}
		return moleculeInfo;
	}

	/**
	 * Converts each slot into a CalculatorResultAccess. A plugin instance is bound to its output,
	 * a {name, result} list becomes a ServiceOutput, and anything else is already a result. It
	 * returns the plugin instances, including those recovered from failures, so the concurrent
	 * path can return them to the pools.
	 */
	private CalculatorPlugin[] processResults(Object input) throws Exception
	{
		Object[] inputs = (Object[])input;
		int n = inputs.length - 1;
		Molecule mol = (Molecule)inputs[n];
		CalculatorPlugin[] plugins = new CalculatorPlugin[n];
		CalculatorResultAccess[] results = new CalculatorResultAccess[n];
		for (int i = 0; i < n; i++)
		{
			if (inputs[i] instanceof CalculatorPlugin)
			{
				plugins[i] = (CalculatorPlugin)inputs[i];
				pluginOutputs[i].setPlugin(plugins[i]);
				results[i] = pluginOutputs[i];
			}
			else if (inputs[i] instanceof List)
			{
				String serviceName = (String)((List)inputs[i]).remove(0);
				Object serviceResult = ((List)inputs[i]).remove(0);
				results[i] = new ServiceOutput(serviceName, serviceResult);
			}
			else
			{
				// When the throwable is a PluginExecutionException, the failed plugin is taken
				// from it.
				results[i] = (CalculatorResultAccess)inputs[i];
				if (results[i].getThrowable() instanceof PluginExecutionException)
				{
					plugins[i] = ((PluginExecutionException)results[i].getThrowable()).getPlugin();
				}
			}
		}
		try
		{
			if (!headerWritten)
			{
				writeHeader(results);
			}
			if (tableOutput)
			{
				writeResultRow(results, mol);
			}
			else if (sdfOutput)
			{
				setResultProperties(results, mol);
			}
			else
			{
				writeResultMolecules(results, mol);
			}
		}
		finally
		{
			// Runs even when writing fails. In the concurrent path it unbinds each plugin, because
			// the instance returns to the pool, and it clears stored errors so the next molecule
			// starts clean. Slots beyond pluginOutputs belong to services and calculators and are
			// skipped.
			for (int i = 0; i < n; i++)
			{
				if ((i < pluginOutputs.length) && (pluginOutputs[i] != null))
				{
					if (!singleTestMode)
					{
						pluginOutputs[i].setPlugin(null);
					}
					pluginOutputs[i].setThrowable(null);
				}
			}
		}
		return plugins;
	}

	/**
	 * Writes one line per molecule: the optional ID, then one column per result, named plugins
	 * first, then services, then calculators. For example, with plugin logp and service s1, column
	 * 0 is named logp and column 1 is named s1.
	 */
	private void writeResultRow(CalculatorResultAccess[] results, Molecule mol) throws Exception
	{
		String result = null;
		StringBuffer resultLine = new StringBuffer();
		if (showMoleculeId)
		{
			resultLine.append(getMoleculeId(mol));
			resultLine.append(separator);
		}
		try
		{
			for (int i = 0; i < results.length; i++)
			{
				if (i > 0)
				{
					resultLine.append(separator);
				}
				result = null;
				String resultName;
				if (i < pluginNames.length)
				{
					resultName = pluginNames[i];
				}
				else if (i < pluginNames.length + serviceNames.length)
				{
					resultName = serviceNames[i - pluginNames.length];
				}
				else
				{
					resultName = calculatorNames[i - pluginNames.length - serviceNames.length];
				}
				try
				{
					checkResult(results[i]);
					// When an exporter exists, each result molecule is written before the row, and
					// 0-dimensional ones are first cleaned to 2D.
					if (molExporter != null)
					{
						boolean clean = molExporter.isCleanable();
						Molecule[] subresults = results[i].getResultMolecules(mol);
						if (subresults != null)
						{
							for (Molecule subres : subresults)
							{
								if (clean && subres.getDim() == 0)
								{
									subres.clean(2, null);
								}
								try
								{
									molExporter.write(subres);
								}
								catch (IOException ioe)
								{
									throw new PluginException(ioe);
								}
							}
						}
					}
					result = results[i].getResult(mol);
					reportResultMessages(mol, resultName, results[i]);
				}
				catch (PluginException pe)
				{
					reportPluginError(mol, resultName, pe);
					// A PluginException leaves its column empty; the separator has already been
					// appended.
					continue;
				}
				catch (Throwable throwable)
				{
					reportError(mol, resultName, throwable);
					if (ignoreErrors)
					{
						// With -g the failing column reads, for example, "logp:FAILED". Without -g
						// the error ends the run.
						result = resultName + ":FAILED";
					}
					else
					{
						throw new ExecutionException(throwable);
					}
				}
				resultLine.append(result);
			}
		}
		finally
		{
			// The row is printed even when an error escapes, so partial results are kept. Standard
			// output is flushed after every row.
			if (resultLine.length() > 0)
			{
				outputStream.println(new String(resultLine));
			}
			if (outputParameter == null)
			{
				outputStream.flush();
			}
		}
	}

	/**
	 * SDF mode stores each result in its tag. A value already in the tag gets the new one appended
	 * after a newline, so "1.2" followed by "3.4" becomes "1.2\n3.4". A 0-dimensional molecule is
	 * cleaned to 2D before it is written.
	 */
	private void setResultProperties(CalculatorResultAccess[] results, Molecule mol) throws Exception
	{
		String result = null;
		for (int i = 0; i < results.length; i++)
		{
			String resultName;
			if (i < pluginNames.length)
			{
				resultName = pluginNames[i];
			}
			else if (i < serviceNames.length + pluginNames.length)
			{
				resultName = serviceNames[i - pluginNames.length];
			}
			else
			{
				resultName = calculatorNames[i - pluginNames.length - serviceNames.length];
			}
			try
			{
				checkResult(results[i]);
				result = results[i].getResult(mol);
				reportResultMessages(mol, resultName, results[i]);
			}
			catch (PluginException pe)
			{
				reportPluginError(mol, resultName, pe);
				continue;
			}
			catch (Throwable th)
			{
				reportError(mol, resultName, th);
				if (ignoreErrors)
				{
					result = "FAILED";
				}
				else
				{
					throw new ExecutionException(th);
				}
			}
			String tagValue = mol.getProperty(tagNames[i]);
			mol.setProperty(tagNames[i], (tagValue == null) ? result : (tagValue + "\n" + result));
		}
		if (mol.getDim() == 0)
		{
			mol.clean(2, null);
		}
		String molCount = mol.getProperty(MOLCOUNT_PROP);
		// The read-position property is removed so that it is not written as an SDF tag. Its value
		// is still passed along for error messages.
		mol.setProperty(MOLCOUNT_PROP, null);
		writeMolecule(mol, molCount);
	}

	/**
	 * -M mode writes each command's result molecule. A missing result molecule only adds a
	 * warning. A PluginException is reported and processing continues. Other errors end the run
	 * unless -g is given.
	 */
	private void writeResultMolecules(CalculatorResultAccess[] results, Molecule mol) throws Exception
	{
		for (int i = 0; i < results.length; i++)
		{
			String resultName;
			if (i < pluginNames.length)
			{
				resultName = pluginNames[i];
			}
			else if (i < serviceNames.length + pluginNames.length)
			{
				resultName = serviceNames[i - pluginNames.length];
			}
			else
			{
				resultName = calculatorNames[i - pluginNames.length - serviceNames.length];
			}
			try
			{
				checkResult(results[i]);
				Molecule resultMol = results[i].getResultMolecule(mol);
				if (resultMol != null)
				{
					if (resultMol.getDim() == 0)
					{
						resultMol.clean(2, null);
					}
					molExporter.write(resultMol);
				}
				else
				{
					warnings.append(lineSep + getMoleculeId(mol) + "\t" + resultName + ": " + "no result molecule available");
					logger.log(mol, resultName, new String[] { "no result molecule available" });
				}
				reportResultMessages(mol, resultName, results[i]);
			}
			catch (PluginException pe)
			{
				reportPluginError(mol, resultName, pe);
			}
			catch (Throwable th)
			{
				reportError(mol, resultName, th);
				if (!ignoreErrors)
				{
					throw new ExecutionException(th);
				}
			}
		}
	}

	/**
	 * Rethrows a stored error. A PluginExecutionException is unwrapped to its cause, so callers'
	 * PluginException handlers see the original failure.
	 */
	private static void checkResult(CalculatorResultAccess result) throws Throwable
	{
		Throwable th = result.getThrowable();
		if (th != null)
		{
			throw (th instanceof PluginExecutionException) ? th.getCause() : th;
		}
	}

	private void reportPluginError(Molecule mol, String resultName, PluginException pe)
	{
		// A plugin error always adds a warning, whether or not -g is given.
		warnings.append(lineSep + getMoleculeId(mol) + "\t" + resultName + ": " + pe.getMessage());
		logger.log(mol, resultName, pe);
	}

	/**
	 * The warning is collected only with -g, but the error is always logged.
	 */
	private void reportError(Molecule mol, String resultName, Throwable th) throws Exception
	{
		String molInfo = getMoleculeId(mol);
		if (ignoreErrors)
		{
			warnings.append(lineSep + molInfo + "\t" + resultName + ": " + th.getMessage());
		}
		logger.log(mol, resultName, th);
	}

	/**
	 * Reports a result that is not OK and any remark, each as a warning and a log entry.
	 */
	private void reportResultMessages(Molecule mol, String resultName, CalculatorResultAccess result)
	{
		String molInfo = getMoleculeId(mol);
		if (!result.isOK())
		{
			warnings.append(lineSep + molInfo + ":\t" + resultName + ": " + result.getResultMessage());
			logger.log(mol, resultName, new String[] { result.getResultMessage() });
		}
		String remark = result.getRemark();
		if (remark != null)
		{
			warnings.append(lineSep + molInfo + ":\t" + resultName + ": " + remark);
			logger.log(mol, resultName, new String[] { remark });
		}
	}

	public static void main(String[] argv) throws Exception
	{
		try
		{
			// With no arguments at all, the general help and the list of available calculations
			// are printed.
			if (argv.length == 0)
			{
				System.out.println(helptext + getAvailablePluginsHelpText(plugins) + examplestext);
				return;
			}
			CLQ clqAll = new CLQ(argv, null);
			int[] plugInNameIndices = getPluginAndServiceNameIndices(argv, plugins, services, calculators);
			int commandCount = plugInNameIndices.length;
			// Without a command name, -h prints help and -T prints a redirect message. Otherwise
			// an error and the list of calculations are printed.
			if (commandCount == 0)
			{
				if (clqAll.lookup("-h", DASH + "help", "", 1, false, false) != null)
				{
					System.out.println(helptext + getAvailablePluginsHelpText(plugins) + examplestext);
				}
				else if (clqAll.lookup("-T", "--generate-training-data", "", 1, false, false) != null)
				{
					System.err.println("Use \"cxtrain\" command line application or Instant JChem for prediction training.");
				}
				else
				{
					System.err.println("Calculation name is not found.");
					System.err.println(getAvailablePluginsHelpText(plugins));
				}
				return;
			}
			// The general options are the arguments before the first command. For example,
			// {"-S","mols.sdf","logp","-p","3","pka"} gives command indices {2,5}, general options
			// {"-S","mols.sdf"}, logp inputs {"-p","3"} and no pka inputs.
			int firstPlugInNameIndex = plugInNameIndices[0];
			String[] generalArgv = new String[firstPlugInNameIndex];
			System.arraycopy(argv, 0, generalArgv, 0, firstPlugInNameIndex);

			String[] commands = new String[commandCount];
			String[][] commandInputs = new String[commandCount][];
			collectCommands(argv, plugInNameIndices, commandCount, commands, commandInputs);

			List<String> pluginCommands = new ArrayList<String>();
			List<String> serviceCommands = new ArrayList<String>();
			List<String> calculatorCommands = new ArrayList<String>();
			List<String[]> pluginCommandInputs = new ArrayList<String[]>();
			List<String[]> serviceCommandInputs = new ArrayList<String[]>();
			List<String[]> calculatorCommandInputs = new ArrayList<String[]>();
			splitCommands(commands, commandInputs, pluginCommands, serviceCommands, calculatorCommands,
						pluginCommandInputs, serviceCommandInputs, calculatorCommandInputs);

			String[] plugInNames = pluginCommands.toArray(new String[0]);
			String[] serviceNames = serviceCommands.toArray(new String[0]);
			String[] calculatorNames = calculatorCommands.toArray(new String[0]);

			String[][] plugInInputs = pluginCommandInputs.toArray(new String[0][]);
			String[][] serviceInputs = serviceCommandInputs.toArray(new String[0][]);
			String[][] calculatorInputs = calculatorCommandInputs.toArray(new String[0][]);

			int plugInCount = plugInNames.length;

			CLQ clqGeneral = new CLQ(generalArgv, null);
			CLQ[] clqPlugin = createCLQs(plugInNames, plugInInputs);
			CLQ[] clqService = createCLQs(serviceNames, serviceInputs);
			CLQ[] clqCalculator = createCLQs(calculatorNames, calculatorInputs);
			// A null CLQ array means a command's help was printed, so the run stops.
			if ((clqPlugin == null) || (clqService == null) || (clqCalculator == null))
			{
				return;
			}

			Calculator calc = new Calculator();
			if (!loggerIsSet)
			{
				// The logger is created before processArguments because time logging sets
				// singleTestMode on calc.
				logger = createLogger(clqGeneral, argv, calc);
			}

			try
			{
				calc.processArguments(clqGeneral, clqPlugin, plugInNames, clqService, serviceNames,
							clqCalculator, calculatorNames);
			}
			catch (ServiceException ex)
			{
				System.err.println(ex.getMessage());
			}
			catch (PluginException pe)
			{
				System.err.println(pe);
			}
			catch (FileNotFoundException fnfe)
			{
				System.err.println(fnfe.getMessage());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		finally
		{
			if (!loggerIsSet)
			{
				logger.close();
			}
		}
	}

	/**
	 * --logdb selects a database logger. Otherwise the log goes to standard error, with the
	 * "smarts" format by default, or to the --log file, with "sdf" by default. A "format=..."
	 * option overrides the default format. The "time" option turns on time logging and forces the
	 * serial path. A non-numeric timelimit becomes 0.
	 */
	private static CalculatorLogger createLogger(CLQ clqGeneral, String[] argv, Calculator calc) throws ArgumentException
	{
		CalculatorLogger logger;
		CLQ.Parameter logParam = clqGeneral.lookup("--log", "--log", 2, false, false);
		CLQ.Parameter logLevelParam = clqGeneral.lookup("--log-level", "--log-level", 2, false, false);
		CLQ.Parameter logOptionParam = clqGeneral.lookup("--log-options", "--log-options", 2, false, false);
		String logLevel = (logLevelParam == null) ? CalculatorLogger.Level.ERROR.toString() : logLevelParam.getString();
		String[] logOptions = (logOptionParam == null) ? null : logOptionParam.getString().split(",");

		String logFormat = getOption(logOptions, "format");
		logger = createDBLogger(clqGeneral);
		if (logger == null)
		{
			if (logParam == null)
			{
				logger = new CalculatorLogger(System.err, logFormat.length() > 0 ? logFormat : "smarts");
			}
			else
			{
				logger = new CalculatorLogger(logParam.getString(), logFormat.length() > 0 ? logFormat : "sdf");
			}
		}
		logger.setCommandLineParameters(argv);
		logger.setLogLevel(logLevel);
		if (getOption(logOptions, "time").length() > 0)
		{
			logger.setTimeLogging(true);
			calc.singleTestMode = true;
		}
		String timelimit = getOption(logOptions, "timelimit");
		if (timelimit.length() > 0)
		{
			int time = 0;
			try
			{
				time = Integer.parseInt(timelimit);
			}
			catch (NumberFormatException ex)
			{
			}
			logger.setTimeLimit(time);
		}
		return logger;
	}

	private static CalculatorLogger createDBLogger(CLQ clqGeneral) throws ArgumentException
	{
		CLQ.Parameter logDBParam = clqGeneral.lookup("--logdb", "--logdb", 2, false, false);
		if (logDBParam == null)
		{
			return null;
		}
		// The database user and password come from system properties, with built-in defaults.
		return new DBLogger(logDBParam.getString(), System.getProperty("beldetia.calculator.logdb.user", "root"),
						System.getProperty("beldetia.calculator.logdb.password", "<db-password>"));
	}

	/**
	 * Options are matched by prefix and the first match wins. A value after '=' is returned, and
	 * an option without '=' gives "true". For example, for options {"timelimit=500"} the key
	 * "time" returns "500". It returns "" when nothing matches, so callers can test the length.
	 */
	private static String getOption(String[] options, String key)
	{
		if (options == null)
		{
			return "";
		}
		for (int i = 0; i < options.length; i++)
		{
			if (options[i].startsWith(key.toLowerCase()))
			{
				int p = options[i].indexOf('=');
				if ((p > 0) && (p < options[i].length()))
				{
					return options[i].substring(p + 1);
				}
				else
				{
					return "true";
				}
			}
		}
		return "";
	}

	/**
	 * Builds one CLQ per command. When a command is given -h, its plugin, service or calculator
	 * help is printed and the result becomes null, which main takes as a signal to stop.
	 */
	private static CLQ[] createCLQs(String[] names, String[][] inputs) throws ArgumentException
	{
		int count = names.length;
		CLQ[] clqs = new CLQ[count];
		for (int i = 0; i < count; i++)
		{
			clqs[i] = new CLQ(inputs[i], null);
			if (clqs[i].lookup("-h", DASH + "help", "", 1, false, false) != null)
			{
				PluginConfig config = (PluginConfig)plugins.get(names[i]);
				if (config != null)
				{
					System.out.println(getPluginHelpText(config));
				}
				else if (services.get(names[i]) != null)
				{
					System.out.println(getServiceHelpText(services.get(names[i])));
				}
				else if (calculators.get(names[i]) != null)
				{
					System.out.println(CalculatorRunner.getHelpText(calculators.get(names[i]), names[i]));
				}
				clqs = null;
			}
		}
		return clqs;
	}

	/**
	 * Plugin names take priority, then calculator commands, and everything else counts as a
	 * service. Each command keeps its own input slice.
	 */
	private static void splitCommands(String[] commands, String[][] commandInputs,
					List<String> pluginCommands, List<String> serviceCommands, List<String> calculatorCommands,
					List<String[]> pluginCommandInputs, List<String[]> serviceCommandInputs, List<String[]> calculatorCommandInputs)
	{
		for (int i = 0; i < commands.length; i++)
		{
			if (plugins.containsKey(commands[i].toLowerCase()))
			{
				pluginCommands.add(commands[i]);
				pluginCommandInputs.add(commandInputs[i]);
			}
			else
			{
				if (calculators.containsKey(commands[i].toLowerCase()))
				{
					calculatorCommands.add(commands[i]);
					calculatorCommandInputs.add(commandInputs[i]);
				}
				else
				{
					serviceCommands.add(commands[i]);
					serviceCommandInputs.add(commandInputs[i]);
				}
			}
		}
	}

	/**
	 * Each command's inputs are the arguments between it and the next command, and the last
	 * command takes everything after it. Command names are lower-cased here, which matches the
	 * lower-case table keys.
	 */
	private static void collectCommands(String[] argv, int[] commandIndices, int commandCount, String[] commands, String[][] commandInputs)
	{
		for (int i = 0; i < commandCount; i++)
		{
			commands[i] = argv[commandIndices[i]].toLowerCase();
			int len = (i < commandCount - 1) ? commandIndices[i + 1] - commandIndices[i] - 1
								: argv.length - commandIndices[i] - 1;
			commandInputs[i] = new String[len];
			System.arraycopy(argv, commandIndices[i] + 1, commandInputs[i], 0, len);
		}
	}
	
	/**
	 * Installs a shared logger for callers that embed this class. main then neither creates nor
	 * closes the logger.
	 */
	static void setLogger(CalculatorLogger logger)
	{
		Calculator.logger = logger;
		loggerIsSet = true;
	}
}
