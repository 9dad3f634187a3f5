/*
 * Checks that every R constant the runtime can resolve names back to its own R class and field,
 * and that more than 300 of them resolve.
 */
package com.ellavel.yl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {
	@Test
	public void everyPackagedConstantOfRJavaNamesItsOwnResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				int id = f.getInt(null);
				String name;
				try {
					name = res.getResourceName(id);
				} catch (Resources.NotFoundException e) {
					// Constants with no packaged resource are skipped, not counted as failures.
					continue;
				}
				// getResourceName gives "package:type/name"; cutting up to the colon and turning
				// dots into underscores makes "style/Theme.App" into "style/Theme_App", the form R
				// fields use.
				assertEquals(type.getSimpleName() + "/" + f.getName(), name.substring(name.indexOf(':') + 1).replace('.', '_'));
				found++;
			}
		}
		assertTrue("too few resources packaged: " + found, found > 300);
	}
}
