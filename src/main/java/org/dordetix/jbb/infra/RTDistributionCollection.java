package org.dordetix.jbb.infra;

import java.io.Serializable;
import java.util.List;
import java.util.Random;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.apache.commons.math.util.FastMath;
import org.dordetix.jbb.core.collections.Pair;
import org.dordetix.jbb.util.JbbProperties;
import org.dordetix.jbb.util.math.StatResult;

/**
 * The class for efficiently collecting RTDistribution.
 * Basic stats can be computed on the fly. For advanced statistics just get all values back from the data structure.
 */
public class RTDistributionCollection implements Serializable{        
	/**
	 * The random serial ID
	 */
	private static final long serialVersionUID = -3840584941375543644L;
	/**
	 * The sub buckets for limiting and optimal counting of response time for computing percentiles
	 */
	private final Bucket[] buckets;
	
	public RTDistributionCollection(){
		this(JbbProperties.getInstance().getRTCollectionDistributionParams());
	}
	/**
	 * Builds buckets from (sub bucket count, high bound) pairs
	 * @param distributionParams pairs of sub bucket count and high bound for each bucket
	 */
	public RTDistributionCollection(List<Pair<Integer, Integer>> distributionParams){
		final int size = distributionParams.size();
		buckets = new Bucket[size];
		int low = 0;
		for(int i = 0; i < size; ++i){
			final Pair<Integer, Integer> item = distributionParams.get(i);
			// Each bucket starts where the previous one ended, so ranges are contiguous: pairs
			// (10,100),(5,200) give (0,100] in ten sub buckets of width 10 and (100,200] in five
			// of width 20.
			buckets[i] = new Bucket(low, item.right, item.left);
			low = item.right;
		}				
	}
	/**
	 * Creating a distribution collection from a single RTDistributionCollection
	 * @param other
	 */
	public RTDistributionCollection(final RTDistributionCollection other){
		buckets = new Bucket[other.buckets.length];
		for(int i = 0; i <buckets.length; ++i) buckets[i] = new Bucket(other.buckets[i]);
	}
	/**
	 * Adding another distribution collection in to current collection
	 * @param other another collection to be added
	 */
	public void add(final RTDistributionCollection other){
		if(buckets.length != other.buckets.length) 
			throw new IllegalArgumentException("Incompatible RTDistributionCollection collections");
		for(int i = 0; i < buckets.length; ++i) buckets[i].add(other.buckets[i]);
	}
	/**
     * Adds the value to the data
     * @param value value to be added
     */
	public void add(final int value){
		for(int i = 0; i < buckets.length; ++i){
			if(buckets[i].inRange(value)){
				buckets[i].add(value);
				return;
			}
		}
		// Values above the last high bound, and values at or below zero, are counted in the final
		// sub bucket of the last bucket, so they read back as that bucket's maximum.
		buckets[buckets.length-1].addToLast(); // Store complex end into last bucket
	}
	/**
	 * Adding some amount of same value
	 * @param value value to be added
	 * @param count amount to be added
	 */
	public void add(final int value, final int count){
		for(int i = 0; i < buckets.length; ++i){
			if(buckets[i].inRange(value)){
				buckets[i].add(value, count);
				return;
			}
		}
		buckets[buckets.length-1].addToLast(count); // Store complex end into last bucket
	}
	public double[] getValues(){
		final long count = getN();
		if(count==0){
			return new double[0];
		}
		if(count > Integer.MAX_VALUE)
			throw new IndexOutOfBoundsException("Data size is too big for array:" + count);
		// Values are rebuilt from sub bucket counts, so each one is the sub bucket's upper edge
		// rather than the exact value recorded.
		final double[] result = new double[(int)count];
		int offset = 0;
		for (int i = 0; i < buckets.length; ++i) {
			// Buckets are walked in ascending range order, so the result comes out sorted.
			offset += buckets[i].getValues(result, offset);				
		}
		return result;
	}
	public long getN(){
		long sum = 0; 
		for(final Bucket b : buckets) sum += b.getN();
		return sum;
	}
	public double getMin() {
		// The first non-empty bucket holds the lowest range, so its minimum is the overall
		// minimum.
		for (int i = 0; i < buckets.length; ++i) {
			if (buckets[i].getN() > 0)
				return buckets[i].getMin();
		}
		return Double.NaN;
    }

