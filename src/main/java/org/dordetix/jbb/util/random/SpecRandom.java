package org.dordetix.jbb.util.random;

/**
 * A bounded source of numbers whose declared min, mean and max describe what it produces.
 */
public interface SpecRandom
{
   /**
    * Generates next random value.
    * 
    * @return next random double
    */
   double nextDouble();

   /**
    * Generates next random value.
    * 
    * @return next random long
    */
   long nextLong();

   /**
    * Generates next random value.
    * 
    * @return next random int
    */
   int nextInt();

   /**
    * Calculates mean of generator values
    * 
    * @return mean
    */
   double getMean();

   /**
    * @return minimal value random generates
    */
   double getMin();

   /**
    * @return maximal value random generates
    */
   double getMax();
}
