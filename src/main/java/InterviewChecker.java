/*
 * Logs into the job site with HtmlUnit, reads its interviews table, and emails a notice through
 * Notifier when the table changes in a way shouldNotify counts as significant. main parses the
 * options and builds one InterviewChecker, whose constructor merges command-line values over the
 * properties file, prompts for anything missing and loads saved state. main then sends a test
 * email if needed and loops forever. While untilOpen reports the site open in Toronto time, it
 * calls check every ten minutes; otherwise it drops the session and sleeps until opening. The last
 * accepted table and the notifier-validation flag persist between runs in a per-user state file,
 * which saveState writes and init reads in the same order.
 */
import com.gargoylesoftware.htmlunit.ThreadedRefreshHandler;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlTable;
import com.gargoylesoftware.htmlunit.html.HtmlTableCell;
import com.gargoylesoftware.htmlunit.html.HtmlTableRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.LogManager;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

public class InterviewChecker {

	// Time format and calendar for the time in Waterloo.
	private static final SimpleDateFormat df = new SimpleDateFormat("H:m");
	static {
		// The Toronto zone ID gives Waterloo local time. main reads day, hour and minute from this
		// formatter's own calendar, so this zone drives untilOpen; the H:m pattern prints 7:05 as
		// 7:5.
		df.setTimeZone(TimeZone.getTimeZone("America/Toronto"));
	}

	// Name of the file containing keys to access user information
	private static final String PROPERTIES_FILENAME = "properties.txt";
	// Property names in the properties file
	private static final String JOBMINE_USER_KEY = "JobmineUserID";
	private static final String JOBMINE_PASS_KEY = "JobminePassword";
	private static final String GMAIL_USER_KEY = "GmailAddress";
	private static final String GMAIL_PASS_KEY = "GmailPassword";
	private static final String NOTIFY_EMAIL_KEY = "NotifyEmailAddress";

	// Possible options when running from command-line.
	private static final String helpOpt = "-h";
	private static final String propertiesFileOpt = "-f";
	private static final String jobmineUserOpt = "-ju";
	private static final String jobminePassOpt = "-jp";
	private static final String gmailAddressOpt = "-ga";
	private static final String gmailPassOpt = "-gp";
	private static final String notifyAddressOpt = "-n";

	// Used for storing state between instances of the program running.
	private final long lastModified;
	/**
	 * Set only after a test email succeeds while sendTest is false; it is stored in the state file
	 * and reset when the properties file's timestamp differs.
	 */
	private boolean validNotifier;
	/**
	 * sendTest forces a test email this run and stops validNotifier being set; firstCheck limits
	 * the console messages to the first successful check.
	 */
	private boolean sendTest, firstCheck;
	/**
	 * Set in init before any call to saveState, which writes to it.
	 */
	private File objectFile;
	// Used to store the interviews table from the web page
	private String[][] savedTable = null;

	// Values read from the properties file
	private String jobmineUser, jobminePass;
	// Class to send an email from the Gmail server
	private Notifier notifier;

	/**
	 * A non-null page means a logged-in session that check reuses; clear resets it to null to
	 * force a fresh login.
	 */
	private HtmlPage resp = null;

	/**
	 * Command-line values are merged over the file before readProps, so prompts ask only for what
	 * neither source gave; init then requires all five keys.
	 */
	InterviewChecker(String propertiesFilename, Properties override)
			throws IOException, AddressException, ClassNotFoundException {
		sendTest = false;
		validNotifier = false;
		firstCheck = true;
		File propertiesFile = new File(propertiesFilename);
		// The properties file's timestamp (0 if the file does not exist) is saved with the state,
		// so editing the file invalidates the stored notifier check.
		lastModified = propertiesFile.lastModified();
		Properties props = getProps(propertiesFile);
		if (!override.isEmpty()) {
			// If command-line includes gmail user, pass, or recipient always
			// test the notifier.
			if (override.containsKey(GMAIL_USER_KEY)
					|| override.containsKey(GMAIL_PASS_KEY)
					|| override.containsKey(NOTIFY_EMAIL_KEY)) {
				sendTest = true;
			}
			props.putAll(override); // overrides props file
		}
		readProps(props); // asks for any missing properties, if not command-line
		init(props);
	}

