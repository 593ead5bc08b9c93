/*
 * Runs the file integration through the Launcher on the example configuration, with its folders
 * moved into a temporary directory. Each test follows files from incoming through processing to
 * done or error. Recorder stores what the handler receives in a static queue, and Refuser throws
 * on every item. The tests cover line mode, file mode, a refused file, an entry that cannot be
 * moved, and start-up failing when folders are missing and createdirectories is false.
 */
package com.elnovio.integration.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gw.api.integration.inbound.work.Handler;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileIntegrationTest {

  public static class Recorder implements Handler {
    /**
     * The field is static because the launcher creates the handler by class name through its
     * no-argument constructor, so the test never holds the instance; clear() empties it before
     * each test.
     */
    static final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

    @Override
    public void process(Object data) {
      received.add(data);
    }
  }

  public static class Refuser implements Handler {
    @Override
    public void process(Object data) {
      // Every item fails, so the tests can watch the error path.
      throw new IllegalStateException("refused " + data);
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void clear() {
    Recorder.received.clear();
  }

  /** The example configuration, on folders of the test's own and with the given handler. */
  private Properties example(String mode, Class<?> handler) throws Exception {
    Properties config = new Properties();
    try (Reader in = Files.newBufferedReader(Paths.get("examples/file.properties"))) {
      config.load(in);
    }
    // The four folder keys are overridden so that each test works in its own temporary folders.
    for (String dir : Arrays.asList("incoming", "processing", "error", "done")) {
      config.setProperty(dir, tmp.getRoot().toPath().resolve(dir).toString());
    }
    config.setProperty("processingmode", mode);
    config.setProperty("handler", handler.getName());
    return config;
  }

  private Path drop(String name, String text) throws Exception {
    // The file is written outside incoming and then moved there, so it shows up in incoming with
    // its whole content rather than while it is still being written.
    Path file = tmp.newFile(name).toPath();
    Files.write(file, text.getBytes("UTF-8"));
    return Files.move(file, tmp.getRoot().toPath().resolve("incoming").resolve(name));
  }

  /**
   * Polls every 100 ms for up to 30 seconds; fail throws, which ends the loop.
   */
  static void await(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      Thread.sleep(100);
    }
  }

  private Path folder(String name) {
    return tmp.getRoot().toPath().resolve(name);
  }

  @Test
  public void eachLineReachesTheHandlerAndTheFileEndsInDone() throws Exception {
    try (Launcher launcher = Launcher.start(example("line", Recorder.class))) {
      drop("lines.txt", "first\nsecond\n");
      // In line mode each line arrives without its newline, so "first\nsecond\n" gives two items.
      assertEquals("first", Recorder.received.poll(30, TimeUnit.SECONDS));
      assertEquals("second", Recorder.received.poll(30, TimeUnit.SECONDS));
      await("lines.txt in done", () -> Files.exists(folder("done").resolve("lines.txt")));
    }
  }

  @Test
  public void inFileModeTheHandlerGetsThePath() throws Exception {
    try (Launcher launcher = Launcher.start(example("file", Recorder.class))) {
      drop("whole.txt", "one\ntwo\n");
      Object data = Recorder.received.poll(30, TimeUnit.SECONDS);
      // The handler gets a Path inside processing, which shows that the file was moved there
      // before it was handled.
      assertEquals(folder("processing").resolve("whole.txt"), data);
      await("whole.txt in done", () -> Files.exists(folder("done").resolve("whole.txt")));
      // Checked after the file reached done, so the file produced no further items.
      assertTrue(Recorder.received.isEmpty());
    }
  }

  @Test
  public void aFileTheHandlerRefusesEndsInError() throws Exception {
    try (Launcher launcher = Launcher.start(example("line", Refuser.class))) {
      drop("bad.txt", "x\n");
      // Only the ending ".error.bad.txt" is asserted; whatever precedes ".error." in the name is
      // not checked.
      await("bad.txt in error", () -> folder("error").toFile().list().length == 1);
      assertTrue(folder("error").toFile().list()[0].endsWith(".error.bad.txt"));
      assertEquals(0, folder("done").toFile().list().length);
    }
  }

  @Test
  public void anEntryThatCannotMoveGoesToErrorAndTheFilesPolledWithItGoOn() throws Exception {
    try (Launcher launcher = Launcher.start(example("line", Recorder.class))) {
      drop("kept.txt", "kept\n");
      // Waits until kept.txt has been picked up before creating a directory in incoming. The
      // directory cannot be moved like a file and must end in error, while kept.txt still reaches
      // done.
      await("kept.txt in processing", () -> Files.exists(folder("processing").resolve("kept.txt")));
      Files.createDirectory(folder("incoming").resolve("folder"));
      await("kept.txt in done", () -> Files.exists(folder("done").resolve("kept.txt")));
      assertTrue(folder("error").toFile().list()[0].endsWith(".error.folder"));
    }
  }

  @Test
  public void aMissingFolderWithoutCreateDirectoriesFailsStartUp() throws Exception {
    Properties config = example("line", Recorder.class);
    // Only the temporary root exists, so with createdirectories false start-up should throw.
    // Launcher.start closes its own launcher before rethrowing.
    config.setProperty("createdirectories", "false");
    try {
      // close is reached only if start wrongly succeeds.
      Launcher.start(config).close();
      fail("started without its folders");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Path does not exist"));
    }
  }
}
