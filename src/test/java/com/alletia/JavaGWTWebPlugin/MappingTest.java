/*
 * Rewrites a one-file source through changeInFile and checks line by line which package, imports
 * and entry point gain the stdlibport.client prefix.
 */
package com.alletia.JavaGWTWebPlugin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MappingTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void changeInFileMapsPackageImportsAndEntryPoint() throws Exception {
		File f = temp.newFile("HelloFrame.java");
		Files.write(f.toPath(), Arrays.asList("package com.example;", "import javax.swing.JFrame;",
				"import java.awt.Color;", "import java.io.File;", "import java.util.List;", "new IsaiahTv();"));

		MyHiMojo mojo = new MyHiMojo();
		// Set directly, without running the whole goal.
		mojo.jframeClassName = "com.example.HelloFrame";
		mojo.changeInFile(f);

		List<String> lines = Files.readAllLines(f.toPath());
		// The package line keeps a space after the prefix, java.util stays unchanged while
		// javax.swing, java.awt and java.io are prefixed, and IsaiahTv becomes the prefixed frame
		// class.
		assertEquals(Arrays.asList("package stdlibport.client. com.example;", "import stdlibport.client.javax.swing.JFrame;",
				"import stdlibport.client.java.awt.Color;", "import stdlibport.client.java.io.File;", "import java.util.List;",
				"new stdlibport.client.com.example.HelloFrame();"), lines);
	}
}
