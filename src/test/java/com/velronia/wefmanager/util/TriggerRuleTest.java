/*
 * Parses one line of the trigger file, with fields split by |^|, and checks the rule and the
 * TriggerBean made from it. The trailing slash is dropped from the path. Type 5 shows as "Upload,
 * Zip". The comma-separated arguments are added to the executable with spaces. A comment or a line
 * with too few fields gives false. A type that is not a number throws InvalidInputException.
 */
package com.velronia.wefmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.wefmanager.bean.TriggerBean;

import org.junit.Test;

public class TriggerRuleTest {

	@Test
	public void readsOneLineOfTriggersDat() throws Exception {
		TriggerRule rule = new TriggerRule();
		assertTrue(rule.parseLine("1468|^|Copy|^|5|^|$FILE_NAME, $USER_ID|^|/bin/cp|^|-1|^|$ANY_FILE_NAME$|^|/data/in/|^|bob|^|"));
		assertEquals("/data/in", rule.getPath());
		assertEquals("/bin/cp", rule.getExecutable());
		assertEquals("bob", rule.getUserLogin());
		TriggerBean bean = rule.toTriggerBean();
		assertEquals("Upload, Zip", bean.getTriggerTypeString());
		assertEquals("/bin/cp $FILE_NAME $USER_ID", bean.getExecutablePath());
		assertTrue(bean.getCriteria(), bean.getCriteria().endsWith("Any file"));

		assertFalse(new TriggerRule().parseLine("# a comment"));
		assertFalse(new TriggerRule().parseLine("1468|^|Copy|^|5|^|"));
		try {
			// The line has as many fields as the valid one above, so only the non-numeric "up" in
			// the type field can cause the exception.
			new TriggerRule().parseLine("1468|^|Copy|^|up|^|a|^|/bin/cp|^|-1|^|f|^|p|^|u|^|");
			fail("a trigger type that is no number is refused");
		} catch (InvalidInputException expected) {
		}
	}
}