    public double getMax() {
    	for (int i = buckets.length - 1; i >= 0; --i) {
			if (buckets[i].getN() > 0)
				return buckets[i].getMax();
		}
		return Double.NaN;
    }
    /**
     * Get the value of percentile by linear interpolation between neighbouring values
     * @param p -- percentile. 
     * @return the value by percentile
     */
	public double getPercentile(float p) {
		if (p > 100 || p <= 0)
			throw new IllegalArgumentException("out of bounds quantile value");
		final long N = getN();
		if (N == 0) return Double.NaN;
		if (N == 1) return getMin();
		final double n = (double) N;
		// Position uses the (n+1) convention: p=50 with n=4 gives pos 2.5, which interpolates
		// halfway between the 2nd and 3rd values (indices 1 and 2).
		final double pos = p * (n + 1) / 100;
		final double fpos = FastMath.floor(pos);
		final int intPos = (int) fpos;
		final double diff = pos - fpos;
		// Positions before the first value or at or past the last are clamped, so no index outside
		// [0, N-1] is ever requested.
		if (pos < 1) return getMin();
		if (pos >= N) return getMax();
		final double left = getValueByIndex(intPos - 1);
		final double right = getValueByIndex(intPos);
		return left + diff * (right - left);
	}
	
	public StatResult getBootPercentile(final float p, int bootstrapIters){
		// With one iteration or fewer, the plain percentile is returned with a NaN deviation.
		if(bootstrapIters <= 1) return new StatResult(1.0, getPercentile(p), Double.NaN);
		final SummaryStatistics r = new SummaryStatistics();
		double[] values = getValues();
		final Random rnd = new Random();
		double[] newValues; 
		for(int c = 0; c < bootstrapIters; ++c){
			newValues = new double[values.length];
			for(int i = 0; i < values.length; ++i){
				// Each resample draws N values with replacement from the reconstructed values.
				newValues[i] = values[rnd.nextInt(values.length)];
			}
			final DescriptiveStatistics s = new DescriptiveStatistics(newValues);
			r.addValue(s.getPercentile(p));
		}
		return new StatResult(r.getN(), r.getMean(), r.getStandardDeviation());
	}
    /**
     * Push all values into specified descriptive statistics
     * @param stat -- descriptive statistics to be initialized
     */
    public void fillDescriptiveStatistics(DescriptiveStatistics stat){
    	for(final Bucket b : buckets) b.fillDescriptiveStatistics(stat);
    }
    /**
     * Subsampling unique values of response time.
     * @param subSampleLimit desired sample size
     * @return subsampled response time. Unfilled trailing entries stay zero
     */
    public double[] subsampleUnique(int subSampleLimit){
    	final long length = getN();
    	// Stride is at least 1, so a limit above N yields at most N samples and leaves the tail
    	// zero.
    	double each = Math.max(1, length*1.0/subSampleLimit);
    	final double[] newSamples = new double[subSampleLimit];
    	int i = 0;
    	int last = -1;
    	for(double d = 0; d < length; d=d+each){
    		final int c = (int)d;
    		// Skips repeated indices when truncation maps consecutive strides to the same
    		// position.
    		if(last != c) {
    			// The counter keeps counting past the array length; extra indices are only
    			// skipped, not stored.
    			if(i < newSamples.length) newSamples[i] = getValueByIndex(c);
    			i++;
    			last = c;
    		}    		
    	}
    	return newSamples;
    }
    /**
     * Search a particular value by its index
     * @param idx index of an element for response time. 0 is a minimal response time
     * @return approximated value by bucket
     */
	private int getValueByIndex(int idx) {
		int cnt = 0; 
		int bucketIdx = 0;
		// Skips whole buckets until idx falls inside one; idx must be below getN(), or this loop
		// runs past the last bucket.
		while(idx >= cnt + buckets[bucketIdx].getN()){
			cnt+=buckets[bucketIdx++].getN();
		}
    	return buckets[bucketIdx].getValueByIndex(idx - cnt);
	}

	/**
	 * The bucket for response time. It is an array of counts with low and high bounds
	 */
	private static class Bucket implements Serializable{
		/**
		 * The serial ID
		 */
		private static final long serialVersionUID = -8215497408181407266L;
		/**
		 * Array of counters in bucket
		 */
		private final int[] subBuckets;
		/**
		 *  Low bound of the bucket, not inclusive
		 */
		private final int lowBound;
		/**
		 * High bound of the bucket, inclusive
		 */
		private final int highBound;
		/**
		 * The width of each sub bucket
		 */
		private final int divisor;
		/**
		 * The total amount of events in bucket
		 */
		private int count;
		
