package selteLor.rts;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * This class reads a file containing adapted classes. 
 *
 */
public class AdaptedClassesReader {
	Classifier classifier;
	public AdaptedClassesReader(Classifier regTestSelector){
		this.classifier=regTestSelector;
	}
	
	/**
	 * Reads a file listing adapted classes and adds each listed class that is 
	 * a vertex of the class relations graph to {@link Classifier#AdaptedClasses}. 
	 * The file gives one qualified class name per line.
	 * 
	 * @param filename the file name to read.
	 * @throws Exception any exception.
	 */
	public void readAdaptedClasses(String filename) throws Exception{
		String line="";
	
		BufferedReader reader = new BufferedReader(new FileReader(filename));
		while ((line = reader.readLine()) != null) {
			// Slashes become dots so path-style names match the dotted vertex names. Any line
			// mentioning ".java" is skipped, and names that are not graph vertices are dropped.
			String s = line.replace("/", ".").trim();
			if (!s.contains(".java")) {
				// Reads through the classifier, so it sees the graph set by
				// readClassModelRelations.
				if (classifier.classRelationsGraph.containsVertex(s)) {
					classifier.AdaptedClasses.add(s);
				}
			}
		} reader.close();
	}
}
