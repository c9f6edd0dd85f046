/*
 * Tests InterviewChecker end to end against two local servers that are started once for the class:
 * GreenMail over SMTPS, and the HTTP server from JobmineStub, which serves the table file. Their
 * addresses reach the program through system properties. Each test rewrites the table and
 * properties temp files and captures System.out. It then either builds checkers in this JVM or
 * launches the program as a child JVM and reads its output. The .student file carries saved state
 * from one checker to the next, so tests first run a check to set a baseline and then change the
 * table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the checker against the Jobmine stand-in (stubs/JobmineStub.java) and GreenMail over SMTPS.
 */
public class InterviewCheckerTest {

	private static final String USAGE = "Usage: java -jar InterviewChecker.jar [ options ]";
	private static final String HEADER = "Job ID\tEmployer\tJob Title\tDate\tType\tStart\tLength\tRoom\tNotes";
	private static final String ROW1 = "00123456\tNorthwind Labs\tDeveloper\t05-JAN\tIn Person\t10:00 AM\t30\tTC 2101\t&nbsp;";
	private static final String ROW2 = "00234567\tMaple Systems\tQA Analyst\t06-JAN\tPhone\t2:30 PM\t45\tTC 1208\tBring a CV";

	private static File table, props;
	private static GreenMail greenMail;
	private final File stateFile = new File(".student");
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;

	@BeforeClass
	public static void startServers() throws Exception {
		// Makes the default SSL socket factory GreenMail's dummy one, so the SMTPS connection
		// accepts the test server's certificate; this is set before any SSL socket is made.
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
		// Binding port 0 lets the OS pick an unused port, which freePort then releases for the
		// server.
		int port = freePort();
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		greenMail.start();
		// The login matches the GmailAddress and GmailPassword that writeProps writes, so
		// overriding GmailPassword with "wrong" makes the server refuse the login.
		greenMail.setUser("checker@example.com", "checker@example.com", "mailpass");
		// These hold the local GreenMail host and the port it was started on.
		System.setProperty("gmail.host", "localhost");
		System.setProperty("gmail.port", "" + port);
		table = File.createTempFile("interviews", ".tsv");
		props = File.createTempFile("properties", ".txt");
		port = freePort();
		// main returns once the HTTP server is started; it keeps serving on its own threads for
		// the whole class, accepting user "student" with password "jobminepass".
		JobmineStub.main(new String[] { "" + port, "student", "jobminepass", table.getPath() });
		// The path matches the action of the stub's login form.
		System.setProperty("jobmine.url", "http://localhost:" + port + "/psp/SS/?cmd=login");
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Before
	public void setUp() throws Exception {
		// Deleting the state file here and in tearDown keeps one test's saved state from reaching
		// the next.
		stateFile.delete();
		greenMail.purgeEmailFromAllMailboxes();
		// Tests overwrite both files, so each test starts again from two rows and the right
		// password.
		writeTable(ROW1, ROW2);
		writeProps("jobminepass");
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
		stateFile.delete();
	}

	/**
	 * The header always goes first, matching the stub's rule that line one is the header row.
	 */
	private static void writeTable(String... rows) throws Exception {
		List<String> lines = new ArrayList<String>(Arrays.asList(rows));
		lines.add(0, HEADER);
		Files.write(table.toPath(), lines);
	}

	private static void writeProps(String jobminePass) throws Exception {
		Files.write(props.toPath(), Arrays.asList("JobmineUserID=student", "JobminePassword=" + jobminePass,
				"GmailAddress=checker@example.com", "GmailPassword=mailpass", "NotifyEmailAddress=me@example.com"));
	}

	/**
	 * Arguments come in key, value pairs, for example ("JobminePassword", "wrong") gives one
	 * option; an odd count throws on override[i + 1].
	 */
	private static InterviewChecker checker(String... override) throws Exception {
		Properties options = new Properties();
		for (int i = 0; i < override.length; i += 2) {
			options.put(override[i], override[i + 1]);
		}
		return new InterviewChecker(props.getPath(), options);
	}

	private List<String> subjects() throws Exception {
		List<String> subjects = new ArrayList<String>();
		for (MimeMessage message : greenMail.getReceivedMessages()) {
			subjects.add(message.getSubject());
		}
		return subjects;
	}

	// Checks with a new checker, as a new run would, and returns what it printed.
	private String checkOnce(String... override) throws Exception {
		// Resetting first means the result holds only the output of this construction and check.
		out.reset();
		checker(override).check();
		return out.toString();
	}

	/**
	 * The child JVM uses this JVM's java and classpath; jobmine.url is passed as -D because system
	 * properties set in this JVM are not inherited. Error output is merged so ERROR lines are
	 * captured too.
	 */
	private static Process start(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-Djobmine.url=" + System.getProperty("jobmine.url"),
				"-cp", System.getProperty("java.class.path"), "InterviewChecker"));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	// Runs the program to its end and returns what it printed, then its exit code.
	private static String run(String... args) throws Exception {
		Process process = start(args);
		// This reads until the child closes its output, so run only suits commands that exit;
		// waitFor then appends the code, for example "exit 1".
		String output = new String(process.getInputStream().readAllBytes());
		return output + "exit " + process.waitFor();
	}

