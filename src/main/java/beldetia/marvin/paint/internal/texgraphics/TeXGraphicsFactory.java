/*
 * Hands out TeX graphics objects, reusing an instance from a size-bounded cache for equal
 * configurations. When caching is switched off, each call builds a new one.
 */
package beldetia.marvin.paint.internal.texgraphics;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

/**
 * Factory class for TeXGraphics which caches the created TeXGraphics instances.
 */
public final class TeXGraphicsFactory {
	public static final int MAXIMUM_CACHE_SIZE = 1000;
	private static boolean disable_cacheing = false; 
	
    static LoadingCache<TeXGraphicsConfiguration, TeXGraphics> cache = buildCacheWithSize(MAXIMUM_CACHE_SIZE);

    public synchronized static TeXGraphics getTeXGraphics(TeXGraphicsConfiguration conf) {
    	if(disable_cacheing) {
    		return createGraphics(conf);
    	}
        try {
           // A miss loads through createGraphics; since the atom is not part of configuration
           // equality, configurations that differ only by atom get the same instance.
           return cache.get(conf);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // Reached only after a load fails with a checked exception, whose stack trace is printed.
        return null;
    }

    private static LoadingCache<TeXGraphicsConfiguration, TeXGraphics> buildCacheWithSize(int size) {
        return CacheBuilder.newBuilder().maximumSize(size).build(new CacheLoader<TeXGraphicsConfiguration, TeXGraphics>() {
            @Override
            public TeXGraphics load(TeXGraphicsConfiguration conf) {
                return createGraphics(conf);
            }
        });
    }
    private static TeXGraphics createGraphics(TeXGraphicsConfiguration conf) {
        return new CachableTeXGraphics(conf);
    }


	
}
