/*
 * Streams a zip archive entry by entry into the target folder, rebasing each path by dropping its
 * first segment; execute reads the archive once, closing the stream even on failure.
 */
package com.alletia.JavaGWTWebPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a Github archive into a folder, leaving out the archive's top folder
 *
 */
public class Unzip
{
	private final File zipFile;
	private final File folder;

	public Unzip(File zipFile, File folder) {
		this.zipFile = zipFile;
		this.folder = folder;
	}

	public void execute() throws IOException {
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				String name = entry.getName();
				// Cuts through the first slash, so "repo-master/src/A.java" becomes "src/A.java";
				// with no slash indexOf gives -1 and the name stays whole.
				name = name.substring(name.indexOf('/') + 1);
				// The top folder entry itself becomes empty here.
				if (name.isEmpty()) continue;
				
				File dest = new File(folder, name);
				if (entry.isDirectory()) {
					dest.mkdirs();
				}
				else {
					// Parents are created because archives need not list directory entries before
					// their files.
					dest.getParentFile().mkdirs();
					// Copies only the current entry's bytes, overwriting files already present.
					Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
