/*
 * Unit tests of two input rules. FileProcessingMode.fromString accepts "line" and "File" and
 * refuses null and "lines". DirectoryWatcher refuses incoming and processing paths that differ
 * only by a trailing slash.
 */
package com.elnovio.integration.inbound.files.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileRulesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void processingModeFromStringIgnoresCaseAndRefusesOthers() {
    assertEquals(FileProcessingMode.LINE, FileProcessingMode.fromString("line"));
    assertEquals(FileProcessingMode.FILE, FileProcessingMode.fromString("File"));
    // Both the null case and the near miss "lines" must throw IllegalArgumentException; the empty
    // catch is the passing path.
    for (String name : new String[] {null, "lines"}) {
      try {
        FileProcessingMode.fromString(name);
        fail("accepted " + name);
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void directoryWatcherRefusesTwoEqualFolders() {
    String dir = tmp.getRoot().getPath();
    try {
      // "in" and "in/" name the same folder, and the exact message text is asserted.
      new DirectoryWatcher(dir + "/in", dir + "/in/", dir + "/done", dir + "/error", true);
      fail("accepted equal folders");
    } catch (IllegalArgumentException e) {
      assertEquals("Incoming and Processing directories are the same", e.getMessage());
    }
  }
}
