/*
 * Describes one report request: its identifier, output file type, query parameters and file name.
 * It can be assembled from a JSON parameter string. The nested builder only stores raw values, and
 * build() copies them onto a new descriptor and parses the JSON there.
 */
package ci.gouv.dgbf.extension.report.provider;

import jakarta.json.bind.JsonbBuilder;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ReportDescriptor implements Serializable {

	public static class Builder implements Serializable {

		private static final Logger LOGGER = Logger.getLogger(Builder.class.getName());

		private String identifier;
		private String fileType;
		private String parametersAsJson;

		public ReportDescriptor build() {
			ReportDescriptor descriptor = new ReportDescriptor();
			descriptor.identifier(identifier);
			descriptor.fileType(fileType);

			// A null or whitespace-only string leaves parameters null. Otherwise the JSON object
			// is parsed into a raw Map, and it only matches the list-of-strings field type when
			// each JSON value is an array of strings, as in {"x":["1"]}.
			if (parametersAsJson != null && !parametersAsJson.isBlank())
				descriptor.parameters(JsonbBuilder.create().fromJson(parametersAsJson, Map.class));
			// Every built descriptor gets the constant file name, since the builder has no setter
			// for it.
			descriptor.fileName(FILE_NAME);
			LOGGER.fine(String.format("Descripteur du rapport instantié : %s", descriptor));
			return descriptor;
		}

		public Builder identifier(String identifier) {
			this.identifier = identifier;
			return this;
		}

		public Builder fileType(String fileType) {
			this.fileType = fileType;
			return this;
		}

		public Builder parametersAsJson(String parametersAsJson) {
			this.parametersAsJson = parametersAsJson;
			return this;
		}

	}

	private static final Logger LOGGER = Logger.getLogger(ReportDescriptor.class.getName());

	public String identifier;
	public String fileName;
	public String fileType;
	public Map<String, List<String>> parameters;

	@Override
	public String toString() {
		// Renders as identifier | parameters | fileName.fileType, e.g. R1 | {x=[1]} | etat.pdf.
		return String.format("%s | %s | %s.%s", identifier, parameters, fileName, fileType);
	}

	public static Builder newBuilder() {
		Builder builder = new Builder();
		LOGGER.fine("Constructeur de descripteur du rapport instantié");
		return builder;
	}

	public ReportDescriptor identifier(String identifier) {
		this.identifier = identifier;
		return this;
	}

	public ReportDescriptor fileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public ReportDescriptor fileType(String fileType) {
		this.fileType = fileType;
		return this;
	}

	public ReportDescriptor parameters(Map<String, List<String>> parameters) {
		this.parameters = parameters;
		return this;
	}

	public static final String FILE_NAME = "etat";
}
