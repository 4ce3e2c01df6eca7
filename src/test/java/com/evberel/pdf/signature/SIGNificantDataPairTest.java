package com.evberel.pdf.signature;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

/** Pairs of a document reference and a page number as set elements. */
public class SIGNificantDataPairTest
{
	@Test
	public void equalPairsAreOneSetElement()
	{
		HashSet<SIGNificantDataPair<Integer, Integer>> pages = new HashSet<>(
				Arrays.asList(new SIGNificantDataPair<>(1, 3), new SIGNificantDataPair<>(1, 3)));
		assertEquals(1, pages.size());
	}
}
