/*
 * Draws exponential values starting at min with scale mean - min, cut off at max by restricting
 * the uniform input rather than rejecting draws. Static helpers relate max and mean through a
 * fixed ratio of ten.
 */
package org.dordetix.jbb.util.random;

import java.util.Random;

public class TruncatedExponentialRandom extends AbstractRandom
{

   private final double mean;

   private final double min;

   private final double max;

   private final double uniformBound;

   private static final int MAX_2_MEAN_RATIO = 10;

   public TruncatedExponentialRandom(double mean, double min, double max)
   {
      this(null, mean, min, max);
   }

   public TruncatedExponentialRandom(Random random, double mean, double min, double max)
   {
      super(random);
      this.mean = mean;
      this.min = min;
      this.max = max;
      // This is the untruncated exponential's probability of landing below max, so scaling the
      // uniform by it inverts only that part of the curve.
      this.uniformBound = 1 - Math.exp(-(max - min) / (mean - min));
   }

   public static double getMeanShift(double mean, double min, double max)
   {
      double v = Math.exp(-(max - min) / (mean - min));
      return (-v * (max - min)) / (1 - v);
   }

   /**
    * getEnoughMax and getMeanForMax invert each other: mean 2, min 0 gives max 20, and min 0, max
    * 20 gives mean 2.
    */
   public static double getEnoughMax(double mean, double min)
   {
      return min + (mean - min) * MAX_2_MEAN_RATIO;
   }

   public static double getMeanForMax(double min, double max)
   {
      return min + (max - min) / (MAX_2_MEAN_RATIO);
   }

   @Override
   public double nextDouble()
   {
      double v1 = getRandom().nextDouble() * uniformBound;
      double v = -Math.log(1 - v1);
      return min + v * (mean - min);
   }

   @Override
   public double getMean()
   {
      return mean;
   }

   @Override
   public double getMin()
   {
      return min;
   }

   @Override
   public double getMax()
   {
      return max;
   }

}