	@Test
	public void helpPrintsUsage() throws Exception {
		String output = run("-h");
		assertTrue(output, output.startsWith(USAGE) && output.endsWith("exit 0"));
	}

	@Test
	public void malformedCommandLinesExitWithTheirOwnMessage() throws Exception {
		// Each case holds the expected message, then the arguments; copyOfRange drops the message.
		// For example, "-ju" followed by "-jp" counts as a missing argument.
		String[][] cases = { { "ERROR: Illegal option: -x", "-x" },
				{ "ERROR: Option '-ju' requires an argument", "-ju", "-jp", "pass" },
				{ "ERROR: Duplicate option '-n'", "-n", "a@example.com", "-n", "b@example.com" },
				{ "ERROR: Illegal argument: stray", "stray" } };
		for (String[] c : cases) {
			String output = run(Arrays.copyOfRange(c, 1, c.length));
			assertTrue(output, output.contains(c[0]) && output.contains(USAGE) && output.endsWith("exit 1"));
		}
		// The output must start with the address error, so no usage text comes before it.
		String output = run("-f", "missing.txt", "-ju", "student", "-jp", "p", "-ga", "bad@", "-gp", "p",
				"-n", "me@example.com");
		assertTrue(output, output.startsWith("ERROR: Check email address format.") && output.endsWith("exit 1"));
	}

	@Test
	public void optionsReplaceFileSettings() throws Exception {
		writeProps("wrong");
		// The file holds the wrong password, so a count of 2 shows that the option replaced it.
		assertTrue(checkOnce("JobminePassword", "jobminepass").contains("Initial number of interviews: 2"));
	}

	@Test
	public void testMailOnFirstRunOnly() throws Exception {
		checker().testNotification();
		checker().testNotification();
		// The second call finds the saved state and sends nothing.
		assertEquals(Arrays.asList("Initial Test Notification"), subjects());
	}

	@Test
	public void testMailForcedByChangedFileOrMailOptions() throws Exception {
		checker().testNotification();
		// A 2000 ms step stays visible even where the file system keeps modification times to
		// whole seconds.
		props.setLastModified(props.lastModified() + 2000);
		checker().testNotification();
		checker("NotifyEmailAddress", "other@example.com").testNotification();
		assertEquals(3, subjects().size());
		try {
			checker("GmailPassword", "wrong").testNotification();
			fail("a refused login must throw");
		} catch (MessagingException expected) {
		}
	}

	@Test
	public void checkSavesBaselineForTheNextRun() throws Exception {
		assertTrue(checkOnce().contains("Initial number of interviews: 2"));
		out.reset();
		// Construction alone prints the prior count, so the saved state is read in the
		// constructor.
		checker();
		assertTrue(out.toString().contains("Prior number of interviews: 2"));
	}

	@Test
	public void singleBlankRowCountsNoInterviews() throws Exception {
		// One row of nine empty cells counts as zero interviews, not one.
		writeTable("&nbsp;\t&nbsp;\t&nbsp;\t&nbsp;\t&nbsp;\t&nbsp;\t&nbsp;\t&nbsp;\t&nbsp;");
		assertTrue(checkOnce().contains("Initial number of interviews: 0"));
	}

