/*
 * Tests that ClassModelReader turns UML XMI into a class relations graph, whose vertices are
 * qualified class names, and an edge type map, which records on each edge its relation kinds and
 * counts. One test reads the shared example model; the others write a small model into a temporary
 * folder through read. The edges helper reduces the graph and map to plain strings so that
 * assertEquals can compare a whole graph in one step.
 */
package selteLor.crg;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.jgrapht.graph.DefaultWeightedEdge;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassModelReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Each edge as "source -> target" with the relation kinds it carries and their counts. */
	private static Map<String, String> edges(ClassModelReader reader) {
		Map<String, String> edges = new TreeMap<>();
		for (DefaultWeightedEdge edge : reader.getClassRelationsGraph().edgeSet()) {
			// There is no null check, so an edge missing from the edge type map would throw a
			// NullPointerException here.
			ClassRelationType t = reader.geteEdgeTypeMap().get(edge);
			// Each present kind adds a part that starts with a space, and trim removes the leading
			// one. An edge carrying only one association becomes " association=1" and then
			// "association=1". An edge with no kinds set becomes the empty string.
			String kinds = (t.getGeneralization() ? " generalization=" + t.getGeneralizationCount() : "")
					+ (t.getRealization() ? " realization=" + t.getRealizationCount() : "")
					+ (t.getAssociation() ? " association=" + t.getAssociationCount() : "")
					+ (t.getOpInputParType() ? " input=" + t.getOpInputParTypeTCount() : "")
					+ (t.getOpReturnType() ? " return=" + t.getOpReturnTypeCount() : "")
					+ (t.getUsageDepedency() ? " usage=" + t.getUsageDepedencyCount() : "")
					+ (t.getTagValue() ? " tagValue=" + t.getTagValueCount() : "");
			edges.put(reader.getClassRelationsGraph().getEdgeSource(edge) + " -> "
					+ reader.getClassRelationsGraph().getEdgeTarget(edge), kinds.trim());
		}
		return edges;
	}

	private static HashSet<String> set(String... names) {
		return new HashSet<>(Arrays.asList(names));
	}

	private ClassModelReader read(String model) throws Exception {
		// TemporaryFolder.newFile fails if the file already exists, so read can be called only
		// once per test.
		File file = folder.newFile("model.xmi");
		// The fragment is wrapped in an XML declaration and a uml:Model root that declares the xmi
		// and uml prefixes, so it parses as a complete document.
		Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n<uml:Model xmlns:xmi=\"x\" xmlns:uml=\"u\" name=\"model\">"
				+ model + "</uml:Model>").getBytes());
		ClassModelReader reader = new ClassModelReader();
		reader.readUMLClassModel(file.getPath());
		return reader;
	}

	@Test
	public void readsTheExampleModelIntoClassRelationsGraph() throws Exception {
		ClassModelReader reader = new ClassModelReader();
		// This is a relative path, resolved against the working directory, so the test must run
		// from the project root.
		reader.readUMLClassModel("example/model.xmi");

		assertEquals(set("bank.Store", "bank.Entity", "bank.Customer", "bank.Account", "bank.Bank", "util.Ledger",
				"util.Formatter", "tests.AccountTest", "tests.TestFormatter"), reader.getClassRelationsGraph().vertexSet());
		// The test classes are also vertices, as the set above shows, and here they are reported
		// separately as well.
		assertEquals(set("tests.AccountTest", "tests.TestFormatter"), reader.getTestClasses());
		Map<String, String> expected = new TreeMap<>();
		// Generalization and realization are expected in both directions between the two classes.
		// Association, input, return, usage and tagValue are expected only from the using class.
		expected.put("bank.Account -> bank.Entity", "generalization=1");
		expected.put("bank.Entity -> bank.Account", "generalization=1");
		expected.put("bank.Account -> bank.Store", "realization=1");
		expected.put("bank.Store -> bank.Account", "realization=1");
		expected.put("bank.Account -> bank.Customer", "association=1");
		expected.put("bank.Account -> util.Formatter", "association=1");
		expected.put("bank.Bank -> bank.Customer", "input=1");
		expected.put("bank.Bank -> bank.Account", "return=1");
		expected.put("bank.Bank -> util.Ledger", "usage=1");
		expected.put("util.Ledger -> bank.Customer", "tagValue=1");
		expected.put("tests.AccountTest -> bank.Account", "association=1");
		expected.put("tests.TestFormatter -> util.Formatter", "association=1");
		assertEquals(expected, edges(reader));
	}

	@Test
	public void nestedClassWithNoPackageKeepsItsBareName() throws Exception {
		// Outer and its nested Inner each own an attribute whose type is the xmi:id "other", and
		// no package encloses any of them.
		ClassModelReader reader = read("<packagedElement xmi:type=\"uml:Class\" xmi:id=\"outer\" name=\"Outer\">"
				+ "<ownedAttribute xmi:id=\"a1\" type=\"other\"/>"
				+ "<nestedClassifier xmi:type=\"uml:Class\" xmi:id=\"inner\" name=\"Inner\">"
				+ "<ownedAttribute xmi:id=\"a2\" type=\"other\"/></nestedClassifier></packagedElement>"
				+ "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"other\" name=\"Other\"/>");

		assertEquals(set("Inner", "Other", "Outer"), reader.getClassRelationsGraph().vertexSet());
		assertEquals(set("Outer -> Other", "Inner -> Other"), edges(reader).keySet());
	}

	@Test
	public void classInsideNonPackageContainerTakesTheNameOfItsPackage() throws Exception {
		// Ledger sits inside the component core inside package bank. The expected name is
		// bank.Ledger, so the component adds nothing to the qualified name. Book's attribute
		// refers to Ledger by its id "ledger".
		ClassModelReader reader = read("<packagedElement xmi:type=\"uml:Package\" xmi:id=\"p\" name=\"bank\">"
				+ "<packagedElement xmi:type=\"uml:Component\" xmi:id=\"c\" name=\"core\">"
				+ "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"ledger\" name=\"Ledger\"/></packagedElement>"
				+ "<packagedElement xmi:type=\"uml:Class\" xmi:id=\"book\" name=\"Book\">"
				+ "<ownedAttribute xmi:id=\"a\" type=\"ledger\"/></packagedElement></packagedElement>");

		assertEquals(set("bank.Book -> bank.Ledger"), edges(reader).keySet());
	}
}
