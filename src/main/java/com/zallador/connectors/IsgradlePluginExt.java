/*
 * Runs the plugin's two task actions on files in the project folder: createJavaServices walks
 * code/source and passes each regular file to one shared CreateJavaService, and updatebuild hands
 * build and version values from the manifestBuildNumber property to UpdateManifestFile for
 * manifest.v3. Failures inside the try blocks become a GradleException with the cause attached.
 */
package com.zallador.connectors;

import com.zallador.connectors.is.CreateJavaService;
import com.zallador.connectors.is.UpdateManifestFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.stream.Stream;

import org.gradle.api.GradleException;
import org.gradle.api.Project;

public class IsgradlePluginExt {
	
	public void createJavaServices(Project project) {
		// Keeps the build directory up to its last "build", e.g. "/work/pkg/build" gives
		// "/work/pkg/"; if the path has no "build", substring throws.
		String projectDirectory = String.valueOf(project.getBuildDir()).substring(0,String.valueOf(project.getBuildDir()).lastIndexOf("build"));
		Path path = Paths.get(projectDirectory+"code/source");
		CreateJavaService createJavaService = new CreateJavaService();
        try (Stream<Path> files = Files.walk(path)) {
            files
            .filter(Files::isRegularFile)
            .forEach(createJavaService::processJavaFile);
        } catch (Exception e) {
            throw new GradleException(e.toString(), e);
        }
	}
	
	public void updatebuild(Project project) {
		String projectDirectory = String.valueOf(project.getBuildDir()).substring(0,String.valueOf(project.getBuildDir()).lastIndexOf("build"));
		Path path = Paths.get(projectDirectory+"manifest.v3");
		//get build number from gradle project property
		String buildNumber = (String) project.property("manifestBuildNumber");
		UpdateManifestFile updateManifest = new UpdateManifestFile();
        try {
        	HashMap<String, String> propertyPair = new HashMap<String, String>();
        	String[] versionParts = buildNumber.split("\\.");
		    String build = versionParts[versionParts.length-1];
		    propertyPair.put("build", build);
		    propertyPair.put("version", buildNumber);
        	updateManifest.updateBuildNumber(path, propertyPair);
        } catch (Exception e) {
            throw new GradleException(e.toString(), e);
        }
	}
}
