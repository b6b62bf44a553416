/*
 * Records which kinds of relation one graph edge stands for, with a boolean flag and a count for
 * each kind. Instances start all false and zero, and the methods here only set flags true or add
 * one. CRGBuilder.updateRelationType always sets a flag and raises its count together, so through
 * that path a flag is true exactly when its count is above zero.
 */
package selteLor.crg;

public class ClassRelationType {
	boolean realization = false;
	boolean generalization = false;
	boolean association = false;
	boolean opInputParType = false;
	boolean opReturnType = false;
	boolean usageDepedency = false;
	boolean tagValue = false;
	

	/**
	 * For example, for an edge A to B built from two attributes of type B and one method returning
	 * B, associationCount is 2 and opReturnTypeCount is 1.
	 */
	int realizationCount = 0;
	int generalizationCount = 0;
	int associationCount = 0;
	int opInputParTypeCount = 0;
	int opReturnTypeCount = 0;
	int usageDepedencyCount = 0;
	int tagValueCount = 0;
	

	public void setRealizationTrue() {
		realization = true;
	}

	public void setGeneralizationTrue() {
		generalization = true;
	}

	public void setAssociationTrue() {
		association = true;
	}

	public void setOpInputParTypeTrue() {
		opInputParType = true;
	}

	public void setOpReturnTypeTrue() {
		opReturnType = true;
	}

	public void setUsageDepedencyTrue() {
		usageDepedency = true;
	}
	
	public void setTagValueTrue() {
		tagValue = true;
	}
	
	public boolean getTagValue() {
		return tagValue;
	}

	public boolean getRealization() {
		return realization;
	}

	public boolean getGeneralization() {
		return generalization;
	}

	public boolean getAssociation() {
		return association;
	}

	public boolean getOpInputParType() {
		return opInputParType;
	}

	public boolean getOpReturnType() {
		return opReturnType;
	}

	public boolean getUsageDepedency() {
		return usageDepedency;
	}

	public void increaseTagValueCount() {
		tagValueCount++;
	}
	public void increaseRealizationCount() {
		realizationCount++;
	}

	public void increaseGeneralizationCount() {
		generalizationCount++;
	}

	public void increaseAssociationCount() {
		associationCount++;
	}

	public void increaseOpInputParTypeTCount() {
		opInputParTypeCount++;
	}

	public void increaseOpReturnTypeCount() {
		opReturnTypeCount++;
	}

	public void increaseUsageDepedencyCount() {
		usageDepedencyCount++;
	}

	public int getUsageDepedencyCount() {
		return usageDepedencyCount;
	}

	public int getRealizationCount() {
		return realizationCount;
	}

	public int getGeneralizationCount() {
		return generalizationCount;
	}

	public int getAssociationCount() {
		return associationCount;
	}

	public int getOpInputParTypeTCount() {
		return opInputParTypeCount;
	}

	public int getOpReturnTypeCount() {
		return opReturnTypeCount;
	}
	
	public int getTagValueCount() {
		return tagValueCount;
	}

}
