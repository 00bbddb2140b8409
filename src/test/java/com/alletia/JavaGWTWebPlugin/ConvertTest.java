package com.alletia.JavaGWTWebPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void convertsTheExampleToAWebapp() throws Exception {
		MavenProject project = new MavenProject();
		project.getBuild().setSourceDirectory(new File("example/src/main/java").getAbsolutePath());
		project.getBuild().setDirectory(new File(temp.getRoot(), "target").getAbsolutePath());
		project.getBuild().setFinalName("hello-1.0");
		project.getProperties().setProperty("jframeClass", "com.example.HelloFrame");
		Map<String, Object> context = new HashMap<>();
		context.put("project", project);
		System.setProperty("templateUrl", new File("target/master.zip").toURI().toString());

		MyHiMojo mojo = new MyHiMojo();
		mojo.setPluginContext(context);
		mojo.execute();

		File target = new File(temp.getRoot(), "target");
		assertEquals("<iframe src=\"./hello-1.0_files/Desktop2Web.html\" width=\"100%\" height=\"100%\" style=\"border:none;padding:0;margin:0;\"></iframe>",
				new String(Files.readAllBytes(new File(target, "hello-1.0.html").toPath())));
		assertTrue(new File(target, "hello-1.0_files/Desktop2Web.html").exists());
		assertTrue(new File(target, "hello-1.0_files/WEB-INF/classes/stdlibport/client/com/example/HelloFrame.class").exists());
	}
}
