package transfer;

import java.util.List;

/**
 * The body of the request that opens an upload on the slide server: the remote folder and the
 * remote paths of the files that follow.
 */
public class UploadModel {

	private final String path;
	private final List<String> files;

	public UploadModel(String path, List<String> files) {
		this.path = path;
		this.files = files;
	}
}
