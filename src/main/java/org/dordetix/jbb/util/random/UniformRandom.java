/*
 * Draws evenly spread values from min up to but not including max, reporting their midpoint as the
 * mean.
 */
package org.dordetix.jbb.util.random;

import java.util.Random;

public class UniformRandom extends AbstractRandom
{

   private final double min;

   private final double max;

   public UniformRandom(double min, double max)
   {
      this(null, min, max);
   }

   public UniformRandom(Random random, double min, double max)
   {
      super(random);
      this.min = min;
      this.max = max;
   }

   @Override
   public double nextDouble()
   {
      // A uniform 0.25 with min 10 and max 20 gives 12.5.
      return getRandom().nextDouble() * (max - min) + min;
   }

   @Override
   public double getMean()
   {
      return ((max + min) / 2);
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
