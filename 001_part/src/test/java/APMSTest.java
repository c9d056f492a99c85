import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class APMSTest {

	/** Runs APMS.main as a user's run would and returns what it printed to stdout. */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			APMS.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void noArgumentsPrintsNoInputParameters() {
		assertEquals("no input parameters", run().trim());
	}
}
