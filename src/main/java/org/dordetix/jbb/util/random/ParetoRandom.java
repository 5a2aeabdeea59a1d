/*
 * Draws heavy-tailed values between min and max by inverse-transform sampling with a small fixed
 * exponent, working on a shifted scale so the lower bound is at least 1 before powers are taken.
 */
package org.dordetix.jbb.util.random;

import java.util.Random;

public class ParetoRandom extends AbstractRandom
{

   private static final double ALPHA = 0.01;

   private final double mean;

   private final double min;

   private final double max;

   private final double shift;

   private final double hA;

   private final double lA;

   public ParetoRandom(double min, double max)
   {
      this(null, min, max);
   }

   public ParetoRandom(Random random, double min, double max)
   {
      super(random);
      this.min = min;
      this.max = max;
      // A non-positive min is shifted to exactly 1: min -4 gives shift 5.
      shift = min <= 0 ? 1 - min : 0;

      lA = Math.pow(min + shift, ALPHA);
      hA = Math.pow(max + shift, ALPHA);

      mean = Math.abs((lA / (1 - lA / hA))
            * (ALPHA / (1 - ALPHA)) * (1 / Math.pow(min + shift, -1 + ALPHA) - 1 / Math.pow(max + shift, -1 + ALPHA)));
   }

   @Override
   public double nextDouble()
   {
      Random random = getRandom();
      double U = random.nextDouble();
      // U of 0 yields min + shift and U approaching 1 yields max + shift, so subtracting shift
      // keeps results between min and max.
      double I = Math.pow(-(U * hA - U * lA - hA) / (hA * lA), -1 / ALPHA);
      return I - shift;
   }

   @Override
   public double getMean()
   {
      return mean - shift;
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
