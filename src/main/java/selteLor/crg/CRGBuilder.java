/*
 * Builds a directed class relation graph from a parsed UML XMI tree, with one vertex per class
 * name (as "package.Class" when an enclosing package is found) and at most one edge per ordered
 * pair of classes. buildCRG(IXMLElement, String) runs three steps in a fixed order. First,
 * obtainClassIDs maps each xmi:id to a class name and records stereotype applications. Next, the
 * recursive buildCRG turns generalizations, realizations, attribute types, operation parameter and
 * return types and usage dependencies into edges through addEdgeInCRG. Last,
 * addEdgesForTaggedValues adds edges from tagged values, with each edge's relation kinds and
 * counts kept in edgeTypeMap.
 */
package selteLor.crg;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLException;

import org.jgrapht.graph.DefaultDirectedWeightedGraph;
import org.jgrapht.graph.DefaultWeightedEdge;

public class CRGBuilder {
	/**
	 * Static, so these totals are shared by every builder in the JVM and keep growing across
	 * models, since nothing here resets them. They count relationship elements read, not edges: a
	 * generalization between non-test classes adds two edges but one to numGeralization.
	 */
	public static int numGeralization = 0;
	public static int numRealization = 0;
	public static int numAssociation = 0;
	public static int numUsageDependency = 0;
	public static int numOpInputPar = 0;
	public static int numOpReturnType = 0;

	DefaultDirectedWeightedGraph<String, DefaultWeightedEdge> classRelationsGraph = new DefaultDirectedWeightedGraph<>(
			DefaultWeightedEdge.class);

	/**
	 * Holds one entry per edge created in addEdgeInCRG; a repeated relation between the same
	 * ordered pair updates that entry instead of adding an edge.
	 */
	HashMap<DefaultWeightedEdge, ClassRelationType> edgeTypeMap = new HashMap<>();

	public HashMap<DefaultWeightedEdge, ClassRelationType> getEdgeTypeMap() {
		return edgeTypeMap;
	}

	public DefaultDirectedWeightedGraph<String, DefaultWeightedEdge> getClassRelationsGraph() {
		return classRelationsGraph;
	}
	
	HashSet<String> testClasses = new HashSet<>();
	
	public HashSet<String> getTestClasses() {
		return testClasses;
	}

	private PrintWriter writer;

	/**
	 * Maps an element's xmi:id to its class name, for example "_a1" to "shop.Order". It is filled
	 * by obtainClassIDs and read by every relationship lookup, so a relation that points to an id
	 * missing here is skipped.
	 */
	public HashMap<String, String> classIDMapper = new HashMap<>();
	/**
	 * Maps each attribute value of a stereotype application (every attribute except xmi:id,
	 * base_Class included) to that application's base_Class id; a value shared by two applications
	 * keeps the last one.
	 */
	public HashMap<String, String> tageValue2stereoTypeBaseClass = new HashMap<>();
	public HashMap<String, String> stereoTypeID2BaseClass = new HashMap<>();

	/**
	 * Wraps the writer in a PrintWriter only when it is not one already.
	 */
	public CRGBuilder(Writer out) {
		if (out instanceof PrintWriter) {
			writer = (PrintWriter) out;
		} else {
			writer = new PrintWriter(out);
		}
	}

	public CRGBuilder(OutputStream out) {
		writer = new PrintWriter(out);
	}

	@Override
	protected void finalize() throws Throwable {
		writer = null;
		super.finalize();
	}

	@SuppressWarnings("unchecked")
	public void buildCRG(IXMLElement element, String modelFilePath) throws IOException, XMLException {
		// All ids must be mapped before edges are read, because a relationship may point to a
		// class declared later in the file. Tagged values come last because they need both
		// stereotype maps and the vertices added by the earlier steps.
		obtainClassIDs(element);				
		buildCRG(element);
		addEdgesForTaggedValues();
	}

