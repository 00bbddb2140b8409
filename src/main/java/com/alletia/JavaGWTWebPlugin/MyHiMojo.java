/*
 * Turns the current project's sources into a web build. execute copies the source folder into a
 * temporary tree under the build directory, downloads a template archive and unzips it into that
 * tree, rewrites package and import lines of the copied Java files, then runs a Maven package
 * there. While running the build, system filters its output and records the assembled webapp
 * folder in outputDir, which execute then copies next to a generated HTML page that frames it.
 * jframeClassName must be set before change runs, and outputDir must be set by system before
 * execute reads it.
 */
package com.alletia.JavaGWTWebPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.project.MavenProject;

/**
 * Converts Swing & JavaFX apps to GWT 
 *
 */
@Mojo(name = "convert2GWT")
public class MyHiMojo
    extends AbstractMojo 
{
	boolean isRunning;
	/**
	 * Filled from the project property jframeClass in execute; changeInFile splices it into a
	 * fully qualified constructor call.
	 */
	public String jframeClassName;
	
    public void execute()
        throws MojoExecutionException, MojoFailureException
    {
    	getLog().info("");
    	printCopyright();
        getLog().info("Starting...");
        
        // Get the project source folder path
        MavenProject project = (MavenProject) getPluginContext().get("project");
        String sourcePath = project.getBuild().getSourceDirectory();
        
        jframeClassName = project.getProperties().getProperty("jframeClass");
        
        File source = new File(sourcePath);
        if (!source.exists()) {
        	getLog().error("Source folder does not exist: " + sourcePath);
        }
        
        // Create a temp folder
        getLog().info("Creating temp folder...");
        // The temp folder is created before its build subfolder because mkdir makes only one
        // level; on a rerun both already exist and are reused.
        File tempFolder = new File(project.getBuild().getDirectory(), "fungus-temp");
        File buildFolder = new File(tempFolder, "build");
        tempFolder.mkdir();
        buildFolder.mkdir();
        
        // Copy files to temp folder
        getLog().info("Copying files to temp folder...");
        try {
			// Sources land under the stdlibport/client package path so that their package lines,
			// once rewritten by changeInFile, match their folder.
			copyFolder(source, new File(buildFolder, "/src/main/java/stdlibport/client"));
		} catch (IOException e) {
			throw new MojoExecutionException("Unable to copy the sources: " + e.getMessage(), e);
		}
        
        // Download the template project from Github
        getLog().info("Downloading from Github...");
        try {
			downloadFromGit(new File(tempFolder, "master.zip"));
		} catch (IOException e) {
			throw new MojoExecutionException("Unable to download the template: " + e.getMessage(), e);
		}
        
        // Unzip Github download
        getLog().info("Unziping...");
        Unzip unzip = new Unzip(new File(tempFolder, "master.zip"), buildFolder);
        try {
			unzip.execute();
		} catch (IOException e) {
			throw new MojoExecutionException("Unable to unzip the template: " + e.getMessage(), e);
		}
        
        // Mapping classes for GWT
        getLog().info("Mapping classes...");
        // Walks the whole client tree, so every .java file there is rewritten except those under
        // the client java and javax folders.
        change(new File(buildFolder, "/src/main/java/stdlibport/client"));
        
        // Build GWT app with Maven
        getLog().info("Compiling GWT app with Maven...");
        
        getLog().info("---------------------------------------------------------");
        // The one-string overload splits on spaces, giving the tokens cmd.exe, /c, "mvn and
        // package", which cmd.exe joins back into one command; besides logging, the call sets
        // outputDir.
        system(buildFolder, "cmd.exe /c \"mvn package\"", true);
        getLog().info("---------------------------------------------------------");
        
        // outputDir is only set when a build line starts with "[INFO] Assembling webapp".
        if (outputDir == null) throw new MojoExecutionException("The GWT build failed: it assembled no webapp");
        File buildFiles = new File(outputDir);
        
        // Copy the files to target/*_files
        getLog().info("Copying files to target folder...");
        try {
			// The temp folder's parent is the build directory, so the webapp lands beside the HTML
			// page as <finalName>_files.
			copyFolder(buildFiles, new File(tempFolder.getParentFile(), project.getBuild().getFinalName() + "_files"));
		} catch (IOException e1) {
			throw new MojoExecutionException("Unable to copy the webapp: " + e1.getMessage(), e1);
		}
        File html = new File(tempFolder.getParentFile(), project.getBuild().getFinalName() + ".html");
        // The iframe uses a relative path, so the page and the _files folder must stay side by
        // side.
        String htmlContent = "<iframe src=\"./" + project.getBuild().getFinalName() + "_files/Desktop2Web.html\" width=\"100%\" height=\"100%\" style=\"border:none;padding:0;margin:0;\"></iframe>";
        
        try {
			Files.write(html.toPath(), htmlContent.getBytes());
		} catch (IOException e) {
			throw new MojoExecutionException("Unable to write " + html + ": " + e.getMessage(), e);
		}
        
        // Finish
        getLog().info("JFRAME CLASS: " + project.getProperties().getProperty("jframeClass"));
        getLog().info("Finished!");
    }

    private final void printCopyright() {
    	getLog().info("Copyright (C) 2020 Acme Labs");
    	getLog().info("> https://acme-labs.example/");
    	getLog().info("");
	}

	/**
	 * Trims, then splits on single spaces; quoted arguments are not kept together, and two spaces
	 * in a row give an empty token.
	 */
	public String[] system(File pathToFolder, String cmd, boolean shell){
		return system(pathToFolder, cmd.trim().split(" "), shell);
	}
	
	
	
    /**
     * Null until system sees the webapp assembly line; the value persists on the instance.
     */
    public String outputDir;
	public String[] system(File pathToFolder, String[] cmd, boolean shell){
		ArrayList<String> txt = new ArrayList<>();
		try {

			// Merging stderr into stdout lets one reader drain everything, so the child cannot
			// stall on a full error pipe.
			ProcessBuilder p = new ProcessBuilder(cmd).redirectErrorStream(true);
			p.directory(pathToFolder);
			Process c = p.start();

			try(BufferedReader output = new BufferedReader(new InputStreamReader(c.getInputStream()))) {

				String line;
				while ((line = output.readLine()) != null) {
					
					// Any line containing one of these fragments is dropped from the log.
					String[] blocked = {"maven-resources-", "Changes detected", "testCompile", "Finished at", "For more information", "[Help 1]", "maven-surefire-plugin", "Tests are",
							"No sources to compile", "skip non existing resourceDirectory", "Using 'UTF-8' encoding", "Copying", "import-sources", "To see the full stack",
							"-------------------", "Scanning for projects", "full debug log", "source files to", "Linking into", "Processing war project", "Packaging webapp",
							"Link succeeded", "Linking succeeded", "Building", "web.xml already added", "Webapp assembled", "maven-compiler-plugin", "BUILD SUCCESS", "Total Time"};
					
					boolean out = true;
					
					for (String bl : blocked) {
						if (line.contains(bl) || line.trim().equalsIgnoreCase("[INFO]") || line.trim().equalsIgnoreCase("[ERROR]")) {
							out = false;
						}
					}
					
					if (line.startsWith("[INFO] Assembling webapp")) {
						// For "[INFO] Assembling webapp [app] in [C:\b\target\app-1.0]" the part
						// after " in " is "[C:\b\target\app-1.0]"; dropping the first and last
						// characters leaves C:\b\target\app-1.0.
						outputDir = line.split(" in ")[1].trim().substring(1);
						outputDir = outputDir.substring(0, outputDir.length() - 1);
						out = false;
					}
					
					if (out) {
						if (line.contains("[INFO]")) {
							// The build folder's absolute path is removed first, then its parent's
							// path, so the longer prefix goes before the shorter one can split it.
							getLog().info(line.replace(pathToFolder.getAbsolutePath(), "").replace(pathToFolder.getParent(), "").replace("[INFO]", ""));
						}
						else {
							if (line.contains("src/main/java/stdlibport/client")) {
								line = line.substring(line.indexOf("/stdlibport/client/") + "/stdlibport".length());
							}
							
							getLog().warn(line);
						}
					}
				}

				try{
					// Waiting happens only after the output reached end of stream; with shell
					// false the method returns without waiting.
					if(shell)c.waitFor();
				}catch(InterruptedException e1){e1.printStackTrace();}
			}
			c.destroy();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return txt.toArray(new String[0]);
	}
	
	public void change(File fold) {
		// Recurses depth first; the exclusion checks compare backslash-separated path fragments.
		for(File f : fold.listFiles()){
			if(f.isDirectory())change(f);
			else if(f.getName().endsWith(".java") && !f.getAbsolutePath().contains("stdlibport\\client\\javax") && !f.getAbsolutePath().contains("stdlibport\\client\\java")) {
				try{
					changeInFile(f);
				}catch(IOException e){
					// A failing file is logged and skipped, so the remaining files are still
					// mapped.
					getLog().warn("Unable to map '" + f.getName() + "': " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Patterns go through replaceAll, so their dots are regex wildcards. "package foo;" becomes
	 * "package stdlibport.client. foo;", which Java reads as stdlibport.client.foo, and "import
	 * java.awt.Color;" becomes "import stdlibport.client.java.awt.Color;". Files without a package
	 * line keep none.
	 */
	public void changeInFile(File f) throws IOException{
		List<String> contents = Files.readAllLines(f.toPath());
		String newContent = "";
		
		for (String s : contents) {
			if(s.startsWith("package") && !s.startsWith("package stdlibport.client"))s = s.replaceAll("package", "package stdlibport.client.");
			s = s.replaceAll("import javax.swing.", "import stdlibport.client.javax.swing.");
			s = s.replaceAll("import javax.imageio.", "import stdlibport.client.javax.imageio.");
			s = s.replaceAll("import java.io.", "import stdlibport.client.java.io.");
			s = s.replaceAll("import java.net.", "import stdlibport.client.java.net.");
			s = s.replaceAll("import java.awt.", "import stdlibport.client.java.awt.");
			s = s.replaceAll("import com.codebrig.journey.", "import stdlibport.client.com.codebrig.journey.");
			// A plain literal replace: only this exact constructor call is redirected to the
			// configured class.
			s = s.replace("new IsaiahTv();", "new stdlibport.client." + jframeClassName + "();");
			newContent += s + "\n";
		}
		// Lines were rejoined with \n and encoded with the platform default charset; the existing
		// file is truncated before the new content is written.
		Files.write(f.toPath(), newContent.getBytes(), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);

	}
	
	public void downloadFromGit(File dest) throws IOException {
		// The system property templateUrl overrides the built-in archive address.
		URL website = new URL(System.getProperty("templateUrl", "https://code-host.example/jdoe/swingjfx2gwt/archive/master.zip"));
		try (BufferedInputStream in = new BufferedInputStream(website.openStream())) {
			try (FileOutputStream fileOutputStream = new FileOutputStream(dest)) {
	            byte dataBuffer[] = new byte[1024];
	            int bytesRead;
	            int chunks = 0;
	            int old = 0;
	            while ((bytesRead = in.read(dataBuffer, 0, dataBuffer.length)) != -1) {
	                fileOutputStream.write(dataBuffer, 0, bytesRead);
	                // chunks counts reads of at most 1024 bytes, so progress shows every 512
	                // reads: at chunks 512 formatSize prints "512.0 kb", an upper bound on the
	                // bytes so far. Nothing prints at chunks 0.
	                if (chunks / (1024 / 2) != old) {
	                	// ANSI escapes move the cursor up one line and clear it, so on terminals
	                	// that honour them the new progress line overwrites the previous one.
	                	System.out.print(String.format("\u001b[%dA", 1));
		    			System.out.print("\u001b[2K");
		    			getLog().info("Downloading from Github (" + formatSize(chunks) + ") ..."); 
	                    old = chunks / (1024 / 2);
	                }
	                chunks++;
	            }
	        }
		}
	}
	
	public static String formatSize(long v) {
	    // z is floor(log2 v) / 10; "kmgt" starts at k for z 0, so the input is treated as a count
	    // of kilobytes. For 2048, 63 - 52 = 11 gives z 1 and "2.0 mb"; for 0, -1 / 10 truncates to
	    // 0, giving "0.0 kb".
	    int z = (63 - Long.numberOfLeadingZeros(v)) / 10;
	    return String.format("%.1f %sb", (double)v / (1L << (z*10)), "kmgt".charAt(z));
	}
	
	private void copyFolder(File sourceFolder, File destinationFolder) throws IOException {
		// Check if sourceFolder is a directory or file
		// If sourceFolder is file; then copy the file directly to new location
		if (sourceFolder.isDirectory()) {
			// Verify if destinationFolder is already present; If not then create it
			if (!destinationFolder.exists()) {
				// mkdirs builds the whole chain, such as src/main/java/stdlibport/client, in one
				// call.
				destinationFolder.mkdirs();
				getLog().info("Directory created :: " + destinationFolder);
			}

			// Get all files from source directory
			String files[] = sourceFolder.list();

			// Iterate over all files and copy them to destinationFolder one by one
			for (String file : files) {
				File srcFile = new File(sourceFolder, file);
				File destFile = new File(destinationFolder, file);

				// Recursive function call
				copyFolder(srcFile, destFile);
			}
		}
		else {
			// The plugin's own source files are skipped, matched as backslash-separated path
			// fragments.
			String[] blocked = {"com\\alletia\\JavaGWTWebPlugin\\Download.java",
								"com\\alletia\\JavaGWTWebPlugin\\MyHiMojo.java",
								"com\\alletia\\JavaGWTWebPlugin\\Unzip.java"};
			for (String bl : blocked) {
				if (sourceFolder.getAbsolutePath().contains(bl)) {
					return;
				}
			}
			// Copy the file content from one place to another
			Files.copy(sourceFolder.toPath(), destinationFolder.toPath(), StandardCopyOption.REPLACE_EXISTING);
			getLog().debug("Copying files " + destinationFolder);
		}
	}
}
