package org.dordetix.jbb.core.comm.transport;

/**
 * Generic definition of a transport layer. Layer is responsible for
 * transforming incoming data into more suitable form, and vice versa. This is
 * why a transport is composed of several layers - each transformation is
 * performed by a separate layer. Layers are types-safe. In order to create a
 * new layer implement this interface or any of its subinterfaces.
 * 
 * @param <TT>
 *            TT stands for top type. Value of this type is input for
 *            {@link #convertDown(Object)} and is output of
 *            {@link #convertUp(Object)}. For transfer over network this should
 *            be {@code org.dordetix.jbb.core.comm.Incoming} or
 *            {@code org.dordetix.jbb.core.comm.Outgoing}.
 * @param <BT>
 *            BT stands for bottom type. Value of this type is output of
 *            {@link #convertDown(Object)} and is input of
 *            {@link #convertUp(Object)}.
 */
public interface Layer<TT, BT> {
	/**
	 * Customization point for the implementation. Transforms instance of TT
	 * into instance of BT Implementation must assign a single transformation
	 * method to each possible combination of TT and BT types. In most cases
	 * this function just wraps its parameter into a new object of BT, e.g.
	 * {@code Data.wrap(topInstance)}. Then {@link #convertUp(Object)}
	 * should unwrap these instances back.
	 * 
	 * @param topInstance
	 * @return bottomInstance
	 */
	public BT convertDown(TT topInstance);

	/**
	 * Customization point for the implementation. Transforms instance of BT
	 * into instance of TT Implementation must assign a single transformation
	 * method to each possible combination of TT and BT types. In most cases
	 * this function just unwraps this parameter to a new TT object, e.g.
	 * {@code ((Data) bottomInstance).getArray()}. Then
	 * {@link #convertDown(Object)} should wrap these instances back.
	 * 
	 * @param bottomInstance
	 * @return topInstance
	 */
	public TT convertUp(BT bottomInstance);
}
