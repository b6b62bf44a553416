package selteLor.rts;

import java.util.HashMap;

/**
 * A model representing a list of input crisp variables such as 
 * the probabilistic value for a 
 * class i.e., a certain combination of weights of relations to consider.
 */
public class InputCrispVariable {
	
	//to store combination of weights along with class probability
	HashMap<int[],Double>pathsProbability=new HashMap<int[],Double>();

	//minimum distance value for a class
	int minimumDistance;
	
	//sets the probability for a class with respect to certain weight combination
	void setPathsProbability(int []weightsCombination,double probabilityValue){
		pathsProbability.put(weightsCombination, probabilityValue);
	}
	
	//sets the minimum distance value for a class
	void setMinimumDistance(int distance){
		minimumDistance=distance;
	}
	
	//gets the probability value for a class given a certain weight combination
	double getPathsProbability(int []weightsCombination){
		// Arrays hash by identity, so the lookup finds a value only with the array instance used
		// to store it. Otherwise get returns null, and unboxing it to double throws.
		return pathsProbability.get(weightsCombination);
	}
	
	//get minimum distance for a class
	int getMinimumDistance(){
		return minimumDistance;
	}
}
