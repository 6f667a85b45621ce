package com.obnovo.pathbuilder;

import java.security.cert.PolicyNode;
import java.util.ArrayList;
import java.util.Iterator;

public class ProcessPolicyTree {
	// Recursively process the policy tree in a validation result and
	// return a list of the valid policies
	public static ArrayList<String> process(PolicyNode node, ArrayList<String> policiesDiscovered) {
		Iterator<? extends PolicyNode> subPolicies = node.getChildren();
		PolicyNode nextPolicy;
		
		while(subPolicies.hasNext()) {
			nextPolicy = subPolicies.next();
			// Pre-order: a node's policy is added before its descendants.
			policiesDiscovered.add(nextPolicy.getValidPolicy());
			ProcessPolicyTree.process(nextPolicy, policiesDiscovered);
		}
		
		// Returns the same list instance that was passed in.
		return policiesDiscovered;
	}
}
