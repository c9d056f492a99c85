/*
 * Runs APMS.main as a command-line user would, captures what it prints, and checks the printed XML
 * against the records that the stub service holds. The stub is started once before every test and
 * stopped after all of them. The run helper swaps System.out around each call to main, and one
 * test also swaps System.err to read the failure trace.
 */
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
		// Because the service starts only once, records changed by finishApplication stay changed
		// for every later test in the class; the stub binds port 443 on loopback, so this fails if
		// that port is taken or can't be bound.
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
		// Autoflush is on so nothing is left unwritten in the buffer, and restoring the stream in
		// finally keeps later output on the console even when main throws.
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
		// Only UNIX and E1001 are given; the stub treats an empty field as no filter, so alice and
		// opsadm match and bob and carol don't.
		String printed = run("getAccountList", "UNIX", "", "E1001", "", "");
		assertTrue(printed, printed.contains("account=\"alice\""));
		assertTrue(printed, printed.contains("account=\"opsadm\""));
		assertFalse(printed, printed.contains("account=\"bob\""));
		assertFalse(printed, printed.contains("account=\"carol\""));
	}

	@Test
	public void getToDoListPrintsOnlyThatCustodiansOpenApplications() {
		String printed = run("getToDoList", "E1001");
		assertTrue(printed, printed.contains("doc_no=\"D001\""));
		assertTrue(printed, printed.contains("doc_no=\"D002\""));
		assertFalse(printed, printed.contains("custodian=\"E2002\""));
	}

	@Test
	public void finishApplicationTakesTheApplicationOffTheToDoList() {
		// Confirms that D004 is open first, so the final assertFalse shows that finishApplication
		// removed it and that it wasn't absent from the start.
		assertTrue(run("getToDoList", "E2002").contains("doc_no=\"D004\""));
		String printed = run("finishApplication", "D004", "2", "2027-12-31", "/home/ops", "ops", "2026-12-12", "完了", "Y", "E2002");
		assertTrue(printed, printed.contains("<finishApplicationResponse><application "));
		assertTrue(printed, printed.contains("finish_date=\"2026-12-12\""));
		assertTrue(printed, printed.contains("cus_emp_no=\"E2002\""));
		assertTrue(printed, printed.contains("comment=\"完了\""));
		// The stub's getToDoList skips applications that have a finish_date, which
		// finishApplication has just set on D004.
		String after = run("getToDoList", "E2002");
		assertTrue(after, after.contains("doc_no=\"D003\""));
		assertFalse(after, after.contains("doc_no=\"D004\""));
	}

	@Test
	public void finishApplicationOfAnUnknownDocumentPrintsNothingAndDoesNotThrow() {
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		// For an unknown doc_no the stub answers with a SOAP Fault and HTTP 500; the test expects
		// that code in what APMS writes to stderr and nothing on stdout.
		System.setErr(new PrintStream(trace, true));
		String printed;
		try {
			printed = run("finishApplication", "D999", "1", "2027-12-31", "/home/x", "x", "2026-12-12", "done", "Y", "E1001");
		} finally {
			System.setErr(err);
		}
		assertEquals("", printed);
		assertTrue(trace.toString(), trace.toString().contains("HTTP response code: 500"));
	}

	@Test
	public void getPostDataEscapesXmlSpecialsInValues() {
		APMS apms = new APMS();
		apms.custodian = "a<b&c";
		// Needs no server, since the post data is built directly; < and & in the value must come
		// out as &lt; and &amp;.
		assertTrue(apms.getPostData(APMS.GET_TO_DO_LIST).contains("<web:custodian>a&lt;b&amp;c</web:custodian>"));
	}
}
