/*
 * Tests Classifier both through main, which writes its split into two files named by an output
 * prefix plus RetestableTestClasses.txt and ReusableTestClasses.txt, and through single steps.
 * Those steps cover weight parsing, adapted class reading, invocation edges, the weighted
 * probability and the case of an FCL file that does not load. Fixtures come from the example
 * directory, relative to the working directory, and anything written goes into the temporary
 * folder.
 */
package selteLor.rts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selteLor.crg.ClassRelationType;

public class ClassifierTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Set<String> set(String... names) {
		return new HashSet<>(Arrays.asList(names));
	}

	/**
	 * Reading into a set means the assertions ignore line order and duplicate lines.
	 */
	private Set<String> lines(String prefix, String suffix) throws Exception {
		return new HashSet<>(Files.readAllLines(new File(prefix + suffix).toPath()));
	}

	private File write(String name, String text) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/**
	 * Loads the example weights and FCL rules, then the example model, so a test can call later
	 * steps directly.
	 */
	private Classifier exampleClassifier() throws Exception {
		Classifier cls = new Classifier();
		cls.readConfigurations("example/weights.conf", "example/classifier.fcl");
		cls.readClassModelRelations("example/model.xmi");
		return cls;
	}

	@Test
	public void fiveArgumentFormSplitsTheExampleTestClasses() throws Exception {
		// The prefix is joined to each output file name as a plain string, so it ends in "five-"
		// and does not name a directory.
		String prefix = folder.getRoot() + "/five-";
		// In the five-argument form the arguments are weights, FCL rules, model, adapted classes
		// and output prefix, in that order.
		Classifier.main(new String[] { "example/weights.conf", "example/classifier.fcl", "example/model.xmi",
				"example/adapted.txt", prefix });

		assertEquals(set("tests.AccountTest"), lines(prefix, "RetestableTestClasses.txt"));
		assertEquals(set("tests.TestFormatter"), lines(prefix, "ReusableTestClasses.txt"));
	}

	@Test
	public void sixArgumentFormRetestsTheClassThatInvokesAnAdaptedPath() throws Exception {
		String prefix = folder.getRoot() + "/six-";
		// The invocations file is inserted before the adapted classes. With it,
		// tests.TestFormatter also becomes retestable and nothing remains reusable.
		Classifier.main(new String[] { "example/weights.conf", "example/classifier.fcl", "example/model.xmi",
				"example/invocations.txt", "example/adapted.txt", prefix });

		assertEquals(set("tests.AccountTest", "tests.TestFormatter"), lines(prefix, "RetestableTestClasses.txt"));
		assertEquals(set(), lines(prefix, "ReusableTestClasses.txt"));
	}

	@Test
	public void readConfigurationsPutsEachWeightAtItsIndex() throws Exception {
		// The keys are written in the reverse of index order. The expected array puts association
		// at index 0 and tagValue at index 6, so each weight's position comes from its key, not
		// from its line. Only the weights and the threshold are asserted, not the FCL path.
		File config = write("weights.conf", "tagValue=7\nusageDependency=6\noperationInputParameter=5\n"
				+ "operationReturnType=4\ngeneralization=3\nrealization=2\nassociation=1\nselectionThreshold=0.25\n");
		Classifier cls = new Classifier();
		cls.readConfigurations(config.getPath(), "rules.fcl");

		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7 }, cls.weightsSet);
		assertEquals(0.25, cls.selectionThreshold, 0.0);
	}

	@Test
	public void adaptedClassesTakeSlashedNamesAndDropJavaLinesAndUnknownClasses() throws Exception {
		// "bank/Customer" is accepted as bank.Customer. The ".java" line and shop.Cart, which is
		// not in the model, are both expected to be dropped.
		File adapted = write("adapted.txt", "bank/Customer\nbank/Account.java\nshop.Cart\n");
		Classifier cls = exampleClassifier();
		cls.getAdaptedClassReader().readAdaptedClasses(adapted.getPath());

		assertEquals(set("bank.Customer"), cls.getAdaptedClasses());
	}

	@Test
	public void invocationsAddUsageOnlyFromTestClassesBetweenVertices() throws Exception {
		// Only the first line is expected to add an edge, because both $ suffixes reduce to
		// tests.AccountTest -> bank.Bank. The second line reuses an existing edge, and the
		// self-invocation adds nothing. bank.Bank is not a test class, and shop.Cart is not a
		// vertex.
		File invocations = write("invocations.txt", "tests.AccountTest$1 --> bank.Bank$Inner\n"
				+ "tests.AccountTest --> bank.Account\n" + "tests.AccountTest --> tests.AccountTest\n"
				+ "bank.Bank --> util.Formatter\n" + "tests.AccountTest --> shop.Cart\n");
		Classifier cls = exampleClassifier();
		// The count is taken before the invocations are read, so the assertion below checks for
		// exactly one new edge.
		int edges = cls.classRelationsGraph.edgeSet().size();
		cls.readTestClassesDirectInvocations(invocations.getPath());

		assertEquals(edges + 1, cls.classRelationsGraph.edgeSet().size());
		ClassRelationType added = cls.edgeTypeMap.get(cls.classRelationsGraph.getEdge("tests.AccountTest", "bank.Bank"));
		assertEquals(1, added.getUsageDepedencyCount());
		ClassRelationType repeated = cls.edgeTypeMap
				.get(cls.classRelationsGraph.getEdge("tests.AccountTest", "bank.Account"));
		assertEquals(1, repeated.getUsageDepedencyCount());
		assertEquals(1, repeated.getAssociationCount());
		assertFalse(cls.classRelationsGraph.containsVertex("shop.Cart"));
	}

	@Test
	public void probabilityIsTheWeightedShareOfEdgesOnAdaptedPaths() throws Exception {
		Classifier cls = exampleClassifier();
		HashSet<String> reachable = new HashSet<>(set("tests.AccountTest", "bank.Account", "bank.Entity",
				"bank.Store", "bank.Customer", "util.Formatter"));
		HashSet<String> onPaths = new HashSet<>(reachable);
		onPaths.remove("util.Formatter");

		// association 3 on three edges, generalization and realization 1 on two each: 10 of 13
		assertEquals(10.0 / 13, cls.getProbability(reachable, onPaths, cls.weightsSet), 1e-9);
		// With every weight at zero the expected result is exactly 0.0, compared with a delta of
		// zero.
		assertEquals(0.0, cls.getProbability(reachable, onPaths, new int[7]), 0.0);
	}

	@Test
	public void classificationWritesNothingWhenTheFclDoesNotLoad() throws Exception {
		Classifier cls = new Classifier();
		// The FCL path names a file that was never created.
		cls.readConfigurations("example/weights.conf", folder.getRoot() + "/missing.fcl");
		String prefix = folder.getRoot() + "/none-";

		// The classification is expected to return null and to create neither output file.
		assertNull(cls.classifyBasedOnFuzzyLogicWithWieght(prefix));
		assertFalse(new File(prefix + "RetestableTestClasses.txt").exists());
		assertFalse(new File(prefix + "ReusableTestClasses.txt").exists());
	}
}
