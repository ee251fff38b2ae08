package app.core;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A file or folder of the app's storage, addressed by path.
 */
public class StorageFile {
	public final File file;

	public StorageFile(File file) {
		this.file = file;
	}

	public StorageFile(String path) {
		this(new File(path));
	}

	public StorageFile(StorageFile dir, String name) {
		this(new File(dir.file, name));
	}

	/** A folder picked through the storage access framework; file is its path, or null when unknown. */
	public StorageFile(DocumentFile document) {
		// pathOf reads the tree document id, so the document must come from a tree URI.
		this(document, pathOf(document));
	}

	public StorageFile(DocumentFile document, File file) {
		this(file);
		this.document = document;
	}

	/** The picked document this stands for, or null. */
	private DocumentFile document;

	private static File pathOf(DocumentFile document) {
		// A tree document of external storage is named "<volume>:<path>", the volume being
		// "primary" or the id of the card.
		String[] id = DocumentsContract.getTreeDocumentId(document.getUri()).split(":", 2);
		// For example, "primary:Charts/Maps" resolves under the external storage directory, and
		// "1234-ABCD:Maps" resolves to /storage/1234-ABCD/Maps.
		File root = id[0].equals("primary") ? Environment.getExternalStorageDirectory() : new File("/storage", id[0]);
		// An id with no ':' or nothing after it stands for the root of the volume.
		return id.length > 1 && !id[1].isEmpty() ? new File(root, id[1]) : root;
	}

	public String getName() {
		return file.getName();
	}

	public StorageFile getParent() {
		File parent = file.getParentFile();
		return parent == null ? null : new StorageFile(parent);
	}

	public Uri getUri() {
		return document != null ? document.getUri() : Uri.fromFile(file);
	}

	public boolean exists() {
		return file.exists();
	}

	public boolean exists2() {
		return file.exists();
	}

	public long length() {
		return file.length();
	}

	public long length2() {
		return file.length();
	}

	public long lastModified() {
		return file.lastModified();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public boolean isFile() {
		return file.isFile();
	}

	public boolean delete() {
		// Children are deleted first because File.delete fails on a folder that is not empty;
		// listFiles is null for a plain file or an unreadable folder.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				new StorageFile(child).delete();
			}
		}
		// This is false when any child could not be removed, since the folder is then still not
		// empty.
		return file.delete();
	}

	public boolean renameTo(StorageFile dest) {
		return file.renameTo(dest.file);
	}

	/**
	 * Creates the folder with its parents; true when it exists afterwards.
	 */
	public boolean createFile() {
		// mkdirs returns false when the folder already exists, so isDirectory turns that case into
		// true.
		return file.mkdirs() || file.isDirectory();
	}

	public StorageFile[] listFiles2() {
		File[] children = file.listFiles();
		// A path that cannot be listed yields an empty array, never null.
		StorageFile[] out = new StorageFile[children == null ? 0 : children.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = new StorageFile(children[i]);
		}
		return out;
	}

	/**
	 * True when the folder holds a file, or a folder that holds one.
	 */
	public boolean hasNonEmptyChild() {
		for (StorageFile child : listFiles2()) {
			// The search stops at the first file found, and folders that hold only empty folders
			// count as empty.
			if (child.isFile() || child.hasNonEmptyChild()) {
				return true;
			}
		}
		return false;
	}

	public OutputStream openOutputStream2(Context context, boolean append) throws IOException {
		File parent = file.getParentFile();
		if (parent != null) {
			// Missing parent folders are created first; if that fails, it shows up as the stream's
			// IOException.
			parent.mkdirs();
		}
		return new FileOutputStream(file, append);
	}

	/** Folder listings are read from the file system each time, so there is nothing to refresh. */
	public void refreshChildren(boolean recursive) {
	}

	/** Copies this file into the folder dst under its name; false when it fails or the task was cancelled. */
	public boolean copyContentTo(Context context, StorageFile dst, AsyncTask<?, ?, ?> task) {
		// Cancellation is checked only before the copy starts, not while it runs.
		if (task.isCancelled()) {
			return false;
		}
		try {
			// A file of the same name in dst is overwritten.
			Files.copy(file.toPath(), new File(dst.file, getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Moves src into the folder dst, keeping its name; true on success.
	 */
	public static boolean moveTo(StorageFile src, StorageFile dst) {
		// The result of creating dst is not checked, so a failed create shows up as a failed
		// rename.
		dst.createFile();
		return src.file.renameTo(new File(dst.file, src.getName()));
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hashCode use only the path; the picked document plays no part.
		return o instanceof StorageFile && ((StorageFile) o).file.equals(file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	@Override
	public String toString() {
		return file.getPath();
	}
}
