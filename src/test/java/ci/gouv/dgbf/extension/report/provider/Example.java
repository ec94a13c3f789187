/*
 * Builds a descriptor from the command-line arguments and starts a CDI SE container to get the
 * ReportProvider. It writes the returned bytes to a file in the working directory, named from the
 * descriptor's file name and type.
 */
package ci.gouv.dgbf.extension.report.provider;

import jakarta.enterprise.inject.se.SeContainer;
import jakarta.enterprise.inject.se.SeContainerInitializer;

import java.nio.file.Files;
import java.nio.file.Path;

/** Fetches a report through the container's ReportProvider: identifier, file type, parameters as JSON (optional). */
public class Example {

	public static void main(String[] arguments) throws Exception {
		ReportDescriptor descriptor = ReportDescriptor.newBuilder().identifier(arguments[0]).fileType(arguments[1])
				.parametersAsJson(arguments.length > 2 ? arguments[2] : null).build();
		// Try-with-resources closes the container even when fetching or writing throws.
		try (SeContainer container = SeContainerInitializer.newInstance().initialize()) {
			byte[] bytes = container.select(ReportProvider.class).get().getBytes(descriptor);
			// A null result means no file was obtained, so nothing is written.
			if (bytes == null) {
				System.out.println("Aucun fichier obtenu.");
				return;
			}
			Path file = Path.of(descriptor.fileName + "." + descriptor.fileType);
			Files.write(file, bytes);
			System.out.println(String.format("%s octets écrits dans %s", bytes.length, file));
		}
	}
}
