package selteLor.rts;

import selteLor.crg.CRGBuilder;
import selteLor.crg.ClassModelReader;
import selteLor.crg.ClassRelationType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sourceforge.jFuzzyLogic.FIS;

import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.jgrapht.graph.DefaultDirectedWeightedGraph;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.EdgeReversedGraph;
import org.jgrapht.traverse.BreadthFirstIterator;

/**
 * This class implements the regression test selection, classifying test classes 
 * with a fuzzy inference system.
 *
 */
public class Classifier {
	
	/**
	 * This graph is replaced by readClassModelRelations, so code holding the Classifier rather
	 * than this reference sees the new graph.
	 */
	protected DefaultDirectedWeightedGraph<String, DefaultWeightedEdge> classRelationsGraph = new DefaultDirectedWeightedGraph(
			DefaultWeightedEdge.class);
	
	//<ClassName,InputCrispVariable>: stores all the probabilities values of the test classes 
	//along with their minimum distances to the focus classes (set of adapted classes)
	protected HashMap<String,InputCrispVariable>ClassCrispValueMap=new HashMap<String,InputCrispVariable>();
	
	protected HashSet<String>AdaptedClasses=new HashSet<String>();
	protected HashSet<String>testClasses =new HashSet<String>();
	protected HashMap<DefaultWeightedEdge, ClassRelationType> edgeTypeMap = new HashMap<DefaultWeightedEdge, ClassRelationType>();
	/**
	 * Relation weights by index: 0 association, 1 realization, 2 generalization, 3 operation
	 * return type, 4 operation input parameter, 5 usage dependency, 6 tag value. Unset entries
	 * stay 0, so that relation adds nothing.
	 */
	protected int [] weightsSet= new int[7];
	protected double selectionThreshold;
	/**
	 * This is the distance kept for a test class that reaches no adapted class.
	 */
	protected static final int MIN_DISTANCE=Integer.MAX_VALUE;
	protected AdaptedClassesReader adaptedClassesReader=new AdaptedClassesReader(this);
	String fclFile;
	
	protected AdaptedClassesReader getAdaptedClassReader(){
		return this.adaptedClassesReader;
	}
	protected DefaultDirectedWeightedGraph<String, DefaultWeightedEdge> getClassRelationsGraph(){
		return  this.classRelationsGraph;
	}
	
	protected HashMap<DefaultWeightedEdge, ClassRelationType> getEdgeTypeMap(){
		return this.edgeTypeMap;
		
	}
	
	protected HashSet<String> getAdaptedClasses(){
		return this.AdaptedClasses;
	}
	
	protected HashSet<String> getTestClasses(){
		return this.testClasses;
	}
	/**
	 * This method reads a class model and constructs a class relations graph with the help of {@link ClassModelReader}.
	 *
	 * @param fileClassModel the class model file path
	 * @throws Exception any exception
	 */
	public void readClassModelRelations(String fileClassModel)
			throws Exception {
		
		ClassModelReader modelReader = new ClassModelReader();
		
		modelReader.readUMLClassModel(fileClassModel);
		classRelationsGraph = modelReader.getClassRelationsGraph();
		testClasses =modelReader.getTestClasses();
		edgeTypeMap = modelReader.geteEdgeTypeMap();
	}
	
