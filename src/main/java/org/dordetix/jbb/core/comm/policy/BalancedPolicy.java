package org.dordetix.jbb.core.comm.policy;

import java.util.Arrays;
import java.util.Objects;

import org.dordetix.jbb.core.comm.transport.TransportType;

/**
 * Spreads the pairs of agents over all transport types, each pair always
 * getting the same one. Pairs spanning ICs get only byte transports.
 */
public class BalancedPolicy implements TransportSelectionPolicy {
	private static final TransportType[] ALL = TransportType.values();
	/**
	 * Must not be empty: floorMod by zero would throw ArithmeticException.
	 */
	private static final TransportType[] BYTE = Arrays.stream(ALL).filter(TransportType::isByte)
			.toArray(TransportType[]::new);

	@Override
	public TransportType get(String fromName, String toName,
			boolean spanningMultipleICs) {
		TransportType[] types = spanningMultipleICs ? BYTE : ALL;
		// floorMod keeps the index non-negative: hash -7 over 4 types gives 1. The names are
		// hashed in order, so (a, b) and (b, a) may get different types.
		return types[Math.floorMod(Objects.hash(fromName, toName), types.length)];
	}

}
