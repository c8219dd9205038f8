/*
 * Registers the jCreateNodeNdf and updateBuild tasks; each task's configuration makes its own
 * IsgradlePluginExt and adds a doLast action, so node.ndf generation or the manifest build update
 * runs only when the task executes.
 */
package com.zallador.connectors;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class IsgradlePlugin implements Plugin<Project>{
	@Override
	public void apply(Project project) {
		project.getTasks().register("jCreateNodeNdf", task -> {
			//create instance of plugin extension
			IsgradlePluginExt isgradlePluginExt = new IsgradlePluginExt();
			task.doLast(s -> isgradlePluginExt.createJavaServices(project));
	    });
		// Task to update build number 
		project.getTasks().register("updateBuild", task -> {
			IsgradlePluginExt isgradlePluginExt = new IsgradlePluginExt();
	        task.doLast(s -> isgradlePluginExt.updatebuild(project));
	    });
	}
}