	/**
	 * For each test class that is a graph vertex, records its distance to the nearest adapted
	 * class and the weighted share of reachable edges on paths to adapted classes. weightsSet and
	 * AdaptedClasses must be loaded first.
	 */
	protected void calculateValuesOfInputCrispVariables(){
		
		//Graph with reverse edges
		EdgeReversedGraph<String, DefaultWeightedEdge>reversedGraph=new EdgeReversedGraph<String,DefaultWeightedEdge>(
				classRelationsGraph);
		
		// The reversed graph is a view built once; walking it from the adapted classes finds the
		// nodes that can reach them.
		Iterator<String> iter=testClasses.iterator();//iterates over all the test classes
		
		//for each test class
		while (iter.hasNext()){
			
			String testClass=iter.next();
			
			//vertex exists in class model graph
			if(classRelationsGraph.containsVertex(testClass)){
				
				int minimumDistance=MIN_DISTANCE;
				
				double minimumPathProbability=0.0;
				Iterator<String> adCls=AdaptedClasses.iterator();
				//for each class in focus
				while(adCls.hasNext()){
					
					String adaptedClass=adCls.next();
					
					if(classRelationsGraph.containsVertex(adaptedClass)){
					
						// A test class that is itself adapted gets distance 0 and probability 1.0.
						// The later maximum keeps 1.0 while weights are non-negative, because the
						// ratio cannot then exceed 1.
						if(testClass.equals(adaptedClass)){
							minimumDistance=0;
							minimumPathProbability=1.0;
							continue;
						}
						
						else{
						// Null means there is no directed path, and the distance is left
						// unchanged. getLength counts the edges of the path Dijkstra picks by
						// weight.
						if(DijkstraShortestPath.findPathBetween(classRelationsGraph,
								testClass,adaptedClass)!=null){
						int distance=DijkstraShortestPath.findPathBetween(classRelationsGraph,
								testClass,adaptedClass).getLength();
						
						//calculate minimum distance
						if (distance<minimumDistance){
							
							minimumDistance=distance;
							
						}
						}
						else{
							continue;
						}
						
						
					}
					}
				}
				
				InputCrispVariable crispValues=new InputCrispVariable();
				//set minimum distance value for a test class
				crispValues.setMinimumDistance(minimumDistance);
				
				//all reachable class from test class
				HashSet<String>allReachableClasses=getNodesReachableFromTestClass(testClass);
				
				HashSet<String> nodesOnPathsFromTestClassToFocusClasses=getNodesReachingAdaptedClasses(
						allReachableClasses,AdaptedClasses,reversedGraph);
				
				double minimumAdaptedPathProbability=0.0;
				
				minimumAdaptedPathProbability=getProbability(allReachableClasses,nodesOnPathsFromTestClassToFocusClasses,weightsSet);
				
				// The larger probability is stored, keyed by the weightsSet array itself.
				if(minimumAdaptedPathProbability>minimumPathProbability){
				//calculate probability values for associated paths from test class
				crispValues.setPathsProbability(weightsSet, minimumAdaptedPathProbability);
				}
				else {
					crispValues.setPathsProbability(weightsSet, minimumPathProbability);
				}
				ClassCrispValueMap.put(testClass, crispValues);

			}
		}
		
	}
	
