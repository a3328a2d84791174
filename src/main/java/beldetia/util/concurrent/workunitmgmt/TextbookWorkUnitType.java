package beldetia.util.concurrent.workunitmgmt;

import beldetia.util.concurrent.util.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

class TextbookWorkUnitType extends AbstractWorkUnitType {
	private static final Logger logger = LogUtil.getLogger(TextbookWorkUnitType.class);
	
	public TextbookWorkUnitType(String name, double baseFactor, double extraFactor) {
		super(name);
		int concurrencyDegree = computeThreadCount(baseFactor, extraFactor);
		// The computed count is passed to setConcurrencyDegree so that getConcurrencyDegree
		// reports it for this type.
		setConcurrencyDegree(concurrencyDegree);
		setExecutor(new BlockingThreadPoolExecutor(concurrencyDegree));
	}

	private int computeThreadCount(double baseFactor, double extraFactor) {
		int concurrencyDegree = Runtime.getRuntime().availableProcessors();
		// The cast truncates after multiplying. With 4 processors, baseFactor 1.0 and extraFactor
		// 0.5, (int) (4 * 1.5) gives 6 threads.
		int threadCount = (int) (concurrencyDegree * baseFactor * (1 + extraFactor));
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(getName() + " returning " + threadCount + " number of threads");
		}
		return threadCount;
	}
}
