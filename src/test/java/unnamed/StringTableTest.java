package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class StringTableTest {

	/** A strings file longer than one read of 8192 characters, its last line with no line break. */
	@Test(timeout = 10000)
	public void everyLineLoadsAcrossTheReadsAndAtTheEndOfTheFile() throws Exception {
		FileWriter file = new FileWriter(new File("target/test-classes", "enlong.txt"));
		for (int i = 0; i < 500; i++) {
			file.write((i > 0 ? "\n" : "") + "K" + i + "=value of line " + i);
		}
		file.close();
		StringTable table = new StringTable(1);
		table.loadStrings("long");
		assertEquals("value of line 0", table.getString("K0"));
		assertEquals("value of line 300", table.getString("K300"));
		assertEquals("value of line 499", table.getString("K499"));
	}
}