		public Bucket(final int lowBound, final int highBound, final int subBucketsCount){
			this.lowBound = lowBound;
			this.highBound = highBound;
			// Integer division: if the width is not a multiple of the sub bucket count, the top
			// sub bucket covers more than one divisor's width.
			this.divisor = (highBound - lowBound)/subBucketsCount;
			subBuckets = new int[subBucketsCount];
			count = 0;
		}
		/**
		 * Copying bucket from another
		 * @param other bucket to be copied
		 */
		public Bucket(Bucket other) {
			this(other.lowBound, other.highBound, other.subBuckets.length);
			System.arraycopy(other.subBuckets, 0, subBuckets, 0, other.subBuckets.length);
			count = other.count;
		}
		/**
		 * Add another bucket value to current bucket
		 * @param other bucket to be added
		 */
		public void add(Bucket other) {
			// Only buckets with identical bounds and sub bucket counts can be merged, since counts
			// are summed by position.
			if(lowBound != other.lowBound || highBound != other.highBound || subBuckets.length != other.subBuckets.length)
				throw new IllegalArgumentException("Incompatible RTDistributionCollection collections");
			for(int i = 0; i < subBuckets.length; ++i){
				final int cnt = other.subBuckets[i];
				subBuckets[i] += cnt;
				count += cnt;
			}
		}
		/**
		 * Adding single value to bucket by RT time
		 * @param value value to be added
		 */
		public void add(int value) {
			// Sub bucket i covers (low + i*divisor, low + (i+1)*divisor]; with low 0 and divisor
			// 10, value 10 maps to 0 and value 11 maps to 1.
			final int pos = Math.min((int)Math.ceil((value - lowBound)/(double)divisor) - 1, subBuckets.length - 1);
			subBuckets[pos]++;
			count++;			
		}
		/**
		 * Adding some amount of same value
		 * @param value value to be added
		 * @param cnt amount to be added
		 */
		public void add(int value, int cnt) {
			final int pos = Math.min((int)Math.ceil((value - lowBound)/(double)divisor) - 1, subBuckets.length - 1);
			subBuckets[pos]+=cnt;
			count+=cnt;		
		}
		public void addToLast() {
			subBuckets[subBuckets.length - 1]++;
			count++;
		}
		
		public void addToLast(int cnt) {
			subBuckets[subBuckets.length - 1] += cnt;
			count += cnt;
		}
		
		public boolean inRange(int value){
			return lowBound < value && value <= highBound;
		}
		
		public int getN(){
			return count;
		}
		
		public double getMin() {
			for (int i = 0; i < subBuckets.length; ++i) {
				if (subBuckets[i] > 0)
					return getValueForSubBucket(i);
			}
			return Double.NaN;
	    }

	    public double getMax() {
	    	for (int i = subBuckets.length - 1; i >= 0; --i) {
				if (subBuckets[i] > 0)
					return getValueForSubBucket(i);
			}
			return Double.NaN;
	    }
	    
	    public int getValues(double[] buffer, int offset) {
	    	int index = offset;
	    	if(count==0){
	    		return index - offset;// zero length
	    	}
	    	int value = getValueForSubBucket(0);
	    	for(int i = 0; i < subBuckets.length; ++i){
	    		for(int k = 0; k < subBuckets[i]; ++k){
	    			// Every value in a sub bucket is emitted as that sub bucket's upper edge.
	    			buffer[index++] = value;
	    		}
	    		// Advancing by divisor keeps value equal to getValueForSubBucket(i) for each i.
	    		value += divisor;
	    	}
	    	return index - offset;
	    }
	    
	    public void fillDescriptiveStatistics(DescriptiveStatistics stat){
	    	if(count == 0) return;
	    	int value = getValueForSubBucket(0);
	    	for(int i = 0; i < subBuckets.length; ++i){
	    		for(int k = 0; k < subBuckets[i]; ++k){
	    			stat.addValue(value);
	    		}
	    		value += divisor;
	    	}
	    }
	    
	    private int getValueByIndex(int idx){
	    	for(int i = 0; i < subBuckets.length; ++i){
	    		if(idx < subBuckets[i])
	    			return getValueForSubBucket(i);
	    		idx -= subBuckets[i];
	    	}
	    	throw new IllegalArgumentException("Index is out of range");
	    }
	    
	    private int getValueForSubBucket(int i){
	    	// Returns the inclusive upper edge of the sub bucket, the same value used by
	    	// getValues.
	    	return lowBound + (i + 1) * divisor;
	    }
	}
}
