import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

public class APMSTest {
	private static HttpsServer service;

	@BeforeClass
	public static void startService() throws Exception {
		service = ApmsStub.start("stubs/apms-data.xml");
	}

	@AfterClass
	public static void stopService() {
		service.stop(0);
	}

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

	@Test
	public void getAccountListPrintsTheAccountsThatMatchTheFilter() {
		String printed = run("getAccountList", "UNIX", "", "E1001", "", "");
		assertTrue(printed, printed.contains("account=\"alice\""));
		assertTrue(printed, printed.contains("account=\"opsadm\""));
		assertFalse(printed, printed.contains("account=\"bob\""));
		assertFalse(printed, printed.contains("account=\"carol\""));
	}
}
