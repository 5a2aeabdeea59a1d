package org.dordetix.jbb.core.collections;

/**
 *
 * represents a set of objects of generic type T.
 * Object 'populations' in a Mix have weight. Can be used
 * to choose objects randomly and with once less subjected to it's weight
 * i.e. the smaller the weight, the the less likely it is the object will
 * be picked compared to other elements in the set.
 *
 *
 */
public interface Mix<E> {
    /**
     * returns true if the Mix is empty and hence calls to
     * next() will return null.
     * @return true if the mix is empty
     */
    public boolean isEmpty();
    /**
     * returns an object from the Mix given it's probability
     * weight in the Mix
     * @return an object chosen randomly from the mix,
     * where each object weight is it's proportional chance of being chosen
     */
    public E next();
    /**
     * returns the mixes weight
     */
    public int getMixWeight();
}
