/*
 * Returns one fixed value from every call, reporting it as mean, minimum and maximum alike.
 */
package org.dordetix.jbb.util.random;

public class NotRandom implements SpecRandom
{

   private final double fixedValue;
   private final long longFixedValue;
   private final int intFixedValue;

   /**
    * Integer forms are cast once, truncating toward zero: 2.9 gives 2 and -2.9 gives -2; values
    * beyond the int or long range saturate at that type's limits.
    */
   public NotRandom(double fixedValue)
   {
      this.fixedValue = fixedValue;
      this.longFixedValue = (long) fixedValue;
      this.intFixedValue = (int) fixedValue;
   }

   @Override
   public double nextDouble()
   {
      return fixedValue;
   }

   @Override
   public long nextLong()
   {
      return longFixedValue;
   }

   @Override
   public int nextInt()
   {
      return intFixedValue;
   }

   @Override
   public double getMean()
   {
      return fixedValue;
   }

   @Override
   public double getMin()
   {
      return fixedValue;
   }

   @Override
   public double getMax()
   {
      return fixedValue;
   }
}