	/**
	 * Classifies every entry of ClassCrispValueMap. Membership of tc in Retestable at or above
	 * selectionThreshold marks a class retestable. Returns null, writing no file, if the FCL file
	 * fails to load.
	 */
	protected HashSet<String> classifyBasedOnFuzzyLogicWithWieght(String fileName){
		HashSet<String> retestableTestClasses = new HashSet<String>();
		HashSet<String> reusableTestClasses = new HashSet<String>();
		
		FIS fis;
		
		fis = FIS.load(fclFile, true);

		// Error while loading?
		if (fis == null) {
			System.err.println("Can't load file: '" + fclFile + "'");
			return null;
		}

		for(String className : ClassCrispValueMap.keySet()){
				// The FCL file must define inputs p and d and output tc with a Retestable term. A
				// test class that reaches no adapted class passes d as Integer.MAX_VALUE.
				fis.setVariable("p", ClassCrispValueMap.get(className).getPathsProbability(weightsSet));
				fis.setVariable("d", ClassCrispValueMap.get(className).getMinimumDistance());
				fis.evaluate();
				
				if (fis.getVariable("tc").getMembership("Retestable") >= selectionThreshold) {
					retestableTestClasses.add(className);
					
				}else{
					reusableTestClasses.add(className);
				}
		
		}

		try {
			// Each output file is fileName plus a suffix and is overwritten every run. A write
			// failure is printed, and the other file is still attempted.
			FileWriter fw = new FileWriter(fileName + "RetestableTestClasses.txt", false);
			Iterator<String> iter = retestableTestClasses.iterator();
			while (iter.hasNext()) {
				fw.write(iter.next());
				fw.write("\n");
			}
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			FileWriter fw = new FileWriter(fileName + "ReusableTestClasses.txt", false);
			Iterator<String> iter = reusableTestClasses.iterator();
			while (iter.hasNext()) {
				fw.write(iter.next());
				fw.write("\n");
			}
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		

		return retestableTestClasses;
	
	}
	

	/**
	 * This method takes a test class and iterates over the class relations graph in order to cover nodes reachable from it.
	 * The reachability is determined but graph traversal giving {@link BreadthFirstIterator} to {@link Classifier#classRelationsGraph}
	 * with the givenTest class
	 * 
	 * @param testClass a test class
	 * @return a set of nodes or class names reachable from the given test class
	 */
	protected HashSet<String> getNodesReachableFromTestClass(String testClass ){
		//to set nodes 
		HashSet<String> allNodesReachable =new HashSet<String>();
		
			// The start vertex comes first, so the set always holds the test class itself. Only
			// outgoing edges are followed.
			BreadthFirstIterator<String, DefaultWeightedEdge> node = new BreadthFirstIterator<>(
					classRelationsGraph, testClass);
			while (node.hasNext()) {
				
				String currentClass = node.next();
				//add current class in the set
				allNodesReachable.add(currentClass);

			}

		return allNodesReachable;
	}
	
	//to get nodes on paths from test class to adapted classes
	protected HashSet<String> getNodesReachingAdaptedClasses(HashSet<String> allNodesReachableFromTestClass,
			HashSet<String>adaptedClasses,EdgeReversedGraph<String, DefaultWeightedEdge>graph){
		
		HashSet<String>nodesConnectingTestClassWithAdaptedClasses=new HashSet<String>();
		
		BreadthFirstIterator<String, DefaultWeightedEdge> iter=new BreadthFirstIterator(
				graph,adaptedClasses);
		
		while(iter.hasNext()){
			
			String currentNode=iter.next();
			//from this node we can reach test class if it is in allNodes set
			if (allNodesReachableFromTestClass.contains(currentNode)){
				//add it in desired set
				nodesConnectingTestClassWithAdaptedClasses.add(currentNode);
			}
		}
		return nodesConnectingTestClassWithAdaptedClasses;
	}
	
	/**
	 * Ratio of the weight of edges between on-path nodes to the weight of all edges leaving
	 * reachable nodes. For example, a total of 10 with 4 on paths gives 0.4. A total of zero or
	 * less is returned unchanged, which avoids dividing by zero.
	 */
	protected double getProbability(HashSet<String> allNodesReachableFromTest, HashSet<String> 
		nodesOnPathsFromTestClassToFocusClasses,int[]weightsSet){
		
		//to set total number of edges
		Set<DefaultWeightedEdge> edgeSet=new HashSet<DefaultWeightedEdge>();
		//to set total number of edges on adapted paths
		Set<DefaultWeightedEdge> adaptedPathsEdgeSet=new HashSet<DefaultWeightedEdge>();
		
		Iterator<String> NodeIter=allNodesReachableFromTest.iterator();
		
		//find set of edges
		while(NodeIter.hasNext()){
			String currentNode=NodeIter.next();
			edgeSet.addAll(classRelationsGraph.outgoingEdgesOf(currentNode));
		}
		
		double totalWeightsOfPaths=0.0;
		
		totalWeightsOfPaths=getWeightsOfEdgeSet(edgeSet, weightsSet);
		
		Iterator<String> Iter=allNodesReachableFromTest.iterator();
		
		//find set of adapted path edges
		while(Iter.hasNext()){
			String currentNode=Iter.next();
			if (nodesOnPathsFromTestClassToFocusClasses.contains(currentNode)){
				Set<DefaultWeightedEdge> outgoingEdges = new HashSet<DefaultWeightedEdge>();
				outgoingEdges.addAll(classRelationsGraph.outgoingEdgesOf(currentNode));
				
				Iterator<DefaultWeightedEdge> edgeIter=outgoingEdges.iterator();
				
				while(edgeIter.hasNext()){
					DefaultWeightedEdge edge=edgeIter.next();
					// Both ends must be on-path nodes, so an edge from a path node to an unrelated
					// class is excluded.
					if(nodesOnPathsFromTestClassToFocusClasses.contains(classRelationsGraph.getEdgeTarget(edge))){
						adaptedPathsEdgeSet.add(edge);
					}
				}
				
			}
		}
		
		double totalWeightsOfAdaptedPaths=0.0;
		
		totalWeightsOfAdaptedPaths=getWeightsOfEdgeSet(adaptedPathsEdgeSet, weightsSet);
		
		//probability means ratio
		double probability=totalWeightsOfPaths;
		if( probability>0.0){
		probability=totalWeightsOfAdaptedPaths/totalWeightsOfPaths;
		}
		
		return probability;
		
	}
	
	
	/**
	 * Sums weight times count for every relation flagged on each edge. Edges with no edgeTypeMap
	 * entry add nothing. For example, association count 2 at weight 3 plus usage count 1 at weight
	 * 5 gives 11.
	 */
	private double getWeightsOfEdgeSet(Set<DefaultWeightedEdge> set,int[]weightsSet){
		
		//to store total weights of the path between test classes and focus classes
		double totalWeights = 0;

		Iterator<DefaultWeightedEdge> iteratorEdge = set.iterator();
		while (iteratorEdge.hasNext()) {
			DefaultWeightedEdge edg = iteratorEdge.next();
			ClassRelationType type = edgeTypeMap.get(edg);
			
			//if not null
			if (type != null) {
				
				if (type.getAssociation()) {
					totalWeights += (weightsSet[0] * type.getAssociationCount());
				}
				if (type.getRealization()) {
					totalWeights += (weightsSet[1]* type.getRealizationCount());
				}
				if (type.getGeneralization()) {
					totalWeights += (weightsSet[2]* type.getGeneralizationCount());
				}
				if (type.getOpReturnType()) {
					totalWeights += (weightsSet[3]* type.getOpReturnTypeCount());
				}
				if (type.getOpInputParType()) {
					totalWeights += (weightsSet[4]* type.getOpInputParTypeTCount());
				}
				if (type.getUsageDepedency()) {
					totalWeights += (weightsSet[5]* type.getUsageDepedencyCount());
				}
				if (type.getTagValue()) {
					totalWeights += (weightsSet[6]* type.getTagValueCount());
				}
			}
		}
		
		return totalWeights;
	}
	
	/**
	 * Adds usage-dependency edges from lines of the form "source --> target". Only test-class
	 * sources whose two ends are both graph vertices count, and self-calls are skipped.
	 */
	protected void readTestClassesDirectInvocations(String filename) throws IOException {
		String line = "";
		BufferedReader reader = new BufferedReader(new FileReader(filename));

		String delim = "-->";
		// The character class makes split match a literal dollar, and text from the first one
		// onward is dropped from each name.
		String dollar = "[$]";

		while ((line = reader.readLine()) != null) {

			if (line.contains(delim)) {
				// A line needs text after the delimiter, because split drops trailing empty
				// strings and leaves no second element.
				String[] str = line.split(delim);
				String s = str[0].trim(); // contains
											// source
				String t = str[1].trim(); // contains
											// target

				String[] str2 = s.split(dollar);
				
				

				String source = str2[0].trim();

				str2 = t.split(dollar);

				String target = str2[0].trim();

				if (testClasses.contains(source)) {
					
					
					if(classRelationsGraph.containsVertex(source)&&classRelationsGraph
							.containsVertex(target)){
						
						//the invoking class may exist in test classes set but we have to check 
						//whether it's also a vertex of the class relations graph or not 
						//(we may have excluded this class while constructing class relations graph)
					
					if(!source.equals(target)){
						// Counted for every non-self invocation, whether or not the edge already
						// exists.
						CRGBuilder.numUsageDependency++;
						if (!classRelationsGraph.containsEdge(source, target)) {
									DefaultWeightedEdge relation = new DefaultWeightedEdge();

									classRelationsGraph.addEdge(source,target,relation);
									// Weight 0.0 makes this edge cost nothing to Dijkstra, so
									// paths through invocations are preferred.
									classRelationsGraph.setEdgeWeight(relation, 0.0);
									ClassRelationType classRelationType = new ClassRelationType();
									classRelationType.setUsageDepedencyTrue();
									classRelationType.increaseUsageDepedencyCount();
									edgeTypeMap.put(relation, classRelationType);
						} else {
									DefaultWeightedEdge relation = classRelationsGraph
											.getEdge(source, target);
									
									
									// An existing edge with no type entry records nothing for this
									// invocation.
									if (edgeTypeMap.containsKey(relation)) {
										edgeTypeMap.get(relation)
												.increaseUsageDepedencyCount();
										edgeTypeMap.get(relation).setUsageDepedencyTrue(); 
	

		}
											
									}
						
					}
					
						
								 
	}
				}
}
}
		reader.close();
	}
	
	/**
	 * Each line must be name=value. A selectionThreshold line sets a double, and every other line
	 * must hold an integer after '=' even when no weight name matches, or parsing throws.
	 */
	protected void readConfigurations(String configFile,String fclfile) throws IOException {

		this.fclFile=fclfile;
		String line = "";
		BufferedReader reader = new BufferedReader(new FileReader(configFile));
		
		
		while ((line = reader.readLine()) != null) {
			
			if(line.contains("selectionThreshold")){
					String splitedString=line.split("=")[1].trim();
					selectionThreshold=Double.parseDouble(splitedString);
				
			}else{
				
				int flagVale=Integer.parseInt(line.split("=")[1].trim());
				// Names are matched by substring in this order. The index mapping must agree with
				// getWeightsOfEdgeSet.
				if(line.contains("association")){
					
					weightsSet[0]=flagVale;
					
				}else if(line.contains("realization")){
					
					weightsSet[1]=flagVale;
					
				}
				else if(line.contains("generalization")){
					
					weightsSet[2]=flagVale;
				}
				else if(line.contains("operationReturnType")){
					
					weightsSet[3]=flagVale;
				}
				else if(line.contains("operationInputParameter")){
					
					weightsSet[4]=flagVale;
				}
				else if(line.contains("usageDependency")){
					
					weightsSet[5]=flagVale;
				}
				else if(line.contains("tagValue")){
					
					weightsSet[6]=flagVale;
				}
				
			}
		}
		reader.close();
		
	}	
	
	

	
	
	/**
	 * Six arguments include a direct invocations file, five omit it, and any other count does
	 * nothing. Invocations are read after the model because they need its graph and test classes.
	 */
	public static void main(String[]args) throws Exception{
		
		//configuration file, FCL file, class model file, direct invocations file, focus file, result file prefix
		if (args.length==6){
			Classifier cls=new Classifier();
			//configurations
			cls.readConfigurations(args[0],args[1]);
			//class model
			cls.readClassModelRelations(args[2]);
			//test classes direct invocations
			cls.readTestClassesDirectInvocations(args[3]);
			//focus classes or changed classes
			cls.getAdaptedClassReader().readAdaptedClasses(args[4]);
			//calculate values of input crisp variables for the fuzzy system 
			cls.calculateValuesOfInputCrispVariables();
			//fuzzy inference system
			cls.classifyBasedOnFuzzyLogicWithWieght(args[5]);
		}
		else if(args.length==5){
			
Classifier cls=new Classifier();
			
			//configurations
			cls.readConfigurations(args[0],args[1]);
			//class model
			cls.readClassModelRelations(args[2]);
			//focus classes or changed classes
			cls.getAdaptedClassReader().readAdaptedClasses(args[3]);
			//calculate values of input crisp variables for the fuzzy system 
			cls.calculateValuesOfInputCrispVariables();
			//fuzzy inference system
			cls.classifyBasedOnFuzzyLogicWithWieght(args[4]);
		}
	}
	
	
}
