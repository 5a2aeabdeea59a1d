/*
 * Base for the distributions: holds an optional Random source and derives long and int draws by
 * truncating the subclass's nextDouble toward zero, so 7.9 gives 7.
 */
package org.dordetix.jbb.util.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public abstract class AbstractRandom implements SpecRandom
{

   private final Random random;

   protected AbstractRandom(Random random)
   {
      this.random = random;
   }

   protected Random getRandom()
   {
      return random == null ? ThreadLocalRandom.current() : this.random;
   }

   @Override
   public long nextLong()
   {
      return (long) nextDouble();
   }

   @Override
   public int nextInt()
   {
      return (int) nextDouble();
   }
}
