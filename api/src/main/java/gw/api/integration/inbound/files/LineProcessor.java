package gw.api.integration.inbound.files;

/**
 * <p>The LineProcessor  interface provides a contract for a processing individual lines in text files.</p>
 * <p>The Inbound Files Integration Framework will invoke LineProcessor implementations with each line from a text file
 * during processing. </p>
 *
 * @see com.elnovio.integration.inbound.files.AbstractFileWorkAgent
 */
public interface LineProcessor {

  /**
   * Process the next line of a text file.
   *
   * @param line the text line to process
   */
  public void processLine(String line);
}
