/*
 * Tests two tasks by calling Main.main with a package folder, a task name and optional -P
 * properties, then reading the files the task leaves on disk. jCreateNodeNdf reads service
 * signatures from the comment blocks in a Java source and writes one node.ndf per service, checked
 * with XPath. updateBuild rewrites manifest.v3, checked through the names and texts of its
 * top-level entries. Each scenario ends by running the task on an empty folder and expecting a
 * GradleException that names the missing input.
 */
package com.zallador.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.gradle.api.GradleException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NodeList;

/** Runs the tasks through the example start Main: a ProjectBuilder project with the plugin applied by its id. */
public class IsgradlePluginTest {
	/**
	 * Gives every test fresh folders of its own, so no run sees files from another.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Two services between IS-START and IS-END markers: placeOrder declares a required record
	 * order holding a required id, an optional note and an output status, while transform carries
	 * only a specification line.
	 */
	private static final String SOURCE = String.join("\n",
			"package demo;",
			"public final class orders {",
			"\tpublic static final void placeOrder (IData pipeline) throws ServiceException {",
			"\t\t// --- <<IS-START(placeOrder)>> ---",
			"\t\t// @sigtype java 3.5",
			"\t\t// [i] record:0:required order",
			"\t\t// [i] - field:0:required id",
			"\t\t// [i] field:0:optional note",
			"\t\t// [o] field:0:required status",
			"\t\t// --- <<IS-END>> ---",
			"\t}",
			"    public static final void transform (IData pipeline) throws ServiceException {",
			"        // --- <<IS-START(transform)>> ---",
			"        // @specification pub.flow:transformer",
			"        // @sigtype java 3.5",
			"        // --- <<IS-END>> ---",
			"    }",
			"}", "");

	/**
	 * The %s slot takes each case's build entry, so one template serves the manifest both with and
	 * without it.
	 */
	private static final String MANIFEST = String.join("\n",
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
			"",
			"<Values version=\"2.0\">",
			"  <value name=\"enabled\">yes</value>",
			"  <value name=\"version\">1.0</value>",
			"  <null name=\"startup_services\"/>",
			"  %s",
			"  <value name=\"webappLoad\">yes</value>",
			"</Values>", "");

	private static Path write(Path packageFolder, String file, String text) throws Exception {
		Path path = packageFolder.resolve(file);
		// Creates the missing parent folders, so callers can pass nested paths such as
		// code/source/demo/orders.java.
		Files.createDirectories(path.getParent());
		return Files.write(path, text.getBytes(StandardCharsets.UTF_8));
	}

