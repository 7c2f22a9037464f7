package com.brivivan.view;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ViewTest {

	private static View view(String name) {
		View view = new View();
		view.setName(name);
		return view;
	}

	@Test
	public void viewsWithoutANameSortFirstWhereverTheyStand() {
		View unnamed = view(null);
		View a = view("a");
		View b = view("b");
		List<View> views = Arrays.asList(unnamed, b, a);
		Collections.sort(views);
		assertEquals(Arrays.asList(unnamed, a, b), views);
	}
}
