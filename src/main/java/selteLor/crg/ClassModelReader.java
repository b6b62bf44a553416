package selteLor.crg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;

import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLParserFactory;

import org.jgrapht.graph.DefaultDirectedWeightedGraph;
import org.jgrapht.graph.DefaultWeightedEdge;

/**
 * Parses a UML XMI file and exposes the graph, edge types and test classes built from it. All
 * getters need readUMLClassModel to have run first, or builder is null.
 */
public class ClassModelReader {

	CRGBuilder builder;

	public void readUMLClassModel(String modelFilePath) throws Exception {		
		IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
		parser.setReader(StdXMLReader.fileReader(modelFilePath));
		XMLElement root = (XMLElement) parser.parse();

		// The builder is given a throwaway in-memory writer, so nothing it prints reaches a file
		// or the console.
		Writer out = new StringWriter();
		PrintWriter pw2 = new PrintWriter(out, true);
		builder = new CRGBuilder(pw2);
		builder.buildCRG(root, modelFilePath);

		out.flush();
		pw2.flush();
	}

	public HashMap<DefaultWeightedEdge, ClassRelationType> geteEdgeTypeMap() {
		return builder.getEdgeTypeMap();
	}
	
	public DefaultDirectedWeightedGraph<String, DefaultWeightedEdge> getClassRelationsGraph(){
		return builder.getClassRelationsGraph();
	}
	
	public HashSet<String> getTestClasses() {
		return builder.getTestClasses();
	}
	
}