	@Test
	public void wrongJobminePasswordSavesNoBaseline() throws Exception {
		assertTrue(checkOnce("JobminePassword", "wrong").contains("Failed to access Main page. Will retry later."));
		assertFalse(stateFile.exists());
	}

	@Test
	public void addedInterviewIsMailed() throws Exception {
		checkOnce();
		writeTable(ROW1, ROW2, ROW2.replace("00234567", "00345678"));
		assertTrue(checkOnce().contains("Interviews changed from 2 to 3."));
		assertEquals(Arrays.asList("Interview change occurred"), subjects());
		// The third check sees the table it saved last time, and no second mail arrives.
		assertTrue(checkOnce().contains("No changes or no significant changes."));
	}

	@Test
	public void onlySignificantChangesAreMailed() throws Exception {
		checkOnce();
		// A changed start time alone is not reported.
		writeTable(ROW1.replace("10:00 AM", "11:00 AM"), ROW2);
		assertTrue(checkOnce().contains("No changes or no significant changes."));
		writeTable(ROW1.replace("TC 2101", "&nbsp;"), ROW2);
		assertTrue(checkOnce().contains("Interviews changed from 2 to 2."));
		// Same cells in swapped order are reported again, so row order counts as a change; two
		// mails in all.
		writeTable(ROW2, ROW1.replace("TC 2101", "&nbsp;"));
		assertTrue(checkOnce().contains("Interviews changed from 2 to 2."));
		assertEquals(2, subjects().size());
	}

	@Test
	public void failedChangeMailIsReportedAgain() throws Exception {
		checkOnce();
		writeTable(ROW1);
		InterviewChecker checker = checker("GmailPassword", "wrong");
		checker.check();
		checker.check();
		// Pieces minus one gives the number of times the message was printed; the mail failed, so
		// the second check reports the same change again.
		assertEquals(2, out.toString().split("Interviews changed from 2 to 1.").length - 1);
	}

	@Test(timeout = 60000)
	public void mainChecksWhileOpenElseWaits() throws Exception {
		checker().testNotification(); // the run below then needs no test mail
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("America/Toronto"));
		// untilOpen returns 0 when the site is open, which decides which line the child should
		// print.
		boolean open = InterviewChecker.untilOpen(now.get(Calendar.DAY_OF_WEEK),
				now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)) == 0;
		Process process = start("-f", props.getPath());
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String expected = open ? "Check successful. Initial number of interviews: 2" : "JobMine is asleep.";
			String line;
			// Lines are read until the expected prefix or end of output; the test timeout bounds
			// this because the program keeps running.
			while ((line = reader.readLine()) != null && !line.startsWith(expected)) {
			}
			assertTrue(expected, line != null);
		} finally {
			process.destroy();
		}
	}

	@Test
	public void opensAt2PastOpenHourAndWaitsOverNight() {
		// Results are minutes until open: Tuesday 6:30 gives 32, so it opens at 7:02; Saturday
		// 7:01 gives 1.
		assertEquals(32, InterviewChecker.untilOpen(Calendar.TUESDAY, 6, 30));
		assertEquals(32, InterviewChecker.untilOpen(Calendar.WEDNESDAY, 7, 30));
		assertEquals(1, InterviewChecker.untilOpen(Calendar.SATURDAY, 7, 1));
		assertEquals(0, InterviewChecker.untilOpen(Calendar.THURSDAY, 7, 2));
		// Monday 23:58 gives 2 minutes to midnight plus 422 to 7:02, which is 424; Tuesday 23:59
		// gives 1 plus 482, so Wednesday opens at 8:02.
		assertEquals(424, InterviewChecker.untilOpen(Calendar.MONDAY, 23, 58));
		assertEquals(483, InterviewChecker.untilOpen(Calendar.TUESDAY, 23, 59));
		// Friday late night and early Sunday and Monday morning return 0, so the site counts as
		// open then.
		assertEquals(0, InterviewChecker.untilOpen(Calendar.FRIDAY, 23, 57));
		assertEquals(0, InterviewChecker.untilOpen(Calendar.SUNDAY, 3, 0));
		assertEquals(0, InterviewChecker.untilOpen(Calendar.MONDAY, 3, 0));
	}
}
