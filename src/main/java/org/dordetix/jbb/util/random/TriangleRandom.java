/*
 * Draws from a symmetric triangular distribution peaking at the mean, by inverting its cumulative
 * distribution separately for each half.
 */
package org.dordetix.jbb.util.random;

import java.util.Random;

public class TriangleRandom extends AbstractRandom
{

   private final double min;

   private final double max;

   private final double mean;

   private final double lowMult;

   private final double highMult;

   public TriangleRandom(double mean, double min, double max)
   {
      this(null, mean, min, max);
   }

   public TriangleRandom(Random random, double mean, double min, double max)
   {
      super(random);
      // The range is narrowed to the shorter side of the mean so the triangle is symmetric: mean
      // 3, min 0, max 10 becomes 0 to 6.
      double boundary = Math.min(mean - min, max - mean);
      this.min = mean - boundary;
      this.max = mean + boundary;
      this.mean = mean;
      lowMult = (this.max - this.min) * (this.mean - this.min);
      highMult = (this.max - this.min) * (this.max - this.mean);
   }

   @Override
   public double nextDouble()
   {
      double v = getRandom().nextDouble();
      // In that example lowMult is 18, so v of 0.5 gives 0 + sqrt(9) = 3, the peak where both
      // halves meet.
      if(v < 0.5)
      {
         return min + Math.sqrt(v * lowMult);
      }
      else
      {
         return max - Math.sqrt((1 - v) * (highMult));
      }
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
