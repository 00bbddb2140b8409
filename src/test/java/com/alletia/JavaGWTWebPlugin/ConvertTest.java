/*
 * Runs MyHiMojo end to end on a MavenProject built in a temporary folder, feeding the template zip
 * through the templateUrl system property, then checks the generated page and compiled classes or
 * that each failing step raises its own MojoExecutionException message.
 */
package com.alletia.JavaGWTWebPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Builds a fresh target folder per call, so the outputs of repeated conversions never mix.
	 */
	private File convert(String sourceDirectory, String jframeClass, File template) throws Exception {
		File target = temp.newFolder();
		MavenProject project = new MavenProject();
		project.getBuild().setSourceDirectory(new File(sourceDirectory).getAbsolutePath());
		project.getBuild().setDirectory(target.getAbsolutePath());
		// The final name drives both outputs, hello-1.0.html and the hello-1.0_files folder.
		project.getBuild().setFinalName("hello-1.0");
		project.getProperties().setProperty("jframeClass", jframeClass);
		Map<String, Object> context = new HashMap<>();
		context.put("project", project);
		// A JVM-wide property, so it stays set for any later test that does not overwrite it.
		System.setProperty("templateUrl", template.toURI().toString());

		MyHiMojo mojo = new MyHiMojo();
		// The mojo finds the project under the "project" key of its plugin context.
		mojo.setPluginContext(context);
		mojo.execute();
		return target;
	}

	@Test
	public void convertsTheExampleToAWebapp() throws Exception {
		// Needs target/master.zip to exist already, relative to the working directory.
		File target = convert("example/src/main/java", "com.example.HelloFrame", new File("target/master.zip"));

		assertEquals("<iframe src=\"./hello-1.0_files/Desktop2Web.html\" width=\"100%\" height=\"100%\" style=\"border:none;padding:0;margin:0;\"></iframe>",
				new String(Files.readAllBytes(new File(target, "hello-1.0.html").toPath())));
		assertTrue(new File(target, "hello-1.0_files/Desktop2Web.html").exists());
		// The example class must be compiled under the stdlibport.client prefix.
		assertTrue(new File(target, "hello-1.0_files/WEB-INF/classes/stdlibport/client/com/example/HelloFrame.class").exists());
	}

	@Test
	public void failsTheGoalWhenAStepFails() throws Exception {
		File template = new File("target/master.zip");
		byte[] zip = Files.readAllBytes(template.toPath());
		File truncated = temp.newFile();
		// Keeping half the bytes makes the zip unreadable while the file still exists.
		Files.write(truncated.toPath(), Arrays.copyOf(zip, zip.length / 2));

		// Each case breaks one input: a missing source folder, a missing template, the cut
		// archive, or an unknown frame class.
		assertFails("Unable to copy the sources", "example/src/main/nothing", "com.example.HelloFrame", template);
		assertFails("Unable to download the template", "example/src/main/java", "com.example.HelloFrame", new File("target/nothing.zip"));
		assertFails("Unable to unzip the template", "example/src/main/java", "com.example.HelloFrame", truncated);
		assertFails("The GWT build failed", "example/src/main/java", "com.example.Missing", template);
	}

	private void assertFails(String message, String sourceDirectory, String jframeClass, File template) throws Exception {
		try {
			convert(sourceDirectory, jframeClass, template);
			// fail throws an AssertionError, which the catch below does not take.
			fail("no failure, expected: " + message);
		} catch (MojoExecutionException e) {
			// Only the prefix is checked, so details appended after it can vary; the full message
			// is shown on failure.
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}
}
