package com.zallador.connectors;

import java.io.File;
import java.nio.file.Files;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Example start: does Gradle's part of "gradle <task> -Pname=value" in an IS package folder.
 * Arguments: the package folder, the task, then any -Pname=value.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		Project project = ProjectBuilder.builder()
				.withProjectDir(new File(args[0]))
				.withGradleUserHomeDir(Files.createTempDirectory("gradle-user-home").toFile())
				.build();
		project.getPluginManager().apply("com.zallador.isgradle");
		// Arguments from index 2 are "-Pname=value". The first two characters are dropped, and the
		// split keeps any further "=" in the value.
		for(int i = 2; i < args.length; i++) {
			String[] property = args[i].substring(2).split("=", 2);
			project.getExtensions().getExtraProperties().set(property[0], property[1]);
		}
		Task task = project.getTasks().getByName(args[1]);
		// Runs the task's actions directly, with no dependency ordering.
		task.getActions().forEach(action -> action.execute(task));
	}
}
