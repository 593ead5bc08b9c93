package com.elnovio.integration.inbound.files.utils;

import com.google.common.base.Preconditions;
import com.elnovio.integration.inbound.files.FileIntegrationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileOperations {
	/**
	 * Moves a file into a directory with atomic move semantics.
	 * <b>NOTE:</b> the arguments provided must conform to the following
	 * constraints:
	 * <ul>
	 * <li>{@code src} {@link Path} points to a regular file.
	 * <li>{@code dest} {@link Path} points to an existing directory.
	 * <li>{@code src} and {@code dest} {@link Path}s point to files on the same
	 * file system.
	 * </ul>
	 *
	 * @param src
	 *            {@link Path} of the file to be moved
	 * @param dest
	 *            {@link Path} of the target directory
	 * @return {@code true} when operation has been successfully performed,
	 *         {@code false} when {@code src} does not exist
	 */
	public static boolean move(final Path src, final Path dest) {

		// A missing source is reported as false rather than failing.
		if (!Files.exists(src)) {
			return false;
		}

		Preconditions.checkArgument(!Files.isDirectory(src), src.toString() + " is not a regular file");
		Preconditions.checkArgument(Files.isDirectory(dest), dest.toAbsolutePath() + " is not a directory");

		final Path target = dest.resolve(src.getFileName());
		// With ATOMIC_MOVE, whether an existing target is replaced or rejected depends on the
		// platform, so an existing file is refused up front.
		Preconditions.checkArgument(!Files.exists(target), "Target file already exists: " + target.toString());

		log.info("mv: {} => {}", src, target);

		try {
			// Across file stores an atomic move throws AtomicMoveNotSupportedException, an
			// IOException, so it surfaces as FileIntegrationException.
			Files.move(src, target, StandardCopyOption.ATOMIC_MOVE);
		} catch (final IOException e) {
			log.error(e.getMessage(), e);
			throw new FileIntegrationException(e);
		}

		return true;
	}

	public static Logger log = LoggerFactory.getLogger(FileOperations.class);
}