	// Open the properties and create the Notifier
	private void init(Properties props) throws IOException, AddressException,
			ClassNotFoundException {
		// getProp throws IOException for any absent key; main reports it and exits.
		jobmineUser = getProp(props, JOBMINE_USER_KEY);
		jobminePass = getProp(props, JOBMINE_PASS_KEY);
		String gmailUser = getProp(props, GMAIL_USER_KEY);
		String gmailPass = getProp(props, GMAIL_PASS_KEY);
		String notifyEmail = getProp(props, NOTIFY_EMAIL_KEY);

		// A malformed address raises AddressException here, which main handles separately.
		notifier = new Notifier(gmailUser, gmailPass, notifyEmail);
		// Try to read state from file
		objectFile = new File("." + jobmineUser);
		if (objectFile.exists()) {
			FileInputStream in = new FileInputStream(objectFile);
			ObjectInputStream ois = new ObjectInputStream(in);
			try {
				// The read order must match saveState: long, boolean, table.
				long readModified = ois.readLong();
				validNotifier = ois.readBoolean();
				savedTable = (String[][]) ois.readObject();
				// A properties file edited since the save may hold different credentials, so the
				// notifier must be tested again.
				if (lastModified != readModified) {
					validNotifier = false;
				}
				if (savedTable != null) {
					System.out.println("Prior number of interviews: "
							+ numberOfInterviews(savedTable));
				}
			} catch (Exception e) {
				// A damaged state file is read as no state at all.
				System.out.println("Unable to read saved state.");
				validNotifier = false;
				savedTable = null;
			}
			ois.close();
		}
	}

