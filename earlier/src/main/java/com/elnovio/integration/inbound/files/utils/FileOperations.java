package com.elnovio.integration.inbound.files.utils;

import com.google.common.base.Preconditions;
import com.elnovio.integration.inbound.files.FileProcessingException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("javadoc")
public abstract class FileOperations {

	public static Logger log = LoggerFactory.getLogger(FileOperations.class);

	/**
	 * Move a file to a directory
	 * <p>
	 * Guava's preconditions support is used to verify state.
	 * 
	 * @param source
	 *            The file to move
	 * 
	 * @param dir
	 *            The directory onto which to move the file
	 */
	public static void move(Path source, Path dir) {
		// Source must exist and not be a directory.
		Preconditions.checkArgument(!Files.isDirectory(source)
		   && Files.exists(source), source.toString() + " is not a regular file");
		Preconditions.checkArgument(Files.isDirectory(dir), dir
				.toAbsolutePath() + " is not a directory");
		Path target = dir.resolve(source.getFileName());

		log.info("mv: {} => {}", source, target);
		// Existing targets are never overwritten; this check throws IllegalArgumentException
		// instead.
		Preconditions.checkArgument(!Files.exists(target),
				"Target file already exists: " + target.toString());
		try {
			// ATOMIC_MOVE makes the move all-or-nothing; where the file system cannot do that,
			// Files.move throws an IOException, which is rethrown as FileProcessingException.
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);

		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new FileProcessingException(e);
		}
	}
}
