/*
 * Loads the car brand index through the CarBrand singleton and checks it. The keys must be in
 * non-decreasing order starting at "A", every brand must pass containBrand and have at least one
 * model, and a second init must leave the brand count unchanged.
 */
package com.obvera.cxtx.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CarBrandTest {

	@Test
	public void everyBrandOfTheIndexHasItsModels() {
		CarBrand carBrand = CarBrand.getInstance();
		carBrand.init(RuntimeEnvironment.getApplication());
		List<CarBrand.KeyValue> brands = carBrand.getBrandArray();
		int count = brands.size();
		assertTrue(count > 0);
		assertEquals("A", brands.get(0).key);
		// The empty string sorts before any key, so the first comparison always passes.
		String lastKey = "";
		for (CarBrand.KeyValue brand : brands) {
			// grouped by letter, as the brand list's section headers need
			assertTrue(brand.key.compareTo(lastKey) >= 0);
			lastKey = brand.key;
			// the car screens: containBrand, then getBrandTypeArray(brand).size()
			assertTrue(carBrand.containBrand(brand.value));
			List<String> models = carBrand.getBrandTypeArray(brand.value);
			assertNotNull(brand.value, models);
			assertTrue(brand.value, models.size() > 0);
		}
		// A spot check that a known brand lists one of its models.
		assertTrue(carBrand.getBrandTypeArray("宝马").contains("5系"));
		// a second init (ChooseCarBrandActivity) does not parse again
		carBrand.init(RuntimeEnvironment.getApplication());
		assertEquals(count, carBrand.getBrandArray().size());
	}
}
