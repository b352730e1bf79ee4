/*
 * Reads the server, credentials, remote folder and slide files from the command line, builds one
 * progress row for the whole slide followed by one per file, and shows them in a grid bound to
 * each row's JavaFX properties. The upload runs on a daemon thread: upload() logs in, opens an
 * upload id, sends the files in argument order while feeding both the file's row and the slide
 * row, and then checks the result on the server. On success the JavaFX thread enables the
 * integrity check button and runs an unforced check; a failure marks every row not yet Done as
 * Failed. The rows list and duration are shared by the upload thread and the later integrity
 * check.
 */
package application;

import com.pathomation.Core;
import com.pathomation.PMA;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import transfer.FileUpload;
import transfer.UploadModel;
import transfer.UploadUtility;
import trust.SystemTrust;
import ui.ThumbnailIntegrityCheck;
import utilities.Utils;

/**
 * Uploads a slide and its files to a slide server, showing the progress of the whole slide and
 * of each file, verifies the upload and then runs the integrity check.
 * Arguments: server URL, user, password, remote folder, the slide file, its other files.
 */
public class Main extends Application {

	/**
	 * Other classes log their failures through this logger too; the static block below adds a file
	 * handler to it.
	 */
	public static Logger logger = Logger.getLogger("transfer");
	/**
	 * Groups thousands, e.g. 1234567 becomes 1,234,567 where the grouping separator is a comma;
	 * slide sizes are shown with it.
	 */
	public static DecimalFormat df = new DecimalFormat("#,###");

	static {
		try {
			// Appends to the file named by the system property transfer.log, or transfer.log in
			// the working directory; true keeps the entries of earlier runs.
			FileHandler fileHandler = new FileHandler(System.getProperty("transfer.log", "transfer.log"), true);
			fileHandler.setFormatter(new SimpleFormatter());
			logger.addHandler(fileHandler);
		} catch (IOException e) {
			// On failure the logger keeps only its default handlers, so runs go on without a log
			// file.
			e.printStackTrace();
		}
	}

	private String server;
	private String userName;
	private String password;
	private String folder;
	/**
	 * Absolute paths in argument order; the first is the slide file, which names the slide row and
	 * is the one the integrity check compares.
	 */
	private final List<File> files = new ArrayList<>();
	// the slide as a whole first, then each file
	final List<FileUpload> rows = new ArrayList<>();
	/**
	 * Set by upload() only after the server check succeeds, as hh:mm:ss, and handed to the
	 * integrity check as the transfer duration.
	 */
	private String duration;
	/**
	 * Disabled until the upload succeeds, so a forced check cannot start before the files are on
	 * the server.
	 */
	private final Button integrityCheckButton = new Button("Integrity check");

	public static void main(String[] args) {
		// Four settings plus at least the slide file; load() needs a fifth argument for
		// files.get(0).
		if (args.length < 5) {
			System.out.println("Usage: Main SERVER_URL USER PASSWORD REMOTE_FOLDER SLIDE_FILE [OTHER_FILES...]");
			System.exit(1);
		}
		try {
			// A failure here is logged and the window still opens.
			SystemTrust.enable();
		} catch (Exception e) {
			log(e);
		}
		launch(args);
	}

	/**
	 * Takes the arguments and makes one row for the whole slide, then one for each file
	 */
	void load(List<String> args) {
		server = args.get(0);
		userName = args.get(1);
		password = args.get(2);
		folder = args.get(3);
		// Every argument from the fifth on is a file, kept as an absolute path.
		for (String file : args.subList(4, args.size()))
			files.add(new File(file).getAbsoluteFile());
		// The slide row takes the first file's local and remote paths but the sum of all file
		// lengths, e.g. 300,000 and 5,000 bytes give 305,000, so its progress covers the whole
		// upload.
		rows.add(new FileUpload(files.get(0).getPath(), PMA.join(folder, files.get(0).getName()),
				files.stream().mapToLong(File::length).sum()));
		for (File file : files)
			rows.add(new FileUpload(file.getPath(), PMA.join(folder, file.getName()), file.length()));
	}

