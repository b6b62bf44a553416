/*
 * Stand-in for jFuzzyLogic's FIS, which the Maven registry does not serve. It holds only the
 * members that Classifier calls, and hands the reading of the FCL file and the inference on to
 * jfuzzylite.
 */
package net.sourceforge.jFuzzyLogic;

import java.io.File;

import com.fuzzylite.Engine;
import com.fuzzylite.imex.FclImporter;

public class FIS {

	private final Engine engine;

	private FIS(Engine engine) {
		this.engine = engine;
	}

	/**
	 * Reads a fuzzy control (FCL) file. Returns null when the file can't be read or parsed, or
	 * when the engine it describes is not ready to run; with verbose the reason is printed.
	 */
	public static FIS load(String fileName, boolean verbose) {
		try {
			Engine engine = new FclImporter().fromFile(new File(fileName));
			StringBuilder status = new StringBuilder();
			if (engine.isReady(status)) {
				return new FIS(engine);
			}
			if (verbose) {
				System.err.println(status);
			}
		} catch (Exception e) {
			if (verbose) {
				System.err.println(e);
			}
		}
		return null;
	}

	public void setVariable(String name, double value) {
		engine.setInputValue(name, value);
	}

	public void evaluate() {
		engine.process();
	}

	public Variable getVariable(String name) {
		if (engine.hasOutputVariable(name)) {
			return new Variable(engine.getOutputVariable(name));
		}
		return new Variable(engine.getInputVariable(name));
	}

	/** A variable of the loaded system, read after evaluate. */
	public static class Variable {

		private final com.fuzzylite.variable.Variable variable;

		Variable(com.fuzzylite.variable.Variable variable) {
			this.variable = variable;
		}

		/**
		 * The membership, in the named term, of the variable's value: the input given, or for an
		 * output its defuzzified value.
		 */
		public double getMembership(String termName) {
			return variable.getTerm(termName).membership(variable.getValue());
		}
	}
}
