/*
 * Builds a dot-separated StringSubTree from seven paths and checks, level by level, the labels,
 * the node sizes and the sorted full paths it reports.
 */
package org.dordetix.jbb.util;

import java.util.Arrays;

import junit.framework.Assert;

import org.junit.Test;
import org.dordetix.jbb.core.ComplianceTest;

@ComplianceTest
public class StringSubTreeTest {

	@Test
	public void test01() {
		StringSubTree tree = new StringSubTree(".");
		tree.add("A2.B1.C1");
		tree.add("A2.B2.C1");
		tree.add("A2.B2.C1.D1");
		tree.add("A1.B1.C1");
		tree.add("A1.B1.C2");
		tree.add("A1.B1.C3");
		tree.add("A1.B1.C4");

		Assert.assertEquals(3,tree.getMaxLevel());

		Assert.assertEquals(Arrays.asList("A1","A2"),tree.getLabels(0));
		Assert.assertEquals(Arrays.asList("B1","B1","B2"),tree.getLabels(1));
		Assert.assertEquals(Arrays.asList("C1","C2","C3","C4","C1","C1"),tree.getLabels(2));
		// Each level-2 node gets an empty child for the path that ends there, and A2.B2.C1 also
		// gets D1, so level 3 lists seven entries.
		Assert.assertEquals(Arrays.asList("","","","","","","D1"),tree.getLabels(3));

		Assert.assertEquals(Arrays.asList(4,3),tree.getSizes(0));
		Assert.assertEquals(Arrays.asList(4,1,2),tree.getSizes(1));
		// A2.B2.C1 counts 2 because both A2.B2.C1 and A2.B2.C1.D1 pass through it, and each parent
		// sums its children, so A1 = 4 and A2 = 1 + 2.
		Assert.assertEquals(Arrays.asList(1,1,1,1,1,2),tree.getSizes(2));
		Assert.assertEquals(Arrays.asList(1,1,1,1,1,1,1),tree.getSizes(3));
		
		Assert.assertEquals(Arrays.asList("A1.B1.C1","A1.B1.C2","A1.B1.C3","A1.B1.C4","A2.B1.C1","A2.B2.C1","A2.B2.C1.D1"), tree.getValues());
	}

}
