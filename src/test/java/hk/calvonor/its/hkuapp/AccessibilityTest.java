/*
 * Checks that unknown or null contrast and zoom settings fall back to each cycle's first option.
 */
package hk.calvonor.its.hkuapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AccessibilityTest {

	@Test
	public void unknownSettingsFallBackToTheFirstOption() {
		assertEquals("s", Accessibility.toggleContrast("x"));
		assertEquals("1", Accessibility.toggleZoom(null));
	}
}