	// Read properties file
	private static Properties getProps(File file) throws IOException {
		Properties props = new Properties();
		// A missing properties file yields empty Properties, and readProps then prompts for every
		// value.
		try (FileInputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (FileNotFoundException e) {
		}
		return props;
	}

	// Get the value of the property named 'key' in 'props'
	private String getProp(Properties props, String key) throws IOException {
		if (props.containsKey(key)) {
			return props.getProperty(key);
		} else {
			throw new IOException("Missing '" + key + "' property.");
		}
	}

	/**
	 * Prompts on the console for each value that is absent or equals the literal in its check.
	 * Prompting for a new user always asks for a new password too, even if the file holds one. Any
	 * prompt for Gmail details or the notify address sets sendTest, so the new values get a test
	 * email.
	 */
	private void readProps(Properties props) {
		// Prompt for any missings props.
		if (!props.containsKey(JOBMINE_USER_KEY)
				|| props.get(JOBMINE_USER_KEY).equals("myWatIAMUserID")) {
			System.out.print("Enter Jobmine user: ");
			props.put(JOBMINE_USER_KEY, System.console().readLine());
			System.out
					.print("Enter password for Jobmine user "
							+ props.getProperty(JOBMINE_USER_KEY) + ": ");
			props.put(JOBMINE_PASS_KEY, new String(System.console()
					.readPassword()));
		} else if (!props.containsKey(JOBMINE_PASS_KEY)) {
			System.out.print("Enter password for Jobmine user "
					+ props.getProperty(JOBMINE_USER_KEY) + ": ");
			props.put(JOBMINE_PASS_KEY, new String(System.console()
					.readPassword()));
		}
		if (!props.containsKey(GMAIL_USER_KEY)
				|| props.get(GMAIL_USER_KEY).equals("gAccount@gmail.com")) {
			System.out.print("Enter Gmail address: ");
			props.put(GMAIL_USER_KEY, System.console().readLine());
			System.out.print("Enter password for Gmail address "
					+ props.getProperty(GMAIL_USER_KEY) + ": ");
			props.put(GMAIL_PASS_KEY,
					new String(System.console().readPassword()));
			sendTest = true;
		} else if (!props.containsKey(GMAIL_PASS_KEY)) {
			System.out.print("Enter password for Gmail address "
					+ props.getProperty(GMAIL_USER_KEY) + ": ");
			props.put(GMAIL_PASS_KEY,
					new String(System.console().readPassword()));
			sendTest = true;
		}
		if (!props.containsKey(NOTIFY_EMAIL_KEY)
				|| props.get(NOTIFY_EMAIL_KEY).equals("sendHere@example.com")) {
			System.out.print("Enter email address to notify: ");
			props.put(NOTIFY_EMAIL_KEY, System.console().readLine());
			sendTest = true;
		}
	}

	/**
	 * Row 0 is the header, so the count is rows minus one. The exception is a single data row
	 * whose second cell is one space, which counts as zero: 4 rows give 3, while a header plus
	 * such a row gives 0.
	 */
	private static int numberOfInterviews(String[][] rows) {
		return (rows.length == 2 && (rows[1][1].equals(" "))) ? 0 : rows.length - 1;
	}

	// Checks if there has been a change in the interview table since saved.
	// Filters out changes that are not important, e.g. interview times.
	private boolean shouldNotify(String[][] current) {
		// Both tables need at least two rows and eight columns. A differing second cell in the
		// first data row counts as a change even when the row counts match.
		if (!savedTable[1][1].equals(current[1][1])) {
			// First interview row has changed
			return true;
		}
		if (savedTable.length != current.length) {
			// Number of interviews has changed.
			return true;
		}
		// Column 7 going from filled to blank is significant.
		for (int i = 1; i < savedTable.length; ++i) {
			// Row counts are equal here, so current[i] exists for every i. A cell of length 1 is
			// treated as blank: a filled value becoming ' ' triggers a notice, but blank becoming
			// filled does not.
			if (savedTable[i][7].length() != 1
					&& current[i][7].length() == 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Releases the page and closes the client's windows; the null makes the next check log in
	 * again. Called after any failure and whenever the site is closed.
	 */
	public void clear() {
		if (resp != null) {
			resp.cleanUp();
			resp.getWebClient().closeAllWindows();
			resp = null;
		}
	}

	/**
	 * Overwrites the state file with the timestamp, the validation flag and the table, in the
	 * order init reads them. A failure is only printed, so checking continues with the state
	 * unsaved.
	 */
	private void saveState() {
		try (FileOutputStream os = new FileOutputStream(objectFile)) {
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeLong(lastModified);
			oos.writeBoolean(validNotifier);
			oos.writeObject(savedTable);
			oos.flush();
			oos.close();
		} catch (IOException e) {
			System.out.println("Unable to save new state.");
			e.printStackTrace();
		}
	}

	/**
	 * Logs in only when no session is held, then always clicks Interviews again so a reused
	 * session sees a fresh table. A failure in either phase clears the session, so the next call
	 * starts with a new login.
	 */
	public void check() {
		boolean success = (resp != null);
		if (!success) {
			try {
				WebClient client = new WebClient();
				client.setCssEnabled(false);
				client.setJavaScriptEnabled(false);
				client.setRefreshHandler(new ThreadedRefreshHandler());
				// The login URL can be overridden with the jobmine.url system property.
				resp = client
						.getPage(System.getProperty("jobmine.url",
								"https://jobmine.ccol.uwaterloo.ca/psp/SS/?cmd=login"));
				// The field names userid, pwd and submit must match the page; a missing one throws
				// and lands in the catch below.
				HtmlForm form = resp.getFormByName("login");
				form.getInputByName("userid").setValueAttribute(jobmineUser);
				form.getInputByName("pwd").setValueAttribute(jobminePass);
				resp = form.getInputByName("submit").click();
				resp = resp.getAnchorByText("Interviews").click();
				success = true;
			} catch (Exception e) {
				System.out
						.println("Failed to access Main page. Will retry later.");
				System.out
						.println("Your credentials may be invalid. Verify properties.");
				e.printStackTrace();
				clear();
			}
		}
		if (success) {
			try {
				resp = resp.getAnchorByText("Interviews").click();
				// The table is found in the TargetContent frame as the table that encloses the Job
				// ID header link.
				HtmlTable table = (HtmlTable) ((HtmlPage) resp.getFrameByName(
						"TargetContent").getEnclosedPage())
						.getAnchorByText("Job ID").getEnclosingElement("table");
				// The column count comes from the header row. Each cell's text is copied, so the
				// table can be compared and serialized without the page.
				String[][] current = new String[table.getRowCount()][table
						.getRow(0).getCells().size()];
				int i = 0;
				for (HtmlTableRow row : table.getRows()) {
					int j = 0;
					for (HtmlTableCell cell : row.getCells()) {
						current[i][j] = cell.asText();
						j++;
					}
					i++;
				}
				if (firstCheck) {
					System.out.print("Check successful. ");
				}
				// With no saved table there is nothing to compare, so the first read becomes the
				// baseline and no notice is sent.
				if (savedTable == null) {
					// First successful read of Interviews
					savedTable = current;
					System.out.println("Initial number of interviews: "
							+ numberOfInterviews(savedTable));
					// Save the starting state.
					saveState();
				} else if (shouldNotify(current)) {
					int before = numberOfInterviews(savedTable);
					int after = numberOfInterviews(current);
					System.out.println("Interviews changed from " + before
							+ " to " + after + ".");
					try {
						notifier.send("Interview change occurred",
								"Check Jobmine. You may need to book a time slot.");
						// savedTable is replaced only after the email is sent. If sending fails
						// the old table stays, and the same change is reported again on the next
						// check.
						savedTable = current;
						saveState();
					} catch (MessagingException e) {
						// Try again later.
						System.out.println("Unable to send notification:");
						e.printStackTrace();
					}
				} else if (firstCheck) {
					System.out.println("No changes or no significant changes.");
				}
				if (firstCheck) {
					System.out
							.println("Will continue to check every 10 minutes, "
									+ "silently unless there is a change to report.");
					firstCheck = false;
				}
			} catch (Exception e) {
				System.out
						.println("Failed to read Interview count. Will retry later.");
				e.printStackTrace();
				clear();
			}
		}
	}

	/**
	 * Sends a test email when sendTest is set or no validation is stored. Success marks the
	 * notifier valid only when sendTest is false, so command-line or prompted credentials are
	 * tested again on the next run. A MessagingException skips saveState and reaches main, which
	 * exits.
	 */
	void testNotification() throws MessagingException {
		if (sendTest || !validNotifier) {
			System.out.println("Sending initial test notification...");
			notifier.send("Initial Test Notification", "This is a test.");
			if (!sendTest) {
				validNotifier = true;
			}
			saveState();
			System.out
					.println("Test notification was successful if you received an email.");
		}
	}

	// Returns the minutes until JobMine opens in Waterloo time, or 0 if it
	// is open now.
	static int untilOpen(int d, int h, int m) {
		// Tuesday to Saturday before opening, which is 7:02, or 8:02 on Wednesday. Tuesday 5:30
		// gives 60*2 + (2-30) = 92 minutes, while 7:10 gives -8, which clamps to 0. A later hour
		// falls out of this switch into the next.
		switch (d) {
		case Calendar.TUESDAY:
		case Calendar.WEDNESDAY:
		case Calendar.THURSDAY:
		case Calendar.FRIDAY:
		case Calendar.SATURDAY: {
			int openHour = (d == Calendar.WEDNESDAY ? 8 : 7);
			if (h <= openHour) {
				int r = 60 * (openHour - h) + (2 - m);
				return r > 0 ? r : 0;
			}
		}
		}
		switch (d) {
		case Calendar.MONDAY:
		case Calendar.TUESDAY:
		case Calendar.WEDNESDAY:
		case Calendar.THURSDAY:
		case Calendar.FRIDAY:
			// Monday to Friday at 23:58 or 23:59, waits past midnight to the next day's 7:02, or
			// 8:02 after Tuesday. Monday 23:58 gives 420 + 4 = 424 minutes. Every other time,
			// including all of Sunday, returns 0.
			if (h == 23 && m > 57) {
				int openHour = (d == Calendar.TUESDAY ? 8 : 7);
				return 60 * openHour + (62 - m);
			}
		}
		return 0; // Open
	}

	private static void printHelp() {
		System.out.println("Usage: java -jar InterviewChecker.jar [ options ]");
		System.out.println();
		System.out.println("Options:");
		System.out
				.println("Command line options take precedence over properties in the properties file.");
		System.out.println("You will be prompted for missing information.");
		System.out.println();
		System.out.println("    -h               Display this message");
		System.out.println("    -f  < file>       Defaults to "
				+ PROPERTIES_FILENAME);
		System.out.println("    -ju <user>       UWDir user");
		System.out.println("    -jp <pass>       UWDir password");
		System.out
				.println("    -ga <address>    Gmail sender, example: gAccount@gmail.com");
		System.out.println("    -gp <pass>       Gmail password");
		System.out
				.println("    -n  <address>    Notify email, example: sendHere@example.com");
		System.out.flush();
	}

	public static void main(String[] args) {
		InterviewChecker checker = null;
		String propertiesFilename = PROPERTIES_FILENAME;
		// Maps each credential option to its property key. -f is absent, so it sets the file name
		// but is never copied into the overrides.
		HashMap<String, String> optProp = new HashMap<String,String>(5);
		optProp.put(jobmineUserOpt, JOBMINE_USER_KEY);
		optProp.put(jobminePassOpt, JOBMINE_PASS_KEY);
		optProp.put(gmailAddressOpt, GMAIL_USER_KEY);
		optProp.put(gmailPassOpt, GMAIL_PASS_KEY);
		optProp.put(notifyAddressOpt, NOTIFY_EMAIL_KEY);
		// Lists every legal value-taking option; a null value means the option has not been seen
		// yet, which is how duplicates are caught.
		HashMap<String,String> optArgs = new HashMap<String,String>();
		optArgs.put(propertiesFileOpt, null);
		optArgs.put(jobmineUserOpt, null);
		optArgs.put(jobminePassOpt, null);
		optArgs.put(gmailAddressOpt, null);
		optArgs.put(gmailPassOpt, null);
		optArgs.put(notifyAddressOpt, null);
		// Parse command-line arguments
		try {
			// Properties from the options
			Properties options = new Properties();
			// Each option needs a following value that does not start with '-'. '-ju abc -f
			// my.txt' fills two entries, while '-ju -f' or a repeated -ju throws.
			for (int i = 0; i < args.length; ++i) {
				if (args[i].equals(helpOpt)) {
					printHelp();
					System.exit(0);
				} else if (args[i].startsWith("-")) {
					// option expected and found
					if (!optArgs.containsKey(args[i])) { // illegal argument
						throw new IllegalArgumentException(
								"Illegal option: " + args[i]);
					} else if (i + 1 >= args.length
							|| args[i + 1].startsWith("-")) { // malformed
						throw new IllegalArgumentException("Option '" + args[i]
								+ "' requires an argument");
					} else if (optArgs.get(args[i]) != null) { // illegal duplicate
						throw new IllegalArgumentException("Duplicate option '"
								+ args[i] + "'");
					} else {
						// correct instance of an option
						optArgs.put(args[i],args[i+1]);
						++i; // skip the option arg
					}
				} else { // something that was not an option was given
					throw new IllegalArgumentException("Illegal argument: "
							+ args[i]);
				}
			}
			if (optArgs.get(propertiesFileOpt) != null) {
				propertiesFilename = optArgs.get(propertiesFileOpt);
			}
			// Only options actually given become overrides, keyed by property name.
			for (Map.Entry<String,String> optArg : optArgs.entrySet()) {
				if (optArg.getValue() != null && optProp.get(optArg.getKey()) != null) {
					options.put(optProp.get(optArg.getKey()), optArg.getValue());
				}
			}
			checker = new InterviewChecker(propertiesFilename, options);
			LogManager.getLogManager().reset(); // stop logging to console
		} catch (IllegalArgumentException e) {
			System.err.println("ERROR: " + e.getMessage());
			printHelp();
			System.exit(1);
		} catch (AddressException e) {
			System.err.println("ERROR: Check email address format.");
			System.err.println(e);
			System.exit(1);
		} catch (Exception e) {
			System.err.println("ERROR: " + e);
			e.printStackTrace(System.err);
			System.exit(1);
		}
		try {
			// checker is non-null here, because every failure above exits.
			checker.testNotification();
		} catch (MessagingException e) {
			System.err
					.println("ERROR: Test notification failed. Verify credentials.");
			System.exit(1);
		}
		boolean neverTried = true;
		// Fields are read through the formatter's calendar, so they are in Toronto time.
		Calendar calendar = df.getCalendar();
		while (true) { // check repeatedly
			calendar.setTimeInMillis(System.currentTimeMillis());
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int wait = untilOpen(dayOfWeek,hour,minute);
			// A zero wait means open: check, then sleep ten minutes. Otherwise drop the session
			// and sleep exactly until opening, after which the loop recomputes.
			if (wait == 0) {
				if (neverTried) {
					System.out.println("Checking now...");
					neverTried = false;
				}
				checker.check();
				// Wait 10 minutes to check again
				try {
					Thread.sleep(10L * 60 * 1000);
				} catch (Exception e) {
					// An interrupted sleep ends the program.
					System.exit(0);
				}
			} else { // JobMine is closed
				if (neverTried) {
					System.out.println("Time in Waterloo is "
							+ df.format(calendar.getTime()) + ".");
					System.out
							.println("JobMine is asleep. Will check when JobMine wakes up.");
				}
				checker.clear();
				try {
					Thread.sleep(60000L * wait);
				} catch (Exception e) {
					System.exit(0);
				}
			}
		}
	}
}
