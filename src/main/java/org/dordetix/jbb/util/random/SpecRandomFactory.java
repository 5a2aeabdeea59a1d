/*
 * Maps a distribution type to a configured generator, each one using only some of the given
 * arguments.
 */
package org.dordetix.jbb.util.random;

public class SpecRandomFactory
{
   private SpecRandomFactory()
   {
   }

   public static SpecRandom getRandom(SpecRandomType type, double mean, double min, double max)
   {
      // GAUSSIAN, PARETO and UNIFORM ignore mean, NOT_RANDOM ignores min and max, and
      // TRUNC_NEG_EXP ignores max, deriving it from mean: mean 2, min 0 gives max 20.
      switch (type)
      {
         case GAUSSIAN:
            return new GaussianRandom(null, min, max);
         case NOT_RANDOM:
            return new NotRandom(mean);
         case PARETO:
            return new ParetoRandom(min, max);
         case TRUNC_NEG_EXP:
            return new TruncatedExponentialRandom(mean, min, TruncatedExponentialRandom.getEnoughMax(mean, min));
         case UNIFORM:
            return new UniformRandom(min, max);
         case TRIANGLE:
            return new TriangleRandom(mean, min, max);
         default:
            throw new IllegalStateException("Unknown random type " + type);
      }
   }

}
