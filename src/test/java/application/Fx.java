package application;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/**
 * Test helpers: the headless JavaFX toolkit, alerts, waiting, and files of random bytes.
 */
public final class Fx {

	static {
		Platform.startup(() -> { });
		Platform.setImplicitExit(false);
	}

	public static <T> T call(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<>(callable);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	/** Waits for an alert, presses its OK button and returns its header and text */
	public static String closeAlert() throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			String text = call(() -> {
				for (Window window : Window.getWindows())
					if (window.getScene().getRoot() instanceof DialogPane) {
						DialogPane pane = (DialogPane) window.getScene().getRoot();
						((Button) pane.lookupButton(ButtonType.OK)).fire();
						return pane.getHeaderText() + ": " + pane.getContentText();
					}
				return null;
			});
			if (text != null)
				return text;
		}
		throw new AssertionError("no alert");
	}

	/** Waits until the condition, checked on the JavaFX thread, holds */
	public static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !call(condition::getAsBoolean); i++)
			Thread.sleep(100);
		assertTrue(call(condition::getAsBoolean));
	}

	public static Path file(Path folder, String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		return Files.write(folder.resolve(name), bytes);
	}
}