	@Override
	public void start(Stage stage) {
		// getRaw() hands over the arguments unparsed, in the same order as main's args.
		load(getParameters().getRaw());

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(5);
		// Grid row i shows rows.get(i); row 0 is labelled with the slide name, the others with
		// their own file name.
		for (int i = 0; i < rows.size(); i++) {
			FileUpload row = rows.get(i);
			ProgressBar progressBar = new ProgressBar();
			// FileUpload sets these bound properties only through Platform.runLater, so the upload
			// thread never touches the controls itself.
			progressBar.progressProperty().bind(row.progressProperty());
			Label speed = new Label();
			speed.textProperty().bind(row.speedAndRemainingTimeProperty());
			Label message = new Label();
			message.textProperty().bind(row.messageProperty());
			grid.addRow(i, new Label(i == 0 ? "Slide " + files.get(0).getName() : new File(row.getFileNameLocal()).getName()), progressBar, speed, message);
		}
		integrityCheckButton.setDisable(true);
		integrityCheckButton.setOnAction(e -> integrityCheck(stage, true));
		VBox root = new VBox(10, grid, integrityCheckButton);
		root.setPadding(new Insets(10));
		stage.setTitle("Slide transfer");
		// Height grows 30 pixels per row over a base of 60, e.g. a slide with two files has three
		// rows and a height of 150.
		stage.setScene(new Scene(root, 800, 60 + 30 * rows.size()));
		stage.show();

		// Runs off the JavaFX thread so the window stays responsive; only on success does it go
		// back to that thread to enable the button and run the unforced check.
		Thread uploadThread = new Thread(() -> {
			if (upload())
				Platform.runLater(() -> {
					integrityCheckButton.setDisable(false);
					integrityCheck(stage, false);
				});
		});
		// Daemon, so the JVM can exit while an upload is still running.
		uploadThread.setDaemon(true);
		uploadThread.start();
	}

	/**
	 * Logs in, uploads every file into the remote folder and verifies the upload; the rows end
	 * with "Done", or "Failed" where a step fails
	 */
	boolean upload() {
		long start = System.currentTimeMillis();
		// A null session id means the login was refused, e.g. a wrong password; no row is Done
		// yet, so failed() marks them all Failed.
		String sessionId = Core.connect(server, userName, password);
		if (sessionId == null)
			return failed("Login to " + server + " failed");
		// Hands server, session, credentials and folder to UploadUtility before any of its upload
		// calls.
		UploadUtility.initializeStaticValues(server, sessionId, userName, password, folder);
		// The number of files in this upload, e.g. 2 for a slide and one companion file.
		UploadUtility.uploadFilesSize = files.size();
		rows.forEach(row -> row.executeUpdateMessage("Running..."));

		List<String> remotePaths = new ArrayList<>();
		// The request lists only the files' remote paths, skipping row 0, whose path repeats the
		// first file's.
		for (FileUpload row : rows.subList(1, rows.size()))
			remotePaths.add(row.getRemotePath());
		String uploadId = UploadUtility.generateUploadID(new UploadModel(folder, remotePaths));
		if (uploadId == null)
			return failed("No upload id from " + server);

		try {
			// File i belongs to row i + 1, since row 0 is the whole slide; each call gets the
			// file's own row and the slide row so both advance.
			for (int i = 0; i < files.size(); i++) {
				FileUpload row = rows.get(i + 1);
				if (!UploadUtility.uploadFile(uploadId, files.get(i), row.getRemotePath(), null, row, rows.get(0), null))
					return failed("Upload of " + files.get(i) + " failed");
				// Marking Done at once lets failed() leave finished files as Done when a later
				// file fails.
				row.executeUpdateMessage("Done");
			}
		} catch (Exception e) {
			// Any exception from a file upload is logged with its stack trace and ends the run
			// like a false result.
			log(e);
			return failed("Upload failed");
		}
		// The check asks about the slide's remote path, the same one the integrity check opens
		// later.
		if (!UploadUtility.checkUploadFile(uploadId, rows.get(0).getRemotePath()))
			return failed("Check of upload " + uploadId + " failed");
		// Whole seconds from before the login until now, e.g. 3,725,000 ms gives 3725 s, shown as
		// 01:02:05.
		duration = Utils.timeConversion((int) ((System.currentTimeMillis() - start) / 1000));
		rows.get(0).executeUpdateMessage("Done");
		return true;
	}

	private boolean failed(String reason) {
		logger.severe(reason);
		// Compares by message, so rows already Done keep it and every other row, the slide row
		// included, shows Failed.
		rows.stream().filter(row -> !"Done".equals(row.getMessage())).forEach(row -> row.executeUpdateMessage("Failed"));
		return false;
	}

	/**
	 * Compares the slide on this computer with the uploaded one; forced, the window shows even
	 * when the fingerprints match
	 */
	void integrityCheck(Stage stage, Boolean force) {
		// The local side gets a new session from Core.getPmaCoreLiteURL() without credentials; the
		// server side reuses the session the upload logged in with.
		new ThumbnailIntegrityCheck(files.get(0).getPath(), rows.get(0).getRemotePath(), Core.connect(Core.getPmaCoreLiteURL(), null, null),
				UploadUtility.sessionId, "Upload", duration, force).start(stage);
	}

	private static void log(Exception e) {
		StringWriter errors = new StringWriter();
		// The whole stack trace goes into one severe record, unlike the message-only records from
		// failed().
		e.printStackTrace(new PrintWriter(errors));
		logger.severe(errors.toString());
	}
}