	/** The texts of the nodes that the XPath selects in the XML file, joined by commas. */
	private static String select(Path xml, String xpath) throws Exception {
		// The file is parsed anew on each call, so it always reflects what the task last wrote.
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath,
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile()), XPathConstants.NODESET);
		StringJoiner texts = new StringJoiner(",");
		// Node texts join in document order, and an empty selection yields an empty string, which
		// the tests use to assert that an element is absent.
		for(int i = 0; i < nodes.getLength(); i++) {
			texts.add(nodes.item(i).getTextContent());
		}
		return texts.toString();
	}

	/** Runs the task and expects it to fail with an error that names the file. */
	private static void assertTaskFails(String[] args, String file) throws Exception {
		try {
			Main.main(args);
			// fail throws an AssertionError rather than a GradleException, so a task that returns
			// normally fails the test.
			fail();
		} catch(GradleException e) {
			// The message doubles as the assertion message, so a mismatch shows the actual error.
			assertTrue(e.getMessage(), e.getMessage().contains(file));
		}
	}

	@Test
	public void jCreateNodeNdfWritesTheSignatureOfEachService() throws Exception {
		// a package kept under a folder named code
		Path packageFolder = temp.newFolder("code", "MyPackage").toPath();
		// Class orders in package demo leads to the ns/demo/orders/<service>/node.ndf paths
		// checked below.
		write(packageFolder, "code/source/demo/orders.java", SOURCE);
		Main.main(new String[] {packageFolder.toString(), "jCreateNodeNdf"});

		Path placeOrder = packageFolder.resolve("ns/demo/orders/placeOrder/node.ndf");
		String sigIn = "/Values/record[@name='svc_sig']/record[@name='sig_in']/array/record";
		// Only order and note sit at the top of sig_in, because the dash marks id as a field
		// nested inside order.
		assertEquals("order,note", select(placeOrder, sigIn + "/value[@name='field_name']"));
		assertEquals("id", select(placeOrder, sigIn + "[value[@name='field_name']='order']/array/record/value[@name='field_name']"));
		assertEquals("true", select(placeOrder, sigIn + "[value[@name='field_name']='note']/value[@name='field_opt']"));
		String sigOut = "/Values/record[@name='svc_sig']/record[@name='sig_out']";
		// Outputs are wrapped in one record named after the service plus Output, which holds
		// status.
		assertEquals("placeOrderOutput", select(placeOrder, sigOut + "/value[@name='field_name']"));
		assertEquals("status", select(placeOrder, sigOut + "/array/record/value[@name='field_name']"));
		assertEquals("true", select(placeOrder, "/Values/record[@name='auditsettings']/value[@name='onError']"));

		Path transform = packageFolder.resolve("ns/demo/orders/transform/node.ndf");
		assertEquals("pub.flow:transformer", select(transform, "/Values/value[@name='svc_spec']"));
		// transform declares no fields, so no svc_sig record is expected.
		assertEquals("", select(transform, "/Values/record[@name='svc_sig']"));

		// A new empty folder has no code/source, so the task should fail and name that path.
		assertTaskFails(new String[] {temp.newFolder().toString(), "jCreateNodeNdf"}, "code/source");
	}

	@Test
	public void jCreateNodeNdfLeavesAnExistingNodeNdfAlone() throws Exception {
		Path packageFolder = temp.newFolder().toPath();
		write(packageFolder, "code/source/demo/orders.java", SOURCE);
		Path existing = write(packageFolder, "ns/demo/orders/placeOrder/node.ndf", "kept");
		Main.main(new String[] {packageFolder.toString(), "jCreateNodeNdf"});

		assertEquals("kept", new String(Files.readAllBytes(existing), StandardCharsets.UTF_8));
		// The service whose node.ndf already existed is skipped, but the other one still gets its
		// file.
		assertTrue(Files.exists(packageFolder.resolve("ns/demo/orders/transform/node.ndf")));
	}

	@Test
	public void updateBuildWritesVersionAndBuildNumberIntoManifest() throws Exception {
		// each case: the build entry in manifest.v3, then the names and the values of the entries after the task
		String[][] cases = {
			{"", "enabled,version,startup_services,webappLoad,build", "yes,10.1.0.7,,yes,7"},
			{"<value name=\"build\">3</value>", "enabled,version,startup_services,build,webappLoad", "yes,10.1.0.7,,7,yes"}};
		for(String[] buildCase : cases) {
			Path packageFolder = temp.newFolder().toPath();
			Path manifest = write(packageFolder, "manifest.v3", String.format(MANIFEST, buildCase[0]));
			Main.main(new String[] {packageFolder.toString(), "updateBuild", "-PmanifestBuildNumber=10.1.0.7"});

			assertEquals(buildCase[1], select(manifest, "/Values/*/@name"));
			// The null startup_services element has no text, hence the empty slot between the
			// commas.
			assertEquals(buildCase[2], select(manifest, "/Values/*"));
		}
		// An empty folder has no manifest.v3, so the error must name it.
		assertTaskFails(new String[] {temp.newFolder().toString(), "updateBuild", "-PmanifestBuildNumber=10.1.0.7"}, "manifest.v3");
	}
}
