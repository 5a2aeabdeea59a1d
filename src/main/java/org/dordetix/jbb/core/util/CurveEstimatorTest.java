/*
 * Manual harness that fits a CurveEstimator to noisy samples of simple functions and dumps the
 * data to text files for plotting. Each test passes one function to compute(). That method wraps
 * it so every x yields ten randomly scaled samples, and memoizes those samples so each x always
 * returns the same noise. It then writes three files: the estimate on a fine grid, the noisy
 * samples on that grid, and the samples at the points the estimator chose.
 */
package org.dordetix.jbb.core.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Ignore;
import org.junit.Test;
import org.dordetix.jbb.util.math.CurveEstimator;
import org.dordetix.jbb.util.math.Function;
import org.dordetix.jbb.util.math.MultiFunction;

/**
 * Ignored because the tests assert nothing and only write data files into the working directory.
 */
@Ignore
public class CurveEstimatorTest {

    @Test
    public void testLinear() throws FileNotFoundException {
        compute(new Function() {
            @Override
            public double compute(double value) {
                return value;
            }
        });
    }

    @Test
    public void testPoly() throws FileNotFoundException {
        compute(new Function() {
            public double compute(double value) {
                return value * value;
            }
        });
    }

    @Test
    public void testPolyHigh() throws FileNotFoundException {
        compute(new Function() {
            public double compute(double value) {
                return Math.pow(value, 10);
            }
        });
    }    

    @Test
    public void testPeriodic() throws FileNotFoundException {
        compute(new Function() {
            public double compute(double value) {
                return Math.sin(value / 10);
            }
        });
    }

    @Test
    public void testExp() throws FileNotFoundException {
        compute(new Function() {
            public double compute(double value) {
                return Math.exp(value / 20);
            }
        });
    }

    @Test
    public void testExpSq() throws FileNotFoundException {
        compute(new Function() {
            public double compute(double value) {
                return Math.exp(value / 50 * (value / 50));
            }
        });
    }        
    
    private void compute(Function function) throws FileNotFoundException {
        // The three writers are nested try-with-resources, so all files are closed even if
        // estimation throws; they are created or truncated in the current working directory.
        try (PrintWriter functionEval = new PrintWriter(new File("funcEvals.data"))) {
        	try (final PrintWriter realFunction = new PrintWriter(new File("funcReal.data"))) {
        		try (final PrintWriter estFunction = new PrintWriter(new File("funcEstimate.data"))) {
        			// Memoization must wrap the randomizer, not the other way round. The loops
        			// below then print the same noisy samples the estimator saw, rather than fresh
        			// random draws.
        			final MultiFunction multiFuction = new MemoizedMultiFuction(new RandomizerFunction(function));
		            final CurveEstimator estimator = new CurveEstimator(multiFuction);
		
		            final double minX = 0, maxX = 100, step = 0.1;
		
		            estimator.estimate(10, minX, maxX);
		
		            // Repeated addition of 0.1 gives about 1000 grid points over [0, 100);
		            // floating-point drift means the exact x values are not round decimals.
		            for (double x = minX; x < maxX; x += step) {
		                estFunction.println(x + " " + estimator.get(x));
		            	
		            	// Each x prints ten lines, one per noisy sample, so a plot shows the
		            	// spread around the true curve.
		            	for(final double value : multiFuction.compute(x)){
		            		realFunction.println(x + " " + value);
		            	}
		            }
		            
		            // These x values come back from the memoized function, so the printed samples
		            // match exactly what the estimator used.
		            for(final double x : estimator.getEvaluations()){
		            	for(final double value : multiFuction.compute(x)){
		            		functionEval.println(x + " " + value);
		            	}
		            }
        		}
        	}
        }
    }

    /**
     * Caches single-valued results by boxed Double key; a missing entry (null) triggers one real
     * computation, which is then stored.
     */
    private static class MemoizedFuction implements Function{
    	private Map<Double, Double> values;
    	private final Function function;
    	
    	public MemoizedFuction(final Function function){
    		this.function = function;
    		this.values = new HashMap<Double, Double>();
    	}
    	
    	@Override
		public double compute(double x) {
			Double value = values.get(x);
			if(value == null){
				value = function.compute(x);
				values.put(x, value);
			}
			return value;
		}
    }
    
    /**
     * Same caching scheme for list-valued functions. The cached List instance itself is returned,
     * so callers share it.
     */
    private static class MemoizedMultiFuction implements MultiFunction{
    	private Map<Double, List<Double>> values;
    	private final MultiFunction function;
    	
    	public MemoizedMultiFuction(final MultiFunction function){
    		this.function = function;
    		this.values = new HashMap<Double, List<Double>>();
    	}
    	
    	@Override
		public List<Double> compute(final Double x) {
			List<Double> value = values.get(x);
			if(value == null){
				value = function.compute(x);
				values.put(x, value);
			}
			return value;
		}
    }    
    
    
    /**
     * Turns a deterministic function into ten noisy samples per x. Each sample is f(x) times a
     * factor in [1, 3), since Math.random() is in [0, 1). For example, f(x)=4 gives ten values in
     * [4, 12). The noise only scales upward and never changes the sign.
     */
    private static class RandomizerFunction implements MultiFunction{

    	private final Function function;
    	
    	public RandomizerFunction(final Function function){
    		this.function = function;
    	}
    	
		@Override
		public List<Double> compute(final Double x) {
			final List<Double> result = new ArrayList<>();
			for(int c=0; c<10; ++c){
            	result.add(function.compute(x) * (1 + Math.random() * 2));
			}
			return result;
		}
    }
}
