/*
 * Decides from a Soot program dependence graph whether uses of a given API are guarded by
 * activity-state checks. traversePDG collects CFG nodes whose text names any entry of
 * StaticData.activityCheckingAPIs, and region nodes whose text contains the API. getResult is then
 * true only when both sets are non-empty and every API node depends on every check node.
 */
package edu.evvonia.soot;

import edu.evvonia.url.StaticData;

import java.util.ArrayList;
import java.util.Iterator;

import soot.toolkits.graph.pdg.PDGNode;
import soot.toolkits.graph.pdg.ProgramDependenceGraph;

public class PDGAnalysis {

	ArrayList<PDGNode> dialogOperation = new ArrayList<PDGNode>();
	ArrayList<PDGNode> activityChecking = new ArrayList<PDGNode>();

	
	public Boolean traversePDG(ProgramDependenceGraph pdg, String api) {
		
		Iterator<PDGNode> it = pdg.iterator();
		
		ArrayList<PDGNode> dialogOperation = new ArrayList<PDGNode>();
		ArrayList<PDGNode> activityChecking = new ArrayList<PDGNode>();
		this.dialogOperation.clear();
		
		while(it.hasNext()){
			PDGNode tmpUnit = it.next();
			
			// A node that matches several checking APIs is added once per match.
			if(tmpUnit.getType().toString().equals("CFGNODE")){
				activityChecking.addAll(getActivityCheckingNode(tmpUnit));
			}
			if(tmpUnit.getType().toString().equals("REGION")){
				// getDialogOperationNode adds to and returns the field list, cleared above, so
				// matches accumulate across this graph's regions.
				dialogOperation = getDialogOperationNode(tmpUnit, api);
			}			
		}
		
		Boolean result = getResult(pdg, activityChecking, dialogOperation);			
		if(!result){
			System.out.println("**********Warning**********");
		}
		
		return result;
	}

	private Boolean getResult(ProgramDependenceGraph pdg, ArrayList<PDGNode> activityChecking,
			ArrayList<PDGNode> dialogOperation) {
		
		// Having no check or no API use counts as unguarded and returns false, which makes
		// traversePDG print the warning.
		if(activityChecking.size()>0 && dialogOperation.size() > 0){
			for(PDGNode node1: activityChecking){
				for(PDGNode node2: dialogOperation){
					if(!pdg.dependentOn(node2, node1)){
						return false;
					}				
				}		
			}
			
			return true;
					
		}
				
		return false;
	}

	private ArrayList<PDGNode> getActivityCheckingNode(PDGNode tmpUnit) {
		ArrayList<PDGNode> activityChecks = new ArrayList<PDGNode>();
		
		for(String api : StaticData.activityCheckingAPIs){
			if(tmpUnit.toString().contains(api)){
				activityChecks.add(tmpUnit);
			}
		}	
				
		return activityChecks;
	}

	private ArrayList<PDGNode> getDialogOperationNode(PDGNode tmpUnit, String api) {
		if(tmpUnit.toString().contains(api)){
			dialogOperation.add(tmpUnit);
		}
		
		return dialogOperation;
	}

}