	/**
	 * Links the class named by a tagged value to the stereotyped base class. Self-links and
	 * unknown or absent vertices are skipped.
	 */
	private void addEdgesForTaggedValues() {
		for (String tagValue : tageValue2stereoTypeBaseClass.keySet()) {
			// A tagged value counts only when it equals some stereotype application's xmi:id. For
			// example, value "_s2" on an application to class A, where "_s2" is an application to
			// class B, gives the edge A to B.
			String tagClassID = classIDMapper.get(tageValue2stereoTypeBaseClass.get(tagValue));
			String stereoBaseClass = stereoTypeID2BaseClass.get(tagValue);
			String stereoClassID = classIDMapper.get(stereoBaseClass);

			if (tagClassID != null && stereoClassID != null) {
				if (!tagClassID.equals(stereoClassID)) {
					// Both ends are checked because addEdgeInCRG creates only a missing target,
					// and the graph rejects an edge whose source vertex is absent.
					if (classRelationsGraph.containsVertex(tagClassID) && classRelationsGraph.containsVertex(stereoClassID)) {
						this.addEdgeInCRG(tagClassID, stereoClassID, "TagValue");
					}
				}
			}
		}
	}

//Reading the given UML model file and generate the corresponding CRG.	
	@SuppressWarnings("unchecked")
	public void buildCRG(IXMLElement element) throws IOException, XMLException {
		// Children are visited before their parent, and only elements with children are examined,
		// so a class with no child elements gets no outgoing edges here.
		if (element.getName() != null) {
			if (element.hasChildren()) {				
				for (Enumeration<IXMLElement> enum1 = element.enumerateChildren(); enum1.hasMoreElements();) {
					IXMLElement childElement = enum1.nextElement();
					buildCRG(childElement);
				}
				if (element.getAttribute("xmi:type", "").equals("uml:Class")) {
					this.readClassRelationships(element, true);
				}
				if (element.getAttribute("xmi:type", "").equals("uml:Interface")) {
					this.readClassRelationships(element, false);
				}
				readUsageDependency(element);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void readUsageDependency(IXMLElement element) {
		for (IXMLElement childElement : (Vector<IXMLElement>) element.getChildren()) {
			if (childElement.getAttribute("xmi:type", "").equals("uml:Dependency")
					|| childElement.getAttribute("xmi:type", "").equals("uml:Usage")) {
				// Client and supplier are resolved through classIDMapper; if either id is unknown,
				// the dependency is neither counted nor added.
				String supplierClassID = classIDMapper.get(childElement.getAttribute("supplier", ""));
				String clientClassID = classIDMapper.get(childElement.getAttribute("client", ""));
				if (supplierClassID != null && clientClassID != null) {
					numUsageDependency++;
					if (!classRelationsGraph.containsVertex(clientClassID)) {
						classRelationsGraph.addVertex(clientClassID);
					}
					this.addEdgeInCRG(clientClassID, supplierClassID, "UsageDepedency");
				}
			}
		}
	}

	/**
	 * Self-links are dropped, and a missing target vertex is created, but the source must already
	 * be in the graph. A repeated relation only updates the existing edge's ClassRelationType: two
	 * attributes of type B in class A give one edge A to B with associationCount 2.
	 */
	protected void addEdgeInCRG(String sourceVertex, String targetVertex, String relation) {
		if (!sourceVertex.equals(targetVertex)) {
			if (!classRelationsGraph.containsVertex(targetVertex)) {
				classRelationsGraph.addVertex(targetVertex);
			}
			if (!classRelationsGraph.containsEdge(sourceVertex, targetVertex)) {
				DefaultWeightedEdge newEdge = new DefaultWeightedEdge();
				classRelationsGraph.addEdge(sourceVertex, targetVertex, newEdge);
				// The weight stays 0.0, and how strongly two classes are related lives in the
				// edge's ClassRelationType counts.
				classRelationsGraph.setEdgeWeight(newEdge, 0.0);
				this.addEdgeInformation(newEdge, relation);
			} else {
				DefaultWeightedEdge existingEdge = classRelationsGraph.getEdge(sourceVertex, targetVertex);
				updateEdgeInformation(existingEdge, relation);
			}
		}
	}

	protected void addEdgeInformation(DefaultWeightedEdge newEdge, String relation) {
		ClassRelationType classRelType = new ClassRelationType();
		edgeTypeMap.put(newEdge, classRelType);
		updateRelationType(newEdge, relation);
	}

	protected void updateEdgeInformation(DefaultWeightedEdge existingEdge, String relation) {
		if (edgeTypeMap.containsKey(existingEdge)) {
			updateRelationType(existingEdge, relation);
		}
	}

	/**
	 * Matches the relation string exactly, including the spelling "UsageDepedency", and any other
	 * string changes nothing. Each match sets that kind's flag and adds one to its count.
	 */
	protected void updateRelationType(DefaultWeightedEdge existingEdge, String relation) {
		if (relation.equals("Association")) {
			edgeTypeMap.get(existingEdge).increaseAssociationCount();
			edgeTypeMap.get(existingEdge).setAssociationTrue();
		} else if (relation.equals("Generalization")) {
			edgeTypeMap.get(existingEdge).increaseGeneralizationCount();
			edgeTypeMap.get(existingEdge).setGeneralizationTrue();
		} else if (relation.equals("Realization")) {
			edgeTypeMap.get(existingEdge).increaseRealizationCount();
			edgeTypeMap.get(existingEdge).setRealizationTrue();
		} else if (relation.equals("OpInputParType")) {
			edgeTypeMap.get(existingEdge).increaseOpInputParTypeTCount();
			edgeTypeMap.get(existingEdge).setOpInputParTypeTrue();
		} else if (relation.equals("OpReturnType")) {
			edgeTypeMap.get(existingEdge).increaseOpReturnTypeCount();
			edgeTypeMap.get(existingEdge).setOpReturnTypeTrue();
		} else if (relation.equals("UsageDepedency")) {
			edgeTypeMap.get(existingEdge).increaseUsageDepedencyCount();
			edgeTypeMap.get(existingEdge).setUsageDepedencyTrue();
		} else if (relation.equals("TagValue")) {
			edgeTypeMap.get(existingEdge).increaseTagValueCount();
			edgeTypeMap.get(existingEdge).setTagValueTrue();
		}
	}

	@SuppressWarnings("unchecked")
	public void readClassRelationships(IXMLElement element, boolean checkTest) {
		// A generic name is cut at the first "<", so "Box<T>" becomes "Box", matching the name
		// obtainClassIDs stores.
		String name = element.getAttribute("name", "");

		if (name.contains("<")) {
			name = name.split("[<]")[0].trim();
		}


		String sourceClass = "";
		// This vertex name must equal the name obtainClassIDs stored for the class, or edges
		// pointing here land on another vertex. Only the nearest package is used, so Inner nested
		// in Outer inside package p becomes "p.Inner".
		if (element.getParent().getAttribute("xmi:type", "").equals("uml:Package")) {
			String packageName = element.getParent().getAttribute("name", "");
			sourceClass = packageName + "." + name;

		} else if (element.getName().equals("nestedClassifier")) {
			IXMLElement tempElement = element.getParent();
			
			boolean nearestPackageDetected = false;
			while (tempElement.getParent() != null && !nearestPackageDetected) {

				if (tempElement.getParent().getAttribute("xmi:type", "").equals("uml:Package")) {
					String packageName = tempElement.getParent().getAttribute("name", "");
					sourceClass = packageName + "." + name;
					nearestPackageDetected = true;
				}
				tempElement = tempElement.getParent();
			}
		}

		if (sourceClass.equals("")) {
			sourceClass = name;
		}

		if (!classRelationsGraph.containsVertex(sourceClass)) {
			classRelationsGraph.addVertex(sourceClass);
		}
		
		if (checkTest) {
			// Tests the lowercased simple name, so "OrderTest", "OrderTestCase" and "TestData" all
			// match, and the qualified name is stored.
			if (name.toLowerCase().endsWith("test") || name.toLowerCase().endsWith("testcase") 
					|| name.toLowerCase().startsWith("test")) {
				testClasses.add(sourceClass);
			}
		}		

		if (element.hasChildren()) {
			
			for (Enumeration<IXMLElement> enum1 = element.enumerateChildren(); enum1.hasMoreElements();) {
				IXMLElement childElement = enum1.nextElement();
				if (childElement.getName().equals("generalization")) {
					String child = classIDMapper.get(childElement.getAttribute("general", ""));
					if (child != null) {
						// The count is taken once per generalization element, even when two edges
						// follow. The test check below looks for "test" anywhere in the lowercased
						// qualified name, package included.
						numGeralization++;
						this.addEdgeInCRG(sourceClass, child, "Generalization");
						
						// between non-test classes the relation is also recorded in the reverse direction
						if (!child.toLowerCase().contains("test") && !sourceClass.toLowerCase().contains("test")) {
							this.addEdgeInCRG(child, sourceClass, "Generalization");
						}	
					}
				}

				if (childElement.getName().equals("interfaceRealization")) {
					String interfaceImpl = classIDMapper.get(childElement.getAttribute("supplier", ""));
					if (interfaceImpl != null) {
						numRealization++;
						this.addEdgeInCRG(sourceClass, interfaceImpl, "Realization");
						
						if (!interfaceImpl.toLowerCase().contains("test") && !sourceClass.toLowerCase().contains("test")) {
							this.addEdgeInCRG(interfaceImpl, sourceClass, "Realization");
						}
					}
				}

				if (childElement.getName().equals("ownedAttribute")) {
					// An attribute whose type id is not a mapped class adds no edge.
					String attrType = classIDMapper.get(childElement.getAttribute("type", ""));
					if (attrType != null) {
						numAssociation++;
						this.addEdgeInCRG(sourceClass, attrType, "Association");
					}
				}

				if (childElement.getName().equals("ownedOperation")) {
					if (childElement.hasChildren()) {
						for (Enumeration<IXMLElement> enum3 = childElement
								.enumerateChildren(); enum3.hasMoreElements();) {
							IXMLElement operationElement = enum3.nextElement();
							if (operationElement.getName().equals("ownedParameter")) {
								// A parameter with direction "return" gives the result type; any
								// other direction, or none, is treated as an input parameter in
								// the check below.
								if (operationElement.getAttribute("direction", "").equals("return")) {

									String returnType = classIDMapper
											.get(operationElement.getAttribute("type", ""));
									if (returnType != null) {
										numOpReturnType++;
										this.addEdgeInCRG(sourceClass, returnType, "OpReturnType");
									}
								}

							}

							if (operationElement.getName().equals("ownedParameter")) {
								if (!operationElement.getAttribute("direction", "").equals("return")) {
									String attrType = classIDMapper.get(operationElement.getAttribute("type", ""));
									if (attrType != null) {
										numOpInputPar++;
										this.addEdgeInCRG(sourceClass, attrType, "OpInputParType");
									}
								}

							}

						}
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void obtainClassIDs(IXMLElement element) throws IOException, XMLException {		
		// Post-order like buildCRG, and again only elements with children are examined themselves;
		// a childless class is still mapped when its parent takes the else branch below.
		if (element.getName() != null) {
			if (element.hasChildren()) {
				for (Enumeration<IXMLElement> enum1 = element.enumerateChildren(); enum1.hasMoreElements();) {
					IXMLElement childElement = enum1.nextElement();
					obtainClassIDs(childElement);
				}

				// Enumerations are mapped so they can be edge targets, but buildCRG never reads
				// them as sources. This branch adds no vertex; readClassRelationships adds it
				// later.
				if (element.getAttribute("xmi:type", "").equals("uml:Class")
						|| element.getAttribute("xmi:type", "").equals("uml:Interface")
						|| element.getAttribute("xmi:type", "").equals("uml:Enumeration")) {

					String packageName = "";
					if (element.getParent().getAttribute("xmi:type", "").equals("uml:Package")) {
						packageName = element.getParent().getAttribute("name", "");

					} else if (element.getName().equals("nestedClassifier")) {
						IXMLElement tempElement = element.getParent();				
						boolean nearestPackageDetected = false;
						while (tempElement.getParent() != null && !nearestPackageDetected) {
							
							if (tempElement.getParent().getAttribute("xmi:type", "").equals("uml:Package")) {
								packageName = tempElement.getParent().getAttribute("name", "");
								nearestPackageDetected = true;
							}
							tempElement = tempElement.getParent();
						}
					}

					String className = element.getAttribute("name", "");
					if (className.contains("<")) {
						className = className.split("[<]")[0].trim();
					}

					if (!className.equals("")) {
						if (!packageName.equals("")) {
							classIDMapper.put(element.getAttribute("xmi:id", ""), packageName + "." + className);
						} else {
							classIDMapper.put(element.getAttribute("xmi:id", ""), className);
						}
					}
				} else {
					// Reached when the element is not a classifier itself: its direct class and
					// interface children are mapped and added as vertices, including children that
					// have no children of their own.
					for (IXMLElement childElement : (Vector<IXMLElement>) element.getChildren()) {
						if (childElement.getAttribute("xmi:type", "").equals("uml:Class")
								|| childElement.getAttribute("xmi:type", "").equals("uml:Interface")) {
							
							String packageName = "";
							if (childElement.getParent().getAttribute("xmi:type", "").equals("uml:Package")) {
								packageName = childElement.getParent().getAttribute("name", "");

							} else {
								IXMLElement tempElement = childElement.getParent();
								
								boolean nearestPackageDetected = false;
								// Walks up from the element, checking each ancestor itself, so the
								// nearest enclosing package gives the prefix.
								while (tempElement != null && !nearestPackageDetected) {

									// This branch checks the ancestor itself for being a package,
									// unlike the parent check used above, and takes its name.
									if (tempElement.getAttribute("xmi:type", "").equals("uml:Package")) {
										packageName = tempElement.getAttribute("name", "");
										nearestPackageDetected = true;
									}
									tempElement = tempElement.getParent();
								}
							}
														
							String className = childElement.getAttribute("name", "");
							if (className.contains("<")) {
								className = className.split("[<]")[0].trim();
							}
							if (!className.equals("")) {
								if (!packageName.equals("")) {
									classIDMapper.put(childElement.getAttribute("xmi:id", ""),
											packageName + "." + className);
									classRelationsGraph.addVertex(packageName + "." + className);
								} else {
									classIDMapper.put(childElement.getAttribute("xmi:id", ""),
											className);
									classRelationsGraph.addVertex(className);
								}
							}
						}
					}
				}
				for (IXMLElement childElement : (Vector<IXMLElement>) element.getChildren()) {
					if (childElement.getAttribute("base_Class", "") != null) {
						if (!childElement.getAttribute("base_Class", "").isEmpty()) {
							String baseClass = childElement.getAttribute("base_Class", "");
							String stereoTypeID = childElement.getAttribute("xmi:id", "");
							stereoTypeID2BaseClass.put(stereoTypeID, baseClass);
							// Every attribute but xmi:id is stored as a tag value, so the
							// base_Class id itself also becomes a key.
							for (Enumeration<String> e1 = (Enumeration<String>) childElement.getAttributes()
									.propertyNames(); e1.hasMoreElements();) {
								String atr = e1.nextElement();
								if (!atr.equals("xmi:id")) {
									tageValue2stereoTypeBaseClass.put(childElement.getAttribute(atr, ""),
											baseClass);
								}
							}
						}
					}
				}
			}
		}
	}
}
