/*
 * Draws normally distributed values centred midway between min and max, then clamps them into that
 * range, so every out-of-range draw lands exactly on a bound.
 */
package org.dordetix.jbb.util.random;

import java.util.Random;

public class GaussianRandom extends AbstractRandom
{

   private final double min;

   private final double max;

   private final double mean;

   private final double deviation;

   public GaussianRandom(double deviation, double min, double max)
   {
      this(null, deviation, min, max);
   }

   public GaussianRandom(Random random, double deviation, double min, double max)
   {
      super(random);
      this.min = min;
      this.max = max;
      this.mean = (max + min) / 2;
      this.deviation = deviation;
   }

   public GaussianRandom(Random random, double min, double max)
   {
      super(random);
      this.min = min;
      this.max = max;
      this.mean = (max + min) / 2;
      // Default spread is a tenth of the range: min 0, max 100 gives mean 50 and deviation 10,
      // putting each bound five deviations from the mean.
      this.deviation = (max - min) / 10;
   }

   @Override
   public double getMax()
   {
      return max;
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
   public double nextDouble()
   {
      double v = getRandom().nextGaussian() * deviation + mean;
      return Math.min(Math.max(v, min), max);
   }

}
